/*
 * Holds the timeout values and command codes that the fiscal printer driver sends as message
 * bodies. ProtCustom hands a command string to scambioDati, which frames it with creaDaString:
 * STX, a two-digit counter, the ident, the command, a two-digit checksum, ETX and a NUL. It then
 * reads the reply and maps printer error codes to JposException. TIMEOUT_CMD_STANDARD is set as
 * both write and read timeout right after the port opens. SetCommTimeout forwards a pair to the
 * port only when either value differs from the last pair sent.
 */
package com.custom.jpos.services;

public class ProtCustomCommand {
	
	protected static final long TIMEOUT_CMD_GIGA_LONG = 1800; 
	protected static final long TIMEOUT_CMD_ULTRA_LONG = 180;
	protected static final long TIMEOUT_CMD_VERY_LONG  =  60;
	protected static final long TIMEOUT_CMD_LONG 	   =  30;
	protected static final long TIMEOUT_CMD_NORMAL 	   =   5;   
	/**
	 * setComunicationPort passes this value as both the write and the read timeout once
	 * PrinterComm.Open has run. This happens on Windows, on Linux and on Mac over Ethernet, but
	 * not on the Mac serial path.
	 */
	protected static final long TIMEOUT_CMD_STANDARD   =   3;   
	protected static final long TIMEOUT_WRITECMD_STANDARD =   1; 
	
	//Report
	protected static final String FPTR_CMD_GET_DATE               = "1001";
	protected static final String FPTR_CMD_GET_DATA_TICK          = "1003";
	protected static final String FPTR_CMD_GET_DATA_DAILY         = "1004";
	protected static final String FPTR_CMD_GET_DATA_SN            = "1008";
	protected static final String FPTR_CMD_GET_STATUS_FISCAL_LIGHT= "1009";
	protected static final String FPTR_CMD_GET_STATUS_FISCAL      = "1010";
	protected static final String FPTR_CMD_GET_STATUS_TICKET      = "1011";
	protected static final String FPTR_CMD_GET_STATUS_STEP        = "1012";
	protected static final String FPTR_CMD_GET_DATA_FW        	  = "1013";
	protected static final String FPTR_CMD_GET_TOTAL_DAY_REFUND   = "1018";

	protected static final String FPTR_CMD_GET_Z_REPORT			  = "1104";
	protected static final String FPTR_CMD_GET_GRAND_TOTAL      	  = "1105";

	protected static final String FPTR_CMD_GET_STATUS_PRINTER	  = "1109";
	
	protected static final String FPTR_CMD_SET_DATE               = "2001";
	protected static final String FPTR_CMD_PRINT_Z_REPORT         = "2002";
	protected static final String FPTR_CMD_PRINT_X_REPORT         = "2003";
	
	protected static final String FPTR_CMD_PRINT_REC_ITEM         = "30011";
	protected static final String FPTR_CMD_PRINT_REC_ADJUSTMENT_PLUS = "30012";
	protected static final String FPTR_CMD_PRINT_REC_ADJUSTMENT_MINUS = "30013";
	protected static final String FPTR_CMD_PRINT_REC_VOID_ITEM    = "30014"; 
	protected static final String FPTR_CMD_PRINT_REC_VOID         = "30018";
	protected static final String FPTR_CMD_PRINT_REC_REFUND       = "30019"; 	
	
	protected static final String FPTR_CMD_PRINT_PRE_LINE_ITEM    = "3002";
	protected static final String FPTR_CMD_PRINT_REC_SUBTOTAL     = "3003";
	protected static final String FPTR_CMD_PRINT_REC_TOTAL        = "3004";
	protected static final String FPTR_CMD_PRINT_REC_NOT_PAID     = "3005";
	protected static final String FPTR_CMD_PRINT_PRE_LINE_PAY     = "3008";
	protected static final String FPTR_CMD_PRINT_PRE_LINE_FIXED   = "3010";
	/**
	 * handleCustomError returns without throwing when the printer answers this exact command with
	 * error code 0x05. The same code after any other command maps to FPTR_ERR_JPOS_OFFSET plus
	 * JPOS_E_ILLEGAL, so it is thrown as JPOS_E_ILLEGAL.
	 */
	protected static final String FPTR_CMD_END_FISCAL_RECEIPT     = "3011";
	protected static final String FPTR_CMD_CUT_FISCAL_RECEIPT     = "3013";

	protected static final String FPTR_CMD_PRINT_REC_ITEM_DEPT		   = "31011";
	protected static final String FPTR_CMD_PRINT_REC_ADJUSTMENT_PLUS_DEPT  = "31012";
	protected static final String FPTR_CMD_PRINT_REC_ADJUSTMENT_MINUS_DEPT = "31013";
	protected static final String FPTR_CMD_PRINT_REC_VOID2              = "310180100000000000";
	protected static final String FPTR_CMD_PRINT_REC_REFUND_DEPT  	   = "31019";
	protected static final String FPTR_CMD_PRINT_REC_REFUND_VOID_DEPT  = "31012";
	
	protected static final String FPTR_CMD_BEGIN_FISCAL_RECEIPT   = "";
	
	protected static final String FPTR_CMD_BEGIN_NON_FISCAL       = "40011";
	protected static final String FPTR_CMD_PRINT_NORMAL           = "4003";
	protected static final String FPTR_CMD_END_NON_FISCAL         = "4004";
	protected static final String FPTR_CMD_CUT_NON_FISCAL         = "";
	
	protected static final String FPTR_CMD_PRINT_REPORT_NUMBER    = "5001";
	protected static final String FPTR_CMD_PRINT_PERIODIC_TOTAL_REPORT = "5002";
	protected static final String FPTR_CMD_PRINT_REPORT_DATE       = "5002";
	protected static final String FPTR_CMD_SET_HEADER_LINE       = "6302";
	
	protected static final String FPTR_CMD_BEGIN_TRAINING         = "7005"; 
	protected static final String FPTR_CMD_END_TRAINING           = "7006";
	protected static final String FPTR_CMD_WRITE_DISPLAY          = "7007"; 
	
	/**
	 * These codes, like every other here, usually start a longer command string. scambioDati
	 * replaces any euro sign in that full string with the character \177 before framing it.
	 */
	protected static final String FPTR_CMD_PRINTDGFE_DATE_DATE       = "8001";
    protected static final String FPTR_CMD_PRINTDGFE_DATE_TICKETNUM  = "8002";
    protected static final String FPTR_CMD_WRITE_PRINTDGFE_CLOSING   = "8003";
    protected static final String FPTR_CMD_WRITE_PRINTDGFE           = "8005";
	
}
