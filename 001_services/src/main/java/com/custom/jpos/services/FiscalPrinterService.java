/*
 * Implements the JavaPOS FiscalPrinterService112 contract for a fiscal printer. Each supported
 * call becomes a text command sent through DeviceService.internalIO, and results are read as
 * fixed-position characters of the text replies. Property getters mostly return the constant
 * fields declared at the end, and many unsupported operations log an error and throw
 * JPOS_E_ILLEGAL. Most operations pass the checkOpenClaimEnable guard only after open, claim and
 * setDeviceEnabled(true) have run in that order. The flags FiscalTicket, NFTicket and payFlag,
 * with the one-shot PreLine and PostLine texts, tie beginFiscalReceipt, the printRec methods and
 * endFiscalReceipt (or beginNonFiscal, printNormal and endNonFiscal) into one document sequence,
 * while riempiVarStatoPrinter, riempiVarStatoStep and riempiVarStatoFiscal refresh cached status
 * fields from the device.
 */
package com.custom.jpos.services;

import static com.custom.jpos.services.ProtCustomCommand.*;

import java.text.NumberFormat;
import java.util.Locale;

import jpos.FiscalPrinterConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.events.DirectIOEvent;
import jpos.services.EventCallbacks;
import jpos.services.FiscalPrinterService112;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Implementing JposConst and FiscalPrinterConst lets the JPOS_ and FPTR_ constants be used
 * unqualified throughout; the device exchange itself (internalIO, ClosePrinterPort,
 * deviceLogicalName) comes from DeviceService.
 */
public class FiscalPrinterService extends DeviceService implements FiscalPrinterService112, JposConst, FiscalPrinterConst {
/*
    Constructor
*/


	public FiscalPrinterService() {
		// The properties file is given as a relative path, so log4j resolves it against the
		// process working directory, and each new instance configures logging again.
		PropertyConfigurator.configure("CustomJPosFLog.properties");
		// driverLog is static, so this assignment is shared by all instances; every method logs
		// through it, so it has to be set before any other call.
		driverLog = Logger.getLogger(FiscalPrinterService.class);
	}


/*
    Property services implementation
*/


	public boolean getCapStatisticsReporting() throws JposException {
		// The statistics and firmware capability getters log their value at debug level before
		// returning it; the other Cap getters just return their field.
		driverLog.debug("getCapStatisticsReporting() " + CapStatisticsReporting);

		return CapStatisticsReporting;
	}

	public boolean getCapUpdateStatistics() throws JposException {
		driverLog.debug("getCapUpdateStatistics() " + CapUpdateStatistics);

		return CapUpdateStatistics;
	}

	public boolean getCapCompareFirmwareVersion() throws JposException {
		driverLog.debug("getCapCompareFirmwareVersion "+CapCompareFirmwareVersion);
		return CapCompareFirmwareVersion;
	}

	public boolean getCapUpdateFirmware() throws JposException {
		driverLog.debug("getCapUpdateFirmware "+CapUpdateFirmware);
		return CapUpdateFirmware;
	}

	public boolean getCapPositiveSubtotalAdjustment() throws JposException {
		return CapPositiveSubtotalAdjustment;
	}

	public int getCapPowerReporting() throws JposException {
		return CapPowerReporting;
	}

	public String getCheckHealthText() throws JposException {
		return CheckHealthText;
	}

	public boolean getClaimed() throws JposException {
		return Claimed;
	}

	public boolean getDeviceEnabled() throws JposException {
		return DeviceEnabled;
	}

	/**
	 * Enabling twice is rejected, while disabling is accepted in any state without checks, which
	 * lets close and release call setDeviceEnabled(false) unconditionally. Enabling requires open
	 * and claimed through checkOpenClaim, and no device command is sent either way: only the flag
	 * changes.
	 */
	public void setDeviceEnabled( boolean DeviceEnabled) throws JposException {
		if (this.DeviceEnabled && DeviceEnabled) {
			driverLog.error("Control already enabled.");
			throw new JposException(JPOS_E_ILLEGAL, "Control already enabled.");
		}
		if (DeviceEnabled)
			checkOpenClaim();

		this.DeviceEnabled = DeviceEnabled;
	}

	public String getDeviceServiceDescription() throws JposException {
		return DeviceServiceDescription;
	}

	public int getDeviceServiceVersion() throws JposException {
		return DeviceServiceVersion;
	}

	public boolean getFreezeEvents() throws JposException {
		return FreezeEvents;
	}

	/**
	 * The value is accepted and discarded, so getFreezeEvents keeps returning the initial false.
	 */
	public void setFreezeEvents(boolean FreezeEvents) throws JposException {}

	public int getPowerState() throws JposException {
		return PowerState;
	}

	/**
	 * PowerNotify cannot be changed, so getPowerNotify keeps returning 0, matching
	 * CapPowerReporting of JPOS_PR_NONE.
	 */
	public void setPowerNotify( int PowerNotify) throws JposException {
		driverLog.error("setPowerNotify return JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public int getPowerNotify() throws JposException {
		return PowerNotify;
	}

	public String getPhysicalDeviceDescription() throws JposException {
		return PhysicalDeviceDescription;
	}

	public String getPhysicalDeviceName() throws JposException {
		return PhysicalDeviceName;
	}

	public int getState() throws JposException {
		return State;
		}

	public boolean getCapAdditionalHeader() throws JposException {
		return CapAdditionalHeader;
	}

	public boolean getCapAdditionalLines() throws JposException {
		return CapAdditionalLines;
	}

	public boolean getCapAdditionalTrailer() throws JposException {
		return CapAdditionalTrailer;
	}

	public boolean getCapAmountAdjustment() throws JposException {
		return CapAmountAdjustment;
	}

	public boolean getCapAmountNotPaid() throws JposException {
		return CapAmountNotPaid;
	}

	public boolean getCapChangeDue() throws JposException {
		return CapChangeDue;
	}

	public boolean getCapCheckTotal() throws JposException {
		return CapCheckTotal;
	}

	public boolean getCapCoverSensor() throws JposException {
		return CapCoverSensor;
	}

	public boolean getCapDoubleWidth() throws JposException {
		return CapDoubleWidth;
	}

	public boolean getCapDuplicateReceipt() throws JposException {
		return CapDuplicateReceipt;
	}

	public boolean getCapEmptyReceiptIsVoidable() throws JposException {
		return CapEmptyReceiptIsVoidable;
	}

	public boolean getCapFiscalReceiptStation() throws JposException {
		return CapFiscalReceiptStation;
	}

	public boolean getCapFiscalReceiptType() throws JposException {
		return CapFiscalReceiptType;
	}

	public boolean getCapFixedOutput() throws JposException {
		return CapFixedOutput;
	}

	public boolean getCapHasVatTable() throws JposException {
		return CapHasVatTable;
	}

	public boolean getCapIndependentHeader() throws JposException {
		return CapIndependentHeader;
	}

	public boolean getCapItemList() throws JposException {
		return CapItemList;
	}

	public boolean getCapJrnEmptySensor() throws JposException {
		return CapJrnEmptySensor;
	}

	public boolean getCapJrnNearEndSensor() throws JposException {
		return CapJrnNearEndSensor;
	}

	public boolean getCapJrnPresent() throws JposException {
		return CapJrnPresent;
	}

	public boolean getCapMultiContractor() throws JposException {
		return CapMultiContractor;
		}

	public boolean getCapNonFiscalMode() throws JposException {
		return CapNonFiscalMode;
		}

	public boolean getCapOnlyVoidLastItem() throws JposException {
		return CapOnlyVoidLastItem;
	}

	public boolean getCapOrderAdjustmentFirst() throws JposException {
		return CapOrderAdjustmentFirst;
		}

	public boolean getCapPackageAdjustment() throws JposException {
		return CapPackageAdjustment;
	}

	public boolean getCapPercentAdjustment() throws JposException {
		return CapPercentAdjustment;
		}

	public boolean getCapPositiveAdjustment() throws JposException {
		return CapPositiveAdjustment;
	}

	public boolean getCapPostPreLine() throws JposException {
		return CapPostPreLine;
	}

	public boolean getCapPowerLossReport() throws JposException {
		return CapPowerLossReport;
		}

	public boolean getCapPredefinedPaymentLines() throws JposException {
		return CapPredefinedPaymentLines;
		}

	public boolean getCapReceiptNotPaid() throws JposException {
		return CapReceiptNotPaid;
	}

	public boolean getCapRecEmptySensor() throws JposException {
		return CapRecEmptySensor;
	}

	public boolean getCapRecNearEndSensor() throws JposException {
		return CapRecNearEndSensor;
	}

	public boolean getCapRecPresent() throws JposException {
		return CapRecPresent;
	}

	public boolean getCapRemainingFiscalMemory() throws JposException {
		return CapRemainingFiscalMemory;
	}

	public boolean getCapReservedWord() throws JposException {
		return CapReservedWord;
	}

	public boolean getCapSetCurrency() throws JposException {
		return CapSetCurrency;
	}

	public boolean getCapSetHeader() throws JposException {
		return CapSetHeader;
	}

	public boolean getCapSetPOSID() throws JposException {
		return CapSetPOSID;
	}

	public boolean getCapSetStoreFiscalID() throws JposException {
		return CapSetStoreFiscalID;
	}

	public boolean getCapSetTrailer() throws JposException {
		return CapSetTrailer;
		}

	public boolean getCapSetVatTable() throws JposException {
		return CapSetVatTable;
	}

	public boolean getCapSlpEmptySensor() throws JposException {
		return CapSlpEmptySensor;
	}

	public boolean getCapSlpFiscalDocument() throws JposException {
		return CapSlpFiscalDocument;
		}

	public boolean getCapSlpFullSlip() throws JposException {
		return CapSlpFullSlip;
		}

	public boolean getCapSlpNearEndSensor() throws JposException {
		return CapSlpNearEndSensor;
		}

	public boolean getCapSlpPresent() throws JposException {
		return CapSlpPresent;
	}

	public boolean getCapSlpValidation() throws JposException {
		return CapSlpValidation;
		}

	public boolean getCapSubAmountAdjustment() throws JposException {
		return CapSubAmountAdjustment;
	}

	public boolean getCapSubPercentAdjustment() throws JposException {
		return CapSubPercentAdjustment;
	}

	public boolean getCapSubtotal() throws JposException {
		return CapSubtotal;
	}

	public boolean getCapTotalizerType() throws JposException {
		return CapTotalizerType;
	}

	public boolean getCapTrainingMode() throws JposException {
		return CapTrainingMode;
	}

	public boolean getCapValidateJournal() throws JposException {
		return CapValidateJournal;
	}

	public boolean getCapXReport() throws JposException {
		return CapXReport;
	}

	public int getActualCurrency() throws JposException {
		driverLog.error("getActualCurrency return JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public String getAdditionalHeader() throws JposException {
		driverLog.error("getAdditionalHeader return JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public void setAdditionalHeader( String AdditionalHeader) throws JposException {
		driverLog.error("setAdditionalHeader return JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public String getAdditionalTrailer() throws JposException {
		driverLog.error("getAdditionalTrailer return JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public void setAdditionalTrailer( String AdditionalTrailer) throws JposException {
		driverLog.error("setAdditionalTrailer return JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public int getAmountDecimalPlaces() throws JposException {
		return AmountDecimalPlaces;
	}

	/**
	 * Second accessor for the same AmountDecimalPlaces field (2), so both names return the same
	 * value.
	 */
	public int getAmountDecimalPlace() throws JposException {
		return AmountDecimalPlaces;
		}

	public boolean getAsyncMode() throws JposException {
		driverLog.debug("getAsyncMode " + AsyncMode);

		return AsyncMode;
	}

	public void setAsyncMode( boolean AsyncMode) throws JposException {
		driverLog.error("setAsyncMode return JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public String getChangeDue() throws JposException {
		driverLog.debug("getChangeDue " + ChangeDue);
		return ChangeDue;
	}

	public void setChangeDue( String ChangeDue) throws JposException {
		driverLog.error("setChangeDue return JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public boolean getCheckTotal() throws JposException {
		driverLog.debug("getCheckTotal " + CheckTotal);
		return CheckTotal;
	}

	public void setCheckTotal( boolean CheckTotal) throws JposException {
		driverLog.error("setCheckTotal return JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public int getContractorId() throws JposException {
		driverLog.error("getContractorId return JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public void setContractorId( int ContractorId) throws JposException {
		driverLog.error("setContractorId return JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public int getCountryCode() throws JposException {
		driverLog.debug("getCountryCode " + CountryCode);
		return CountryCode;
	}

	/**
	 * Queries the device through riempiVarStatoPrinter on every call, so the result reflects the
	 * latest status reply; a device error surfaces as the thrown JposException rather than a
	 * cached value.
	 */
	public boolean getCoverOpen() throws JposException {
		riempiVarStatoPrinter();
		driverLog.debug("getCoverOpen() return "+CoverOpen);
		return CoverOpen;
	}

	public int getDateType() throws JposException {
		driverLog.debug("getDateType " + DateType);
		return DateType;
	}

	public void setDateType( int DateType) throws JposException {
		driverLog.error("setDateType return JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}


	/**
	 * riempiVarStatoFiscal derives DayOpened from the character at offset 8 of the fiscal-status
	 * reply before it is returned.
	 */
	public boolean getDayOpened() throws JposException {
		riempiVarStatoFiscal();
		driverLog.debug("getDayOpened " + DayOpened);

		return DayOpened;
	}

	public int getDescriptionLength() throws JposException {
		driverLog.debug("getDescriptionLength " + DescriptionLength);
		return DescriptionLength;
	}

	public void setDuplicateReceipt( boolean DuplicateReceipt) throws JposException {
		driverLog.error("setDuplicateReceipt return JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}


	public int getErrorLevel() throws JposException {
		return ErrorLevel;
	}

	public int getErrorOutID() throws JposException {
		driverLog.error("getErrorOutID return JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public int getErrorState() throws JposException {
		driverLog.error("getErrorState return JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	/**
	 * FiscalReceiptStation stays FPTR_RS_RECEIPT because its setter throws, so the error station
	 * reported is always the receipt station.
	 */
	public int getErrorStation() throws JposException {
		return FiscalReceiptStation;
	}

	public String getErrorString() throws JposException {
		return ErrorString;
	}

	public int getFiscalReceiptStation() throws JposException {
		return FiscalReceiptStation;
	}

	public void setFiscalReceiptStation( int FiscalReceiptStation) throws JposException {
		driverLog.error("setFiscalReceiptStation return JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public int getFiscalReceiptType() throws JposException {
		driverLog.error("getFiscalReceiptType return JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public void setFiscalReceiptType( int FiscalReceiptType) throws JposException {
		driverLog.error("setFiscalReceiptType return JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public boolean getFlagWhenIdle() throws JposException {
		return FlagWhenIdle;
	}

	public void setFlagWhenIdle( boolean FlagWhenIdle) throws JposException {
		driverLog.error("setFlagWhenIdle return JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	/**
	 * JrnEmpty and JrnNearEnd change only when the printer-status reply is longer than three
	 * characters; a shorter reply leaves the previous value.
	 */
	public boolean getJrnEmpty() throws JposException {
		riempiVarStatoPrinter();
		driverLog.debug("getJrnEmpty() return " + JrnEmpty);
		return JrnEmpty;
	}

	public boolean getJrnNearEnd() throws JposException {
		riempiVarStatoPrinter();
		driverLog.debug("getJrnNearEnd() return " + JrnNearEnd);
		return JrnNearEnd;
	}

	/**
	 * Reports MessageLength42 (42), the limit for pitch "3" lines, not MessageLength (32);
	 * printRecMessage and printNormal switch to that pitch for anything over 32 characters.
	 */
	public int getMessageLength() throws JposException {
		return MessageLength42;
	}

	public int getMessageType() throws JposException {
		return MessageType;
	}

	public void setMessageType( int MessageType) throws JposException {
		driverLog.error("setMessageType return JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public int getNumHeaderLines() throws JposException {
		return NumHeaderLines;
	}

	public int getNumTrailerLines() throws JposException {
		return NumTrailerLines;
	}

	public int getNumVatRates() throws JposException {
		return NumVatRates;
	}

	public String getPostLine() throws JposException {
		return PostLine;
	}

	/**
	 * PostLine is one-shot text: printRecItem prints it after the item line and printRecTotal
	 * after the payment line, and both clear it afterwards, including on a failed send.
	 */
	public void setPostLine( String PostLine) throws JposException {
		this.PostLine = PostLine;
	}

	public String getPredefinedPaymentLines() throws JposException {
		return PredefinedPaymentLines;
	}

	public String getPreLine() throws JposException {
		return this.PreLine;
	}

	/**
	 * PreLine is printed and then cleared by the next printRecItem, printRecItemAdjustment,
	 * printRecRefund or printRecRefundVoid. No length check happens here; at print time text over
	 * 32 characters is cut to at most 42 and printed at pitch "3".
	 */
	public void setPreLine( String PreLine) throws JposException {
		this.PreLine = PreLine;
	}

	/**
	 * riempiVarStatoStep may also overwrite NFTicket and FiscalTicket from the device reply as a
	 * side effect of this read.
	 */
	public int getPrinterState() throws JposException {
		riempiVarStatoStep();
		driverLog.debug("getPrinterState End " + PrinterState);
		return PrinterState;
	}

	public int getQuantityDecimalPlaces() throws JposException {
		return QuantityDecimalPlaces;
	}

	public int getQuantityLength() throws JposException {
		return QuantityLength;
	}

	public boolean getRecEmpty() throws JposException {
		riempiVarStatoPrinter();
		driverLog.debug("getRecEmpty() return " + RecEmpty);
		return RecEmpty;
	}

	public boolean getRecNearEnd() throws JposException {
		riempiVarStatoPrinter();
		driverLog.debug("getRecNearEnd() return " + RecNearEnd);
		return RecNearEnd;
	}

	public int getRemainingFiscalMemory() throws JposException {
		driverLog.error("getRemainingFiscalMemory return JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public String getReservedWord() throws JposException {
		return ReservedWord;
		}

	public boolean getSlpEmpty() throws JposException {
		driverLog.error("getSlpEmpty return JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public boolean getSlpNearEnd() throws JposException {
		driverLog.error("getSlpNearEnd return JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public int getSlipSelection() throws JposException {
		return SlipSelection;
	}

	public void setSlipSelection( int SlipSelection) throws JposException {
		driverLog.error("setSlipSelection return JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	/**
	 * Refreshed from the fiscal-status reply, where a "1" at offset 11 sets TrainingModeActive.
	 */
	public boolean getTrainingModeActive() throws JposException {
		riempiVarStatoFiscal();
		driverLog.debug("getTrainingModeActive " + TrainingModeActive);

		return TrainingModeActive;
	}

	public int getTotalizerType() throws JposException {
		return TotalizerType;
	}

	/**
	 * Any value is stored without validation; getTotalizer only answers when it equals
	 * FPTR_TT_DAY.
	 */
	public void setTotalizerType( int value) throws JposException {
		TotalizerType = value;
	}

	/*
	Method services implementation
	*/

	public void checkHealth(int level) throws JposException {
		// Requires open, claimed and enabled. Only JPOS_CH_INTERNAL is accepted, and it only sets
		// CheckHealthText without talking to the device.
		checkOpenClaimEnable();
		if (level == JPOS_CH_INTERNAL) {
			CheckHealthText = "ACME FISCAL PRINTER OPERATIONAL";
		} else {
			driverLog.error("checkHealth return JposConst.JPOS_E_ILLEGAL");
			throw new JposException(JPOS_E_ILLEGAL);
		}
	}

	/**
	 * The timeout is ignored and no device exchange happens; only the Claimed flag changes, after
	 * the device is confirmed open.
	 */
	public void claim( int timeout) throws JposException {
		if (Claimed) {
			driverLog.error("Control already claimed");
			throw new JposException(JPOS_E_ILLEGAL, "Control already claimed");
		}
		checkOpened();
		Claimed = true;
	}

	/**
	 * Disables first (allowed in any state), then closes the port through
	 * DeviceService.ClosePrinterPort and resets identity fields and State to JPOS_S_CLOSED.
	 * FiscalTicket, NFTicket, payFlag, PreLine and PostLine are not reset here.
	 */
	public void close() throws JposException {
		driverLog.debug("close() begin");
		setDeviceEnabled(false);
		super.ClosePrinterPort();
		CheckHealthText = "";
		Claimed = false;
		DeviceServiceDescription = "";
		DeviceServiceVersion = 1011000;
		Opened = false;
		PhysicalDeviceDescription = "";
		PhysicalDeviceName = "";
		State = JPOS_S_CLOSED;
		driverLog.debug("close() end");
	}

	/**
	 * Chooses the reply timeout from the first four characters of the command:
	 * FPTR_CMD_PRINTDGFE_DATE_DATE, FPTR_CMD_PRINTDGFE_DATE_TICKETNUM,
	 * FPTR_CMD_WRITE_PRINTDGFE_CLOSING and FPTR_CMD_WRITE_PRINTDGFE get TIMEOUT_CMD_GIGA_LONG, and
	 * anything else gets TIMEOUT_CMD_STANDARD. The command must be at least four characters long,
	 * or substring throws StringIndexOutOfBoundsException.
	 */
	private long getCmdTimeout(String cmdBuffer) {
		String cmdBufferApp = cmdBuffer.substring(0, 4);

		if (cmdBufferApp.contains(FPTR_CMD_PRINTDGFE_DATE_DATE) || cmdBufferApp.equals(FPTR_CMD_PRINTDGFE_DATE_TICKETNUM) || cmdBufferApp.equals(FPTR_CMD_WRITE_PRINTDGFE_CLOSING) || cmdBufferApp.equals(FPTR_CMD_WRITE_PRINTDGFE)) {
			//Questi comandi richiedono tempi di esecuzione elevati
			return TIMEOUT_CMD_GIGA_LONG;
		}
		else 
			return TIMEOUT_CMD_STANDARD;
	}

	/**
	 * The command number and the int array are not read; the text of the String or StringBuffer is
	 * sent as the device command. A StringBuffer also carries the result back: its content is
	 * replaced by the reply without its first character, or emptied when there is no reply text.
	 * Only checkOpened is enforced, so this works on an open device that is neither claimed nor
	 * enabled.
	 */
	public void directIO(int command, int[] data, Object object) throws JposException {

		String	cmdBuffer = "";
		boolean	bReturnObjResponse = false;

		if ((object instanceof StringBuffer) || (object instanceof String)) {
			if (object instanceof String) {
				cmdBuffer = (String)object;
			}
			else {
				cmdBuffer = ((StringBuffer)object).toString();
				bReturnObjResponse = true;
			}
		}
		else {
			driverLog.error("directio: The 3rd parameter is illegal.");
			throw new JposException(JPOS_E_ILLEGAL, "The 3rd parameter is illegal.");
		}
	
		String resp="";
		StringBuffer strb;
		// -1 is passed for commands whose reply length isn't fixed here; only the two commands
		// tested below get fixed byte counts.
		int 			iNumBytes = -1;
		long 			lTimeOut = 0;

		checkOpened();

		//Alcuni comandi richiedono tempi di attesa elevati
		lTimeOut = getCmdTimeout(cmdBuffer);
		
		try	{
			// These counts match getData's 89 bytes for FPTR_CMD_GET_DATA_DAILY and getTotalizer's
			// 14 for FPTR_CMD_GET_TOTAL_DAY_REFUND. The match uses whole-string equality, so a
			// command with anything appended falls back to -1.
			if(cmdBuffer.equals(FPTR_CMD_GET_DATA_DAILY))	iNumBytes = 89;
			if(cmdBuffer.equals(FPTR_CMD_GET_TOTAL_DAY_REFUND))	iNumBytes = 14;

			driverLog.debug("directio: send command: " + cmdBuffer);
			resp = super.internalIO(cmdBuffer, TIMEOUT_WRITECMD_STANDARD, lTimeOut, iNumBytes);
		}
		catch (JposException je) {
			throw je;
		}

		// A reply of one character or less counts as empty. Otherwise character 0 is dropped, as
		// getTotalizer does, so a reply "xABC" yields "ABC".
		if(resp.length()>1)
		{
			int iLen = resp.length();
			driverLog.debug("directIO() - resp = " + resp.substring(1, iLen));			
			// The event is fired with event number 1 and data 0 before any StringBuffer is
			// updated, so listeners get the text even when a String was passed; eventCallbacks is
			// the instance stored by open.
			eventCallbacks.fireDirectIOEvent(new DirectIOEvent(this, 1, 0, resp.substring(1, iLen)));
			if(bReturnObjResponse == true)
			{
				strb = ((StringBuffer)object);
				strb.delete(0, strb.length());
				strb.append(resp.substring(1, iLen));
				object = strb;
			}
		}
		else
		{
			//Questo serve per i comandi che non ritornano nulla!
			if(bReturnObjResponse == true)
			{
				// The buffer is cleared even without a reply, so the caller never finds its own
				// command text left in it.
				strb = ((StringBuffer)object);
				strb.delete(0, strb.length());
				object = strb;
			}
		}
	}

	/**
	 * Opening depends on a device probe: setModoBuffer(false) must be accepted, or the call fails
	 * with JPOS_E_FAILURE and Opened stays false. deviceLogicalName is stored on the superclass
	 * first, whatever the probe's outcome. On success the device is unclaimed and disabled in
	 * JPOS_S_IDLE, and cb is kept for directIO events.
	 */
	public void open(String logicalName, EventCallbacks cb) throws JposException {
		super.deviceLogicalName = logicalName;
		driverLog.debug("open()");

		//se la stampante accetta il comando di modo buffer il device viene considerato aperto
		//altrimenti no!
		if(setModoBuffer(false) == false)
		{
			throw new JposException(JPOS_E_FAILURE);
		}

		Opened = true;
		eventCallbacks = cb;
		Claimed = false;
		DeviceEnabled = false;
		DeviceServiceDescription = "Acme JavaPos FiscalPrinterService version 2.02";
		DeviceServiceVersion = 1011000;
		PhysicalDeviceDescription = "Acme FiscalPrinter";
		PhysicalDeviceName = "Acme FISCAL PRINTER";
		State=JPOS_S_IDLE;
	}

	/**
	 * Requires open and claimed; an enabled device is disabled first, so it is never left enabled
	 * while unclaimed.
	 */
	public void release() throws JposException {
		checkOpened();
		if (!Claimed) {
			driverLog.error("release return JposConst.JPOS_E_ILLEGAL");
			throw new JposException(JPOS_E_ILLEGAL, "Device not claimed");
		}
		if (DeviceEnabled)
			setDeviceEnabled(false);

		Claimed = false;
	}

	public void clearOutput() throws JposException {
		driverLog.error("clearOutput return JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public void setCurrency( int newCurrency) throws JposException {
		driverLog.error("setCurrency return JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public void printRecCash( long amount) throws JposException {
		driverLog.error("printRecCash return JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public void printRecItemFuel( String description, long price, int quantity, int vatInfo, long unitPrice, String unitName, long specialTax,
			String specialTaxName) throws JposException {
		driverLog.error("printRecItemFuel return JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public void printRecItemFuelVoid( String description, long price, int vatInfo, long specialTax) throws JposException {
		driverLog.error("printRecItemFuelVoid return JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public void printRecPackageAdjustment( int adjustmentType, String description, String vatAdjustment) throws JposException {
		driverLog.error("printRecPackageAdjustment return JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public void printRecPackageAdjustVoid( int adjustmentType, String vatAdjustment) throws JposException {
		driverLog.error("printRecPackageAdjustVoid return JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	/**
	 * Needs an open fiscal receipt and no non-fiscal document. Same sequence as printRecRefund,
	 * but the final line uses FPTR_CMD_PRINT_REC_REFUND_VOID_DEPT: an optional PreLine first, then
	 * code, VAT index, description and amount.
	 */
	public void printRecRefundVoid( String description, long amount, int vatInfo) throws JposException {
		String		strPitch="1", cmdBuffer="", strDescription="", strPrice="", strVatInfo="";

		checkOpenClaimEnable();
		checkNonFiscalDocOpened();
		checkFiscalDocNotOpened();
		
		//Gestione del Pre Line
		if(!PreLine.equals("")){

			// Text longer than MessageLength (32) switches to formattaDescrizione42 and pitch "3":
			// a 40-character PreLine becomes "40" plus the text, and a 50-character one becomes
			// "42" plus its first 42 characters.
			if (PreLine.length()>MessageLength) {
				strDescription = formattaDescrizione42(PreLine, MessageLength42);							
				strPitch="3";
			}
			else
				strDescription = formattaDescrizione(PreLine, MessageLength);
			cmdBuffer = FPTR_CMD_PRINT_PRE_LINE_ITEM + strPitch + strDescription;    
			try{
				super.internalIO(cmdBuffer,TIMEOUT_WRITECMD_STANDARD,TIMEOUT_CMD_STANDARD,-1);
			}
			catch(JposException je){
				driverLog.error("printRecRefundVoid() "+je.getMessage());
				// PreLine is cleared on failure as well as on success, so the next item never
				// repeats it.
				PreLine ="";
				throw je;
			}  
			PreLine ="";
		}
		
		strPrice = formattaPrezzo(amount);

		strDescription = formattaDescrizione(description, DescriptionLength);

		//Se vatInfo non è tra 1 e 20 setto vatInfo=1
		if(vatInfo > 0 && vatInfo <= 20) {
		} 
		else
			vatInfo = 1;

		//Se vatInfo è di una cifra aggiungo uno 0
		strVatInfo = formattaVatInfo(vatInfo);

		// Layout is the command code, a two-digit VAT index, a description with a two-digit length
		// prefix and a nine-digit amount. For example vatInfo 0 is forced to 1, so (BOTTLE, 150,
		// 0) sends the code followed by "01", "06BOTTLE" and "000000150".
		cmdBuffer = FPTR_CMD_PRINT_REC_REFUND_VOID_DEPT + strVatInfo + strDescription + strPrice;    

		
		try{
			super.internalIO(cmdBuffer,TIMEOUT_WRITECMD_STANDARD,TIMEOUT_CMD_STANDARD,-1);
		}
		catch(JposException je){
			driverLog.error("printRecRefundVoid() "+je.getMessage());
			throw je;
		}  
	}

	public void printRecSubtotalAdjustVoid( int adjustmentType, long amount) throws JposException {
		driverLog.error("printRecSubtotalAdjustVoid return JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public void printRecTaxID( String taxID) throws JposException {
		driverLog.error("printRecTaxID return JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public int getOutputID() throws JposException {
		driverLog.error("getOutputIDreturn JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public boolean getDuplicateReceipt() throws JposException {
		return DuplicateReceipt;
	}

	public void beginFiscalDocument( int documentAmount) throws JposException {
		driverLog.error("beginFiscalDocument JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	/**
	 * Only sets FiscalTicket, after checking that no non-fiscal document and no fiscal receipt is
	 * open; nothing is sent to the printer, and printHeader is ignored.
	 */
	public void beginFiscalReceipt( boolean printHeader) throws JposException {
		checkOpenClaimEnable();
		checkNonFiscalDocOpened();
		if(FiscalTicket == true) {
			throw new JposException(JPOS_EFPTR_WRONG_STATE, "fiscal receipt already opened");
		}
		FiscalTicket = true;
	}

	/**
	 * Closes in two steps. The end command is sent with TIMEOUT_CMD_LONG, and only if its reply
	 * lacks "ERR05" is FiscalTicket cleared and the cut command sent. A failure of the first
	 * command leaves all flags as they were.
	 */
	public void endFiscalReceipt( boolean printHeader) throws JposException {
		String Response = "";
		String cmdBuffer = FPTR_CMD_END_FISCAL_RECEIPT;
		
		checkOpenClaimEnable();
		checkNonFiscalDocOpened();

		if(FiscalTicket == false) {
			throw new JposException(JPOS_EFPTR_WRONG_STATE, "fiscal document not opened");
		}

		try {
			//Controllo se ci sono stati pagamenti fatti e aperti
			Response = super.internalIO(cmdBuffer,TIMEOUT_WRITECMD_STANDARD,TIMEOUT_CMD_LONG,-1);
		}
		catch(JposException je) {
			driverLog.error("endFiscalReceipt () " + je.getMessage());
			throw je;
		}
		//Se la risposta contiene ERR05 non mando il comando di chiusura 3013
		if(Response.contains("ERR05")){
			// Here FiscalTicket stays set, and riempiVarStatoStep reads the device so that
			// PrinterState, FiscalTicket and NFTicket follow what the printer reports; payFlag is
			// cleared so later messages use the pre-payment command.
			payFlag = false;
			riempiVarStatoStep(); //lo scontrino resta aperto se la stampante lo tiene aperto
			return;
		}
		
		// FiscalTicket is cleared before the cut command, so if the cut throws, the service
		// already treats the receipt as closed while payFlag keeps its value.
		FiscalTicket = false;
		cmdBuffer = FPTR_CMD_CUT_FISCAL_RECEIPT;
				
		try {
			super.internalIO(cmdBuffer,TIMEOUT_WRITECMD_STANDARD,TIMEOUT_CMD_LONG,-1);
		}
		catch(JposException je) {
			driverLog.error("endFiscalReceipt() " +je.getMessage());
			throw je;
		}
		payFlag = false;

	}

	public void beginFixedOutput( int station, int documentType) throws JposException {
		driverLog.error("beginFixedOutput JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public void beginInsertion( int timeout) throws JposException {
		driverLog.error("beginInsertion JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public void beginItemList( int vatID) throws JposException {
		driverLog.error("beginItemList JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	/**
	 * checkFiscalDocOpened throws while a fiscal receipt is open, so a non-fiscal document can
	 * only start outside one. NFTicket is set only after the device accepts the begin command.
	 */
	public void beginNonFiscal() throws JposException {
		String cmdBuffer="";

		checkOpenClaimEnable();
		checkFiscalDocOpened();

		if(NFTicket == true) {
			driverLog.error("beginNonFiscal non fiscal document already opened");
			throw new JposException(JPOS_EFPTR_WRONG_STATE, "non fiscal document already opened");
		}

		cmdBuffer = FPTR_CMD_BEGIN_NON_FISCAL; 
		try{
			super.internalIO(cmdBuffer,TIMEOUT_WRITECMD_STANDARD,TIMEOUT_CMD_STANDARD,-1);
		}
		catch(JposException je){
			driverLog.debug("beginNonFiscal() "+je.getMessage());
			throw je;
		}    
		
		NFTicket = true;
	}

	public void beginRemoval( int timeout) throws JposException {
		driverLog.error("beginRemoval JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	/**
	 * Sends the command without any receipt-state check, and calls aspetta(2000) only when the
	 * command succeeded. TrainingModeActive is not set here; only riempiVarStatoFiscal refreshes
	 * it.
	 */
	public void beginTraining() throws JposException {
		String cmdBuffer="";

		cmdBuffer = FPTR_CMD_BEGIN_TRAINING; 
		checkOpenClaimEnable();
		try{
			super.internalIO(cmdBuffer,TIMEOUT_WRITECMD_STANDARD,TIMEOUT_CMD_STANDARD,-1);
		}
		catch(JposException je){
			driverLog.error("beginTraining() "+je.getMessage());
			throw je;
		}   
		aspetta(2000);
	}

	/**
	 * Nothing is cleared: ErrorLevel and ErrorString keep their initial values everywhere in this
	 * class.
	 */
	public void clearError() throws JposException {
	}

	public void endFiscalDocument() throws JposException {
		driverLog.error("endFiscalDocument JposConst.JPOS_E_ILLEGAL ");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public void endFixedOutput() throws JposException {
		driverLog.error("endFixedOutput JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public void endInsertion() throws JposException {
		driverLog.error("endInsertion JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);

	}

	public void endItemList() throws JposException {
		driverLog.error("endItemList JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	/**
	 * Mirror of beginNonFiscal: NFTicket is cleared only after the device accepts the end command,
	 * so a failed end keeps the document counted as open.
	 */
	public void endNonFiscal() throws JposException {
		String cmdBuffer = FPTR_CMD_END_NON_FISCAL;
		checkOpenClaimEnable();
		checkFiscalDocOpened();

		if(NFTicket == false) {
			throw new JposException(JPOS_EFPTR_WRONG_STATE, "non fiscal document not opened");
		}

		try{
			super.internalIO(cmdBuffer,TIMEOUT_WRITECMD_STANDARD,TIMEOUT_CMD_STANDARD,-1);
		}
		catch(JposException je) {
			driverLog.debug("endNonFiscal() " + je.getMessage());
			throw je;
		}    
		
		NFTicket = false;
	}

	public void endRemoval() throws JposException {
		driverLog.error("endRemoval JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	/**
	 * Same pattern as beginTraining: no state guard beyond open, claimed and enabled, and
	 * aspetta(2000) runs only after a successful send.
	 */
	public void endTraining() throws JposException {
		String cmdBuffer="";
		cmdBuffer = FPTR_CMD_END_TRAINING; 
		checkOpenClaimEnable();
		try{
			super.internalIO(cmdBuffer,TIMEOUT_WRITECMD_STANDARD,TIMEOUT_CMD_STANDARD,-1);
		}
		catch(JposException je){
			driverLog.error("endTraining() "+je.getMessage());
			throw je;
		}   
		aspetta(2000);
	}

	/**
	 * Has two paths. FPTR_GD_DESCRIPTION_LENGTH is answered locally from optArgs[0] with no device
	 * traffic; every other item sends a query and cuts a fixed slice out of the reply. data needs
	 * at least one element, and optArgs needs one for the description-length path.
	 */
	public void getData(int dataItem, int[] optArgs, String[] data) throws JposException {
		String	newData = "", resp = "", cmdBuffer = "", invalidData = "";
		long	bytesToRead = -1;
		
		checkOpenClaimEnable();

		//Lunghezza della descrizione per il tipo di riga indicato in optArgs[0]
		if (dataItem == FPTR_GD_DESCRIPTION_LENGTH)
		{
			// Item kinds that print a description map to FPTR_DL_LEN_22, matching
			// DescriptionLength (22) used by formattaDescrizione. Fuel, package adjustment, refund
			// void, receipt void and unknown kinds map to FPTR_DL_LEN_0.
			switch(optArgs[0])
			{
				case FPTR_DL_ITEM:
					driverLog.debug("optArgs[0] FPTR_DL_ITEM");
					newData = FPTR_DL_LEN_22;
					break;
					
				case FPTR_DL_ITEM_ADJUSTMENT:
					driverLog.debug("optArgs[0] FPTR_DL_ITEM_ADJUSTMENT");
					newData = FPTR_DL_LEN_22;
					break;
					
				case FPTR_DL_ITEM_FUEL:
					driverLog.debug("optArgs[0] FPTR_DL_ITEM_FUEL");
					newData = FPTR_DL_LEN_0;
					break;
					
				case FPTR_DL_ITEM_FUEL_VOID:
					driverLog.debug("optArgs[0] FPTR_DL_ITEM_FUEL_VOID");
					newData = FPTR_DL_LEN_0;
					break;
					
				case FPTR_DL_NOT_PAID:
					driverLog.debug("optArgs[0] FPTR_DL_NOT_PAID");
					newData = FPTR_DL_LEN_22;
					break;
					
				case FPTR_DL_PACKAGE_ADJUSTMENT:
					driverLog.debug("optArgs[0] FPTR_DL_PACKAGE_ADJUSTMENT");
					newData = FPTR_DL_LEN_0;
					break;
					
				case FPTR_DL_REFUND:
					driverLog.debug("optArgs[0] FPTR_DL_REFUND");
					newData = FPTR_DL_LEN_22;
					break;
					
				case FPTR_DL_REFUND_VOID:
					driverLog.debug("optArgs[0] FPTR_DL_REFUND_VOID");
					newData = FPTR_DL_LEN_0;
					break;
					
				case FPTR_DL_SUBTOTAL_ADJUSTMENT:
					driverLog.debug("optArgs[0] FPTR_DL_SUBTOTAL_ADJUSTMENT");
					newData = FPTR_DL_LEN_22;
					break;
					
				case FPTR_DL_TOTAL:
					driverLog.debug("optArgs[0] FPTR_DL_TOTAL");
					newData = FPTR_DL_LEN_22;
					break;
					
				case FPTR_DL_VOID:
					driverLog.debug("optArgs[0] FPTR_DL_VOID");
					newData = FPTR_DL_LEN_0;
					break;
					
				case FPTR_DL_VOID_ITEM:
					driverLog.debug("optArgs[0] FPTR_DL_VOID_ITEM");
					newData = FPTR_DL_LEN_22;
					break;
					
				default:
					driverLog.debug("optArgs[0] default");
					newData = FPTR_DL_LEN_0;
					break;
			}
			data[0] = newData;
			return;
		}

		driverLog.debug("getdata()--->dataItem " + dataItem);
		

		// Six items share FPTR_CMD_GET_DATA_DAILY with an 89-byte reply and differ only in the
		// slice taken afterwards. Any item not listed, including those that end with invalidData,
		// still sends FPTR_CMD_GET_DATA_SN for 9 bytes before returning.
		switch (dataItem)
		{
			case FPTR_GD_CURRENT_TOTAL:
				cmdBuffer = FPTR_CMD_GET_DATA_TICK; bytesToRead = 60;
				break;
				
			case FPTR_GD_DAILY_TOTAL:
				cmdBuffer = FPTR_CMD_GET_DATA_DAILY; bytesToRead = 89;
				break;
				
			case FPTR_GD_RECEIPT_NUMBER:
				cmdBuffer = FPTR_CMD_GET_DATA_DAILY; bytesToRead = 89;
				break;
				
			case FPTR_GD_REFUND:
				cmdBuffer = FPTR_CMD_GET_DATA_DAILY; bytesToRead = 89;
				break;
				
			case FPTR_GD_NOT_PAID:
				cmdBuffer = FPTR_CMD_GET_DATA_DAILY; bytesToRead = 89;
				break;
				
			case FPTR_GD_MID_VOID:
				cmdBuffer = FPTR_CMD_GET_DATA_DAILY; bytesToRead = 89;
				break;
				
			case FPTR_GD_FISCAL_REC:
				cmdBuffer = FPTR_CMD_GET_DATA_DAILY; bytesToRead = 89;
				break;
				
			case FPTR_GD_Z_REPORT:
				cmdBuffer = FPTR_CMD_GET_Z_REPORT; bytesToRead = 9;
				break;
				
			case FPTR_GD_GRAND_TOTAL:
				cmdBuffer = FPTR_CMD_GET_GRAND_TOTAL; bytesToRead = 11;
				break;
				
			case FPTR_GD_PRINTER_ID:
				cmdBuffer = FPTR_CMD_GET_DATA_SN; bytesToRead = 9;
				break;
				
			case FPTR_GD_FIRMWARE:
				cmdBuffer = FPTR_CMD_GET_DATA_FW; bytesToRead = 33;
				break;

			default:
				cmdBuffer = FPTR_CMD_GET_DATA_SN; bytesToRead = 9;
				break;
		}
		
		try
		{
			// Every query here uses TIMEOUT_CMD_NORMAL, and a device failure is logged and
			// rethrown, leaving data[0] untouched.
			resp = super.internalIO(cmdBuffer, TIMEOUT_WRITECMD_STANDARD, TIMEOUT_CMD_NORMAL, bytesToRead);
		}
		catch(JposException je)
		{
			 driverLog.error("getData() " + je.getMessage());
			 throw je;
		}
		
		// The slices are substring offsets into the raw reply; character 0 is never part of a
		// result. For example FPTR_GD_CURRENT_TOTAL takes the ten characters at offsets 37 to 46
		// of the 60-byte ticket reply, and FPTR_GD_DAILY_TOTAL the nine at 5 to 13. A reply
		// shorter than the end offset makes substring throw StringIndexOutOfBoundsException.
		switch (dataItem)
		{
			case FPTR_GD_CURRENT_TOTAL:
				driverLog.debug("- FPTR_GD_CURRENT_TOTAL " + resp);
				newData = resp.substring(37, 47);
				break;
				
			case FPTR_GD_DAILY_TOTAL:
				driverLog.debug("- FPTR_GD_DAILY_TOTAL " + resp);
				newData = resp.substring(5, 14);
				break;
				
			// FPTR_GD_RECEIPT_NUMBER and FPTR_GD_FISCAL_REC both take offsets 1 to 4 of the same
			// daily reply, so they return the same four characters.
			case FPTR_GD_RECEIPT_NUMBER:
				driverLog.debug("- FPTR_GD_RECEIPT_NUMBER " + resp);
				newData = resp.substring(1, 5);
				break;
				
			// Refund, not-paid and mid-void values are consecutive nine-character fields of the
			// daily reply: 53 to 61, 62 to 70 and 71 to 79.
			case FPTR_GD_REFUND:
				driverLog.debug("- FPTR_GD_REFUND " + resp);
				newData = resp.substring(62, 71);
				break;
				
			case FPTR_GD_NOT_PAID:
				driverLog.debug("- FPTR_GD_NOT_PAID " + resp);
				newData = resp.substring(71, 80);
				break;
				
			case FPTR_GD_MID_VOID:
				driverLog.debug("- FPTR_GD_MID_VOIDL " + resp);
				newData = resp.substring(53, 62);
				break;
				
			// Unlike the daily items, the Z report number comes from its own 9-byte
			// FPTR_CMD_GET_Z_REPORT reply, offsets 1 to 4.
			case FPTR_GD_Z_REPORT:
				driverLog.debug("- FPTR_GD_Z_REPORT " + resp);
				newData = resp.substring(1, 5);
				break;
				
			case FPTR_GD_GRAND_TOTAL:
				driverLog.debug("- FPTR_GD_GRAND_TOTAL " + resp);
				newData = resp.substring(1, 11);
				break;
				
			case FPTR_GD_PRINTER_ID:
				driverLog.debug("- FPTR_GD_PRINTER_ID" + resp);
				newData = resp.substring(1, 10);
				break;
				
			case FPTR_GD_FIRMWARE:
				driverLog.debug("- FPTR_GD_FIRMWARE " + resp);
				newData = resp.substring(1, 33);
				break;
				
			case FPTR_GD_RESTART:
				newData = invalidData;
				driverLog.debug("- FPTR_GD_RESTART " + resp);
				break;
				
			case FPTR_GD_REFUND_VOID:
				driverLog.debug("- FPTR_GD_REFUND_VOID " + resp);
				newData = invalidData;
				break;
				
			case FPTR_GD_NUMB_CONFIG_BLOCK:
				driverLog.debug("- FPTR_GD_NUMB_CONFIG_BLOCK " + resp);
				newData = invalidData;
				break;
				
			case FPTR_GD_NUMB_CURRENCY_BLOCK:
				driverLog.debug("- FPTR_GD_NUMB_CURRENCY_BLOCK " + resp);
				newData = invalidData;
				break;
				
			case FPTR_GD_NUMB_HDR_BLOCK:
				driverLog.debug("- FPTR_GD_NUMB_HDR_BLOCK " + resp);
				newData = invalidData;
				break;
				
			case FPTR_GD_NUMB_RESET_BLOCK:
				driverLog.debug("- FPTR_GD_NUMB_RESET_BLOCK " + resp);
				newData = invalidData;
				break;
				
			case FPTR_GD_NUMB_VAT_BLOCK:
				driverLog.debug("- FPTR_GD_NUMB_VAT_BLOCK " + resp);
				newData = invalidData;
				break;
				
			case FPTR_GD_FISCAL_DOC:
				driverLog.debug("- FPTR_GD_FISCAL_DOC " + resp);
				newData = invalidData;
				break;
				
			case FPTR_GD_FISCAL_DOC_VOID:
				driverLog.debug("- FPTR_GD_FISCAL_DOC_VOID " + resp);
				newData = invalidData;
				break;
				
			case FPTR_GD_FISCAL_REC:
				driverLog.debug("- FPTR_GD_FISCAL_REC " + resp);
				newData = resp.substring(1, 5);
				break;
				
			case FPTR_GD_FISCAL_REC_VOID:
				driverLog.debug("- FPTR_GD_FISCAL_REC_VOID " + resp);
				newData = invalidData;
				break;
				
			case FPTR_GD_NONFISCAL_DOC:
				driverLog.debug("- FPTR_GD_NONFISCAL_DOC " + resp);
				newData = invalidData;
				break;
				
			case FPTR_GD_NONFISCAL_DOC_VOID:
				driverLog.debug("- FPTR_GD_NONFISCAL_DOC_VOID " + resp);
				newData = invalidData;
				break;
				
			case FPTR_GD_NONFISCAL_REC:
				driverLog.debug("- FPTR_GD_NONFISCAL_REC " + resp);
				newData = invalidData;
				break;
				
			case FPTR_GD_SIMP_INVOICE:
				driverLog.debug("- FPTR_GD_SIMP_INVOICE " + resp);
				newData = invalidData;
				break;
				
			case FPTR_GD_TENDER:
				driverLog.debug("- FPTR_GD_TENDER " + resp);
				newData = invalidData;
				break;
				
			case FPTR_GD_LINECOUNT:
				driverLog.debug("- FPTR_GD_LINECOUNT " + resp);
				newData = invalidData;
				break;
				
			default:
				driverLog.debug("- default " + resp);
				newData = invalidData;
				break;
		}
		data[0] = newData;
		driverLog.debug("getData() End return:" + data[0]);
	}

	/**
	 * Reads the same 60-byte ticket reply as FPTR_GD_CURRENT_TOTAL, but the ten characters at
	 * offsets 47 to 56. resetPrinter parses this field to learn the amount still to pay.
	 */
	private void getNotPayed(String[] data) throws JposException {
		String 		newData = "", resp = "", cmdBuffer = "";
		long 		bytesToRead = -1;

		checkOpenClaimEnable();

		cmdBuffer = FPTR_CMD_GET_DATA_TICK; bytesToRead = 60;
				
		try{
			resp = super.internalIO(cmdBuffer,TIMEOUT_WRITECMD_STANDARD,TIMEOUT_CMD_NORMAL,bytesToRead);
		}
		catch(JposException je){
			driverLog.error("getNotPayed() "+je.getMessage());
			throw je;
		}

		newData = resp.substring(47, 57);
		data[0] = newData;
		driverLog.info("getNotPayed() return: "+data[0]);
	}

	/**
	 * Offsets 1 to 10 of the reply become 12 characters, with "20" inserted after the first four:
	 * AABBCCDDEE becomes AABB20CCDDEE. setDate removes those two characters again before sending.
	 */
	public void getDate(String[] Date) throws JposException {
		String resp = "", cmdBuffer = FPTR_CMD_GET_DATE;
		checkOpenClaimEnable();

		try{
			resp = super.internalIO(cmdBuffer,TIMEOUT_WRITECMD_STANDARD,TIMEOUT_CMD_STANDARD,-1);
		}
		catch (JposException je){
			driverLog.error("getDate() "+je.getMessage());
			throw je;
		}
		Date[0] = resp.substring(1,3) + resp.substring(3,5) + "20"+ resp.substring(5,7) + resp.substring(7,9) + resp.substring(9,11);
	}

	/**
	 * Only the refund totalizer with TotalizerType FPTR_TT_DAY is supported, and vatID is ignored.
	 * The reply without its first character goes into data[0]; a reply of one character or less
	 * leaves data[0] untouched. Only checkOpened is enforced.
	 */
	public void getTotalizer(int vatID, int optArgs, String[] data) throws JposException {
		String resp = "";
		
		checkOpened();
		
		if( (optArgs == FPTR_GT_REFUND) && (TotalizerType == FPTR_TT_DAY) ) {
			try {
				resp = super.internalIO(FPTR_CMD_GET_TOTAL_DAY_REFUND, TIMEOUT_WRITECMD_STANDARD, TIMEOUT_CMD_STANDARD, 14);
			}
			catch(JposException je) {
				throw je;
			}

			if(resp.length() > 1)
			{
				int iLen = resp.length();
				driverLog.debug("getTotalizer() - resp = " + resp.substring(1, iLen));			
				data[0] = resp.substring(1, iLen);
			}
			return;
		}
		else {
			driverLog.error("getTotalizer JposConst.JPOS_E_ILLEGAL");
			throw new JposException(JPOS_E_ILLEGAL);
		}
	}

	public void getVatEntry(int vatID, int optArgs, int[] vatRate) throws JposException {
		driverLog.error("getVatEntry JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public void printDuplicateReceipt() throws JposException {
		driverLog.error("printDuplicateReceipt JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public void printFiscalDocumentLine( String documentLine) throws JposException {
		driverLog.error("printFiscalDocumentLine JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public void printFixedOutput( int documentType, int lineNumber, String data) throws JposException {
		driverLog.error("printFixedOutput JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	/**
	 * Works only on the receipt station and only inside a non-fiscal document. NFTicket false
	 * throws JPOS_EFPTR_WRONG_STATE, and an open fiscal receipt makes checkFiscalDocOpened throw
	 * first. Text over 32 characters goes out at pitch "3", cut to 42.
	 */
	public void printNormal( int station, String data) throws JposException {
		String	strPitch="1"; 
		String	strDescription="";
		String cmdBuffer="";
		
		checkOpenClaimEnable();
		checkFiscalDocOpened();

		if(station != FPTR_S_RECEIPT) {
			driverLog.error("printNormal JposConst.JPOS_E_ILLEGAL station != FPTR_S_RECEIPT");
			throw new JposException(JPOS_E_ILLEGAL);
		}

		if (data.length()>MessageLength) {
			strDescription = formattaDescrizione42(data,MessageLength42);							
			strPitch="3";
		}
		else
			strDescription = formattaDescrizione(data,MessageLength);
		
		driverLog.debug("printNormal() - payFlag = "+payFlag);
		
		if(NFTicket == false)
			throw new JposException(JPOS_EFPTR_WRONG_STATE, "non fiscal document not opened");

		if(NFTicket == true) {
			
			cmdBuffer = FPTR_CMD_PRINT_NORMAL + strPitch + strDescription;    
			
			try{
				super.internalIO(cmdBuffer,TIMEOUT_WRITECMD_STANDARD,TIMEOUT_CMD_STANDARD,-1);
			}
			catch(JposException je){
				driverLog.error("printNormal() "+je.getMessage());
				throw je;
			}   
		}
		else {
			printRecMessage(data);
		}

	}

	/**
	 * Both arguments must be non-null and at least 8 characters long. Each keeps its first four
	 * characters plus characters 6 and 7, so "12345678" becomes "123478". A date2 of "0" repeats
	 * date1, giving a single-period report.
	 */
	public void printPeriodicTotalsReport( String date1, String date2) throws JposException {
		String strStartNum="",strEndNum="", strCommand="",cmdbuffer="";
		String startNum = date1;
		String endNum = date2;

		checkOpenClaimEnable();

		if (startNum != null && endNum != null)
		{
			strCommand = FPTR_CMD_PRINT_PERIODIC_TOTAL_REPORT;

			if (startNum.length() < 8) {
				driverLog.error("printPeriodicTotalsReport JposConst.JPOS_E_ILLEGAL");
				throw new JposException(JPOS_E_ILLEGAL);
			}
			strStartNum = startNum.substring(0, 4);
			strStartNum = strStartNum + startNum.substring(6,8);

			if (endNum.equals("0"))
				endNum = startNum;
			if (endNum.length() < 8) {
				driverLog.error("printPeriodicTotalsReport JposConst.JPOS_E_ILLEGAL");
				throw new JposException(JPOS_E_ILLEGAL);
			}
			strEndNum = endNum.substring(0, 4);
			strEndNum = strEndNum + endNum.substring(6,8);

			cmdbuffer = strCommand+strStartNum+strEndNum;
			try {
				super.internalIO(cmdbuffer,TIMEOUT_WRITECMD_STANDARD,TIMEOUT_CMD_STANDARD,-1);
			}
			catch (JposException je) {
				driverLog.error("printPeriodictotalsReport() "+je.getMessage());
				throw je;
			}  
		}
		else
		{ 
			driverLog.error("printPeriodicTotalsReport JposConst.JPOS_E_ILLEGAL");
			throw new JposException(JPOS_E_ILLEGAL);
		}
	}

	public void printPowerLossReport() throws JposException {
		driverLog.error("printPowerLossReport JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	/**
	 * Sends up to four commands in order: the optional PreLine, an optional quantity line, the
	 * item line and the optional PostLine. It requires an open fiscal receipt and no non-fiscal
	 * document. When unitPrice is nonzero, price is replaced by the rounded product of quantity
	 * (in thousandths) and unitPrice.
	 */
	public void printRecItem( String description, long price, int quantity, int vatInfo, long unitPrice, String unitName) throws JposException {
		String cmdBuffer="", strDescription="", strPrice="", strVatInfo="",strPitch="1";

		checkOpenClaimEnable();
		checkNonFiscalDocOpened();
		checkFiscalDocNotOpened();

		//Gestione del Pre Line
		if(!PreLine.equals("")){

			if (PreLine.length()>MessageLength) {
				strDescription = formattaDescrizione42(PreLine, MessageLength42);							
				strPitch="3";
			}
			else
				strDescription = formattaDescrizione(PreLine, MessageLength);

			cmdBuffer = FPTR_CMD_PRINT_PRE_LINE_ITEM + strPitch + strDescription;    
			try{
				super.internalIO(cmdBuffer,TIMEOUT_WRITECMD_STANDARD,TIMEOUT_CMD_NORMAL,-1);
			}
			catch(JposException je){
				driverLog.error("printRecItem() "+je.getMessage());
				PreLine ="";
				throw je;
			}  
			PreLine ="";
		}
		
		//Se unitPrice è diverso da zero stampo su una riga aggiuntiva la quantità
		//e il prezzo unitario, e ricalcolo il prezzo della riga.
		if(unitPrice != 0)
		{
			//Quantità in millesimi: se non è impostata vale 1000
			if(quantity==0) {
				// A zero quantity counts as 1000 thousandths, one unit, so unitPrice becomes the
				// line price unchanged.
				quantity=1000;
			}
			
			//Formato: quantity+" "+unitName+"x "+unitPrice
			//Esempio: 1,5 Uova x 3,50
			String strQty = "", cmdBuffer2="";

			String strQuantity="";
			// quantity is an integer in thousandths. A decimal string longer than QuantityLength
			// (5) is rejected, so 100000 (100 units) and above throws
			// JPOS_EFPTR_BAD_ITEM_QUANTITY.
			strQuantity = String.valueOf(quantity);
			
			// unitName must be non-null on this path. A non-empty unit gets a trailing space so
			// that the line reads quantity, unit, "x", price.
			if(unitName.length() !=0)
				unitName = unitName+" ";
			
			if (strQuantity.length() > QuantityLength)
				throw new JposException(JPOS_EFPTR_BAD_ITEM_QUANTITY, "Bad Item Quantity");

			// For quantity 1500, unitName "kg" and unitPrice 350 the text is "1,5 kg x 3,50".
			// Formatting with the string's own length keeps it whole and prefixes "13".
			strQty = formatQty(quantity) + " " + unitName + "x " + formatSinglePrice(unitPrice);						
			strDescription = formattaDescrizione(strQty, strQty.length());
								
			// Continuing the example, 1.5 times 350 is 525.0, so price becomes 525 whatever was
			// passed. Math.round rounds to the nearest hundredth unit, e.g. 1333 thousandths at
			// 100 gives about 133.3, so 133.
			double dQuantity = quantity * 0.001;
			double dprice = dQuantity * unitPrice;
			
			price = Math.round(dprice);
			
			//La riga della quantità si stampa solo se la quantità non è 1
			if(dQuantity != 1) {
				// A quantity of 1000 makes dQuantity 1.0, so only multi-unit or fractional
				// quantities print this extra line.
				cmdBuffer2 = FPTR_CMD_PRINT_PRE_LINE_ITEM + strPitch + strDescription;
				
				try{
					super.internalIO(cmdBuffer2,TIMEOUT_WRITECMD_STANDARD,TIMEOUT_CMD_NORMAL,-1);
				}
				catch(JposException je){
					driverLog.error("printRecItem() "+je.getMessage());
					throw je;
				}  
			}
		}
		
		// The amount is sent as nine zero-padded digits, e.g. 525 becomes "000000525".
		strPrice = formattaPrezzo(price);

		strDescription = formattaDescrizione(description, DescriptionLength);

		//Se vatInfo non è tra 1 e 20 setto vatInfo=1
		if(vatInfo > 0 && vatInfo <= 20) {
		} 
		else {
			vatInfo = 1;
		}
		//Se vatInfo è di una cifra aggiungo uno 0
		strVatInfo = formattaVatInfo(vatInfo);
		// The layout matches the refund lines: command code, two-digit VAT index, length-prefixed
		// description and nine-digit price.
		cmdBuffer = FPTR_CMD_PRINT_REC_ITEM_DEPT + strVatInfo + strDescription + strPrice;   

		try{
			super.internalIO(cmdBuffer,TIMEOUT_WRITECMD_STANDARD,TIMEOUT_CMD_NORMAL,-1);
		}
		catch(JposException je){
			driverLog.error("printRecItem() "+je.getMessage());
			throw je;
		}   
		
		//Gestione del Post Line
		if(!PostLine.equals("")){

			if (PostLine.length()>MessageLength) {
				strDescription = formattaDescrizione42(PostLine, MessageLength42);							
				strPitch="3";
			}
			else
				strDescription = formattaDescrizione(PostLine, MessageLength);

			cmdBuffer = FPTR_CMD_PRINT_PRE_LINE_ITEM + strPitch + strDescription;    
			try{
				super.internalIO(cmdBuffer,TIMEOUT_WRITECMD_STANDARD,TIMEOUT_CMD_NORMAL,-1);
			}
			catch(JposException je){
				driverLog.error("printRecItem() "+je.getMessage());
				PostLine ="";
				throw je;
			}   
			PostLine ="";
		}
	}

	/**
	 * Only FPTR_AT_AMOUNT_DISCOUNT and FPTR_AT_AMOUNT_SURCHARGE are accepted. The type is checked
	 * after any PreLine has been printed and cleared, so a rejected call still uses up the
	 * PreLine. Discount and surcharge differ only in the command code.
	 */
	public void printRecItemAdjustment( int adjustmentType, String description, long amount, int vatInfo) throws JposException {
		String		strVatInfo="", cmdBuffer="",strDescription = "", strPrice = "", strPitch = "1", strCommand="";

		checkOpenClaimEnable();
		checkNonFiscalDocOpened();
		checkFiscalDocNotOpened();

		//Gestione del Pre Line
		if(!PreLine.equals("")){

			if (PreLine.length()>MessageLength){
				strDescription = formattaDescrizione42(PreLine, MessageLength42);							
				strPitch="3";
			}
			else
				strDescription = formattaDescrizione(PreLine, MessageLength);

			cmdBuffer = FPTR_CMD_PRINT_PRE_LINE_ITEM + strPitch + strDescription;    
			try{
				super.internalIO(cmdBuffer,TIMEOUT_WRITECMD_STANDARD,TIMEOUT_CMD_STANDARD,-1);
			}
			catch(JposException je){
				driverLog.error("printRecItemAdjustment() "+je.getMessage());
				PreLine ="";
				throw je;
			}  
			PreLine ="";
		}
		
		//Controllo il tipo di chiamata a printRecItemAdjustment
		if(adjustmentType != FPTR_AT_AMOUNT_DISCOUNT && adjustmentType != FPTR_AT_AMOUNT_SURCHARGE) {
			driverLog.error("printRecItemAdjustment JposConst.JPOS_E_ILLEGAL");
			throw new JposException(JPOS_E_ILLEGAL);
		}
	
		//Setto il comando dello sconto o del ricarico
		if (adjustmentType == FPTR_AT_AMOUNT_DISCOUNT) {
			strCommand = FPTR_CMD_PRINT_REC_ADJUSTMENT_MINUS_DEPT;
		}
		else {
			strCommand = FPTR_CMD_PRINT_REC_ADJUSTMENT_PLUS_DEPT;
		}

		strPrice = formattaPrezzo(amount);

		strDescription = formattaDescrizione(description, DescriptionLength);

		//Se vatInfo non è tra 1 e 20 setto vatInfo=1
		if(vatInfo > 0 && vatInfo <= 20) {
		} 
		else
			vatInfo = 1;

		//Se vatInfo è di una cifra aggiungo uno 0
		strVatInfo = formattaVatInfo(vatInfo);

		cmdBuffer = strCommand + strVatInfo + strDescription + strPrice;    
		
		try{
			super.internalIO(cmdBuffer,TIMEOUT_WRITECMD_STANDARD,TIMEOUT_CMD_STANDARD,-1);
		}
		catch(JposException je){
			driverLog.error("printRecItemAdjustment() "+je.getMessage());
			PreLine ="";
			throw je;
		}  
	}

	/**
	 * The text is formatted before the state checks run. payFlag, set by printRecTotal and cleared
	 * by endFiscalReceipt, picks between FPTR_CMD_PRINT_PRE_LINE_FIXED and
	 * FPTR_CMD_PRINT_PRE_LINE_ITEM.
	 */
	public void printRecMessage( String message) throws JposException {
		String		strDescription="", strPitch = "1", cmdBuffer="";
		
		if (message.length() > MessageLength) {
			strDescription = formattaDescrizione42(message,MessageLength42);							
			strPitch="3";
		}
		else 
			strDescription = formattaDescrizione(message,MessageLength);

		checkOpenClaimEnable();
		checkNonFiscalDocOpened();
		checkFiscalDocNotOpened();
		
		if(payFlag) {
			//Dopo un pagamento il messaggio si stampa con il comando 3010
			cmdBuffer = FPTR_CMD_PRINT_PRE_LINE_FIXED + strPitch + strDescription;    
		}
		else
		{
			cmdBuffer = FPTR_CMD_PRINT_PRE_LINE_ITEM + strPitch + strDescription;    
		}
		
		try{
			super.internalIO(cmdBuffer,TIMEOUT_WRITECMD_STANDARD,TIMEOUT_CMD_STANDARD,-1);
		}
		catch(JposException je){
			driverLog.error("printRecmessage() "+je.getMessage());
			throw je;
		}    
	}

	/**
	 * Sends the description and a nine-digit amount with no VAT field and no PreLine handling;
	 * payFlag is left unchanged.
	 */
	public void printRecNotPaid( String description, long amount) throws JposException {
		String		strDescription="", strPayment="";

		checkOpenClaimEnable();
		checkNonFiscalDocOpened();
		checkFiscalDocNotOpened();
		
		strDescription = formattaDescrizione(description, DescriptionLength);
		strPayment = formattaPrezzo(amount);

		String cmdBuffer = FPTR_CMD_PRINT_REC_NOT_PAID + strDescription + strPayment;
		try{
			super.internalIO(cmdBuffer,TIMEOUT_WRITECMD_STANDARD,TIMEOUT_CMD_STANDARD,-1);
		}
		catch(JposException je){
			throw je;
		}  
	}

	/**
	 * Same sequence as printRecItem without the quantity and PostLine steps: an optional PreLine,
	 * then FPTR_CMD_PRINT_REC_REFUND_DEPT with VAT index, description and amount.
	 */
	public void printRecRefund( String description, long amount, int vatInfo) throws JposException {
		String		strPitch="1", cmdBuffer="", strDescription="", strPrice="", strVatInfo="";

		checkOpenClaimEnable();
		checkNonFiscalDocOpened();
		checkFiscalDocNotOpened();
		
		//Gestione del Pre Line
		if(!PreLine.equals("")){

			if (PreLine.length()>MessageLength){
				strDescription = formattaDescrizione42(PreLine, MessageLength42);							
				strPitch="3";
			}
			else
				strDescription = formattaDescrizione(PreLine, MessageLength);

			cmdBuffer = FPTR_CMD_PRINT_PRE_LINE_ITEM + strPitch + strDescription;    
			try{
				super.internalIO(cmdBuffer,TIMEOUT_WRITECMD_STANDARD,TIMEOUT_CMD_STANDARD,-1);
			}
			catch(JposException je){
				driverLog.error("printRecRefund() "+je.getMessage());
				PreLine ="";
				throw je;
			}  
			PreLine ="";
		}
				
		strPrice = formattaPrezzo(amount);

		strDescription = formattaDescrizione(description, DescriptionLength);

		//Se vatInfo non è tra 1 e 20 setto vatInfo=1
		if(vatInfo > 0 && vatInfo <= 20) {
		}
		else
			vatInfo = 1;

		//Se vatInfo è di una cifra aggiungo uno 0
		strVatInfo = formattaVatInfo(vatInfo);

		cmdBuffer = FPTR_CMD_PRINT_REC_REFUND_DEPT + strVatInfo + strDescription + strPrice;    

		try{
			super.internalIO(cmdBuffer,TIMEOUT_WRITECMD_STANDARD,TIMEOUT_CMD_STANDARD,-1);
		}
		catch(JposException je){
			driverLog.error("printRecRefund() "+je.getMessage());
			throw je;
		}  
	}

	/**
	 * Only the state guards and the bare subtotal command; with no parameters in the command, the
	 * printer computes the subtotal.
	 */
	public void printRecSubtotal( long amount) throws JposException {
		//La variabile amount non serve a niente
		String		cmdBuffer = FPTR_CMD_PRINT_REC_SUBTOTAL;
		checkOpenClaimEnable();
		checkNonFiscalDocOpened();
		checkFiscalDocNotOpened();
		
		try{
			super.internalIO(cmdBuffer,TIMEOUT_WRITECMD_STANDARD,TIMEOUT_CMD_STANDARD,-1);
		}
		catch(JposException je){
			driverLog.error("printRecSubtotal() "+je.getMessage());
			throw je;
		}   
	}

	/**
	 * Unlike printRecItemAdjustment, there is no VAT index and no PreLine step. The same two
	 * adjustment types are accepted, and the initial cmdBuffer value is always replaced before
	 * sending.
	 */
	public void printRecSubtotalAdjustment(int adjustmentType, String description, long amount) throws JposException {
		String		strCommand="", strPrice="", strDescription="", cmdBuffer = FPTR_CMD_PRINT_REC_SUBTOTAL;

		checkOpenClaimEnable();
		checkNonFiscalDocOpened();
		checkFiscalDocNotOpened();
		
		//Controllo il tipo di chiamata a printRecSubtotalAdjustment
		if(adjustmentType != FPTR_AT_AMOUNT_DISCOUNT && adjustmentType != FPTR_AT_AMOUNT_SURCHARGE) {
			driverLog.error("printRecItemAdjustment() JposConst.JPOS_E_ILLEGAL");
			throw new JposException(JPOS_E_ILLEGAL);
		}

		//Setto il comando dello sconto o del ricarico
		if (adjustmentType == FPTR_AT_AMOUNT_DISCOUNT)
			strCommand = FPTR_CMD_PRINT_REC_ADJUSTMENT_MINUS;
		else
			strCommand = FPTR_CMD_PRINT_REC_ADJUSTMENT_PLUS;
		
		strPrice = formattaPrezzo(amount);

		strDescription = formattaDescrizione(description, DescriptionLength);

		cmdBuffer = strCommand + strDescription + strPrice;    

		try{
			super.internalIO(cmdBuffer,TIMEOUT_WRITECMD_STANDARD,TIMEOUT_CMD_STANDARD,-1);
		}
		catch(JposException je){
			driverLog.error("printRecItemAdjustment() "+je.getMessage());
			PreLine ="";
			throw je;
		}  
	}

	/**
	 * total is not used. A negative payment makes the call do nothing after the state checks. A
	 * null description skips the payment command, yet PostLine is still printed and payFlag still
	 * set. For example payment 1250 sends the description followed by "000001250".
	 */
	public void printRecTotal( long total, long payment, String description) throws JposException {
		String		strDescription="", strPayment="", strPitch="1",cmdBuffer="";

		checkOpenClaimEnable();
		checkNonFiscalDocOpened();
		checkFiscalDocNotOpened();
		
		if(payment >= 0) {

			if(description != null)
			{
				strDescription = formattaDescrizione(description, DescriptionLength);
				strPayment = formattaPrezzo(payment);
				cmdBuffer = FPTR_CMD_PRINT_REC_TOTAL + strDescription + strPayment;
				try{
					super.internalIO(cmdBuffer,TIMEOUT_WRITECMD_STANDARD,TIMEOUT_CMD_STANDARD,-1);
				}
				catch(JposException je){
					throw je;
				}
			}
			
			//Gestione del Post Line
			if(!PostLine.equals(""))
			{
				if (PostLine.length()>MessageLength){
					strDescription = formattaDescrizione42(PostLine, MessageLength42);							
					strPitch="3";
				}
				else
					strDescription = formattaDescrizione(PostLine, MessageLength);

				// The post-payment line uses FPTR_CMD_PRINT_PRE_LINE_PAY, not the item variant
				// used by printRecItem.
				cmdBuffer = FPTR_CMD_PRINT_PRE_LINE_PAY + strPitch + strDescription;    
				try{
					super.internalIO(cmdBuffer,TIMEOUT_WRITECMD_STANDARD,TIMEOUT_CMD_STANDARD,-1);
				}
				catch(JposException je){
					driverLog.error("printRecTotal() "+je.getMessage());
					PostLine ="";
					throw je;
				}  
				PostLine ="";
			}
			// payFlag stays set until endFiscalReceipt clears it, switching printRecMessage to the
			// post-payment command meanwhile.
			payFlag = true;
		}
	}

	/**
	 * Sends a void with a fixed nine-digit "000000000" amount. Only an open non-fiscal document
	 * blocks it: FiscalTicket is neither required nor cleared here, so the receipt flag only
	 * changes through endFiscalReceipt or riempiVarStatoStep.
	 */
	public void printRecVoid( String description) throws JposException {
		String		strDescription="", strAmount="";

		strDescription = formattaDescrizione(description, DescriptionLength);
		strAmount = "000000000";
		String cmdBuffer = FPTR_CMD_PRINT_REC_VOID + strDescription + strAmount;

		checkOpenClaimEnable();
		checkNonFiscalDocOpened();
		
		try{
			super.internalIO(cmdBuffer,TIMEOUT_WRITECMD_STANDARD,TIMEOUT_CMD_STANDARD,-1);
		}
		catch(JposException je){
			driverLog.error("printRecVoid() "+je.getMessage());
			throw je;
		}   
	}

	/**
	 * Only description and amount reach the device; quantity, adjustmentType, adjustment and
	 * vatInfo are not sent. It uses the same command as printRecItemVoid.
	 */
	public void printRecVoidItem( String description, long amount, int quantity, int adjustmentType, long adjustment, int vatInfo) throws JposException {
		String		strDescription="", strAmount="";
		strDescription = formattaDescrizione(description, DescriptionLength);	
		
		strAmount = formattaPrezzo(amount);

		String cmdBuffer = FPTR_CMD_PRINT_REC_VOID_ITEM + strDescription + strAmount;

		checkOpenClaimEnable();
		checkNonFiscalDocOpened();
		checkFiscalDocNotOpened();
		
		try{
			super.internalIO(cmdBuffer,TIMEOUT_WRITECMD_STANDARD,TIMEOUT_CMD_STANDARD,-1);
		}
		catch(JposException je){
			driverLog.error("printRecVoidItem() "+je.getMessage());
			throw je;
		}   
	}

	/**
	 * Ordinal reports take numbers of up to four characters, left-padded with "0", so "12" becomes
	 * "0012". Date reports keep the first four characters plus characters 6 and 7, as
	 * printPeriodicTotalsReport does. An endNum of "0" repeats startNum, and any other report type
	 * throws JPOS_E_ILLEGAL after the switch.
	 */
	public void printReport( int reportType, String startNum, String endNum) throws JposException {
		String		strStartNum="",strEndNum="", strCommand="";
		boolean bExc = false;
		
		checkOpenClaimEnable();

		if (startNum != null && endNum != null)
		{
			switch (reportType) {
				case FPTR_RT_ORDINAL: 
					strCommand = FPTR_CMD_PRINT_REPORT_NUMBER;
					
					if (startNum.length()>4){
						driverLog.error("printReport JposConst.JPOS_E_ILLEGAL");
						throw new JposException(JPOS_E_ILLEGAL);
					}

					strStartNum = formattaStringaSx(startNum, 4, "0");

					if (endNum.length()>4){
						driverLog.error("printReport JposConst.JPOS_E_ILLEGAL");
						throw new JposException(JPOS_E_ILLEGAL);
					}

					if (endNum.equals("0")){
						endNum = startNum;
					}
					strEndNum = formattaStringaSx(endNum, 4, "0");
					break;

				case FPTR_RT_DATE:
					strCommand = FPTR_CMD_PRINT_REPORT_DATE;

					if (startNum.length()<8){
						driverLog.error("printReport JposConst.JPOS_E_ILLEGAL");
						throw new JposException(JPOS_E_ILLEGAL);
					}
					strStartNum = startNum.substring(0, 4);
					strStartNum = strStartNum + startNum.substring(6,8);

					if (endNum.equals("0")){
						endNum = startNum;
					}

					if (endNum.length()<8){
						driverLog.error("printReport JposConst.JPOS_E_ILLEGAL");
						throw new JposException(JPOS_E_ILLEGAL);
					}
					strEndNum = endNum.substring(0, 4);
					strEndNum = strEndNum + endNum.substring(6,8);
					break;

				default:
					bExc = true;
					break; 
			}

			if(bExc == true){
				driverLog.error("printReport JposConst.JPOS_E_ILLEGAL");
				throw new JposException(JPOS_E_ILLEGAL);				
			}

			String cmdBuffer = strCommand + strStartNum + strEndNum;    
			try{
				super.internalIO(cmdBuffer,TIMEOUT_WRITECMD_STANDARD,TIMEOUT_CMD_STANDARD,-1);
			}
			catch(JposException je){
				driverLog.error("printReport "+je.getMessage());
				throw je;
			}   

		}
		else{ 
			driverLog.error("printReport JposConst.JPOS_E_ILLEGAL");
			throw new JposException(JPOS_E_ILLEGAL);
		}
	}

	/**
	 * Both document guards run, so X and Z reports need no fiscal receipt and no non-fiscal
	 * document open.
	 */
	public void printXReport() throws JposException {
		String		cmdBuffer=FPTR_CMD_PRINT_X_REPORT;

		checkOpenClaimEnable();
		checkNonFiscalDocOpened();
		checkFiscalDocOpened();
		
		try{
			super.internalIO(cmdBuffer,TIMEOUT_WRITECMD_STANDARD,TIMEOUT_CMD_STANDARD,-1);
		}
		catch(JposException je){
			driverLog.error("printXReport "+je.getMessage());
			throw je;
		}   
	}

	public void printZReport() throws JposException { 
		String		cmdBuffer=FPTR_CMD_PRINT_Z_REPORT;

		checkOpenClaimEnable();
		checkNonFiscalDocOpened();
		checkFiscalDocOpened();
		
		try{
			// The Z report gets TIMEOUT_CMD_ULTRA_LONG, the longest reply wait used by the
			// fixed-command methods here.
			super.internalIO(cmdBuffer,TIMEOUT_WRITECMD_STANDARD,TIMEOUT_CMD_ULTRA_LONG,-1);
		}
		catch(JposException je){
			driverLog.error("printZReport "+je.getMessage());
			throw je;
		}   
	}

	/**
	 * Brings the device back to no open document. It ends a non-fiscal document the service knows
	 * of, reads the printer's state and closes whatever receipt stage it reports, then leaves
	 * training mode if the device reports it.
	 */
	public void resetPrinter() throws JposException {
		//Vedo lo stato fiscale della stampante e annullo lo scontrino
		String[] 	readData = {""};		
		int[] 		opt = new int[1];
		long		amountDue = 0;
		
		checkOpenClaimEnable();

		if (NFTicket == true)
			endNonFiscal();
		
		// Order matters: riempiVarStatoStep sets FiscalTicket and NFTicket from the device, so
		// endFiscalReceipt, printRecTotal and endNonFiscal pass their state guards in the branches
		// below. riempiVarStatoFiscal supplies TrainingModeActive for the last step.
		riempiVarStatoPrinter();
		riempiVarStatoStep();
		riempiVarStatoFiscal();

		switch (PrinterState) {
			case FPTR_PS_MONITOR: //No ticket
				break;

			// In this stage the receipt is voided with FPTR_CMD_PRINT_REC_VOID2 and then closed
			// through endFiscalReceipt.
			case FPTR_PS_FISCAL_RECEIPT: //Scontrino aperto
				//invio un annullo scontrino e chiudo
				super.internalIO(FPTR_CMD_PRINT_REC_VOID2, TIMEOUT_WRITECMD_STANDARD, TIMEOUT_CMD_STANDARD, -1);
				endFiscalReceipt(false);
				break;
				
			// The outstanding amount from getNotPayed, without its first character, is paid in
			// full so that the receipt can close. If characters 1 to 9 of the field are
			// "000001250", printRecTotal pays 1250.
			case FPTR_PS_FISCAL_RECEIPT_TOTAL: //Pagamento per chiudere
				getNotPayed(readData);
				amountDue = Long.parseLong(readData[0].substring(1, readData[0].length()));
				printRecTotal(0, amountDue, "PAGAMENTO PER ANNULLO");
				endFiscalReceipt(false);
				break;
				
			case FPTR_PS_FISCAL_RECEIPT_ENDING: //Scontrino fiscale aperto
				endFiscalReceipt(false);
				break;
				
			// riempiVarStatoStep has just set NFTicket for this state, so endNonFiscal's guard
			// passes.
			case FPTR_PS_NONFISCAL: //Scontrino Non fiscale aperto
				endNonFiscal();
				break;
		}
		
		// The flags are forced false only when every step above succeeded; an exception leaves
		// them as the status reads set them.
		NFTicket = false;
		FiscalTicket = false;
		
		if (TrainingModeActive == true)
			endTraining();
	}

	/**
	 * date needs at least 12 characters, and characters 4 and 5 are dropped: "AABB20CCDDEE" is
	 * sent as "AABBCCDDEE", the reverse of getDate. A reply equal to "1" makes it send the same
	 * command once more.
	 */
	public void setDate(String date) throws JposException {
		String			resp="";
		checkOpenClaimEnable();
		String cmdBuffer = FPTR_CMD_SET_DATE + date.substring(0,4) + date.substring(6,12);
		try {
			resp = super.internalIO(cmdBuffer,TIMEOUT_WRITECMD_STANDARD,TIMEOUT_CMD_STANDARD,-1);
			if(resp.equals("1")) {
				super.internalIO(cmdBuffer,TIMEOUT_WRITECMD_STANDARD,TIMEOUT_CMD_STANDARD,-1);
			}
		}
		catch (JposException je) {
			driverLog.error("setDate() "+je.getMessage());
			throw je;
		}  
	}

	/**
	 * lineNumber must be in 1 to NumHeaderLines (6), so its first digit is the whole number.
	 * doubleWidth selects pitch "2" instead of "1", and the text is capped at 32 characters.
	 * aspetta(1200) runs only after the device accepted the line.
	 */
	public void setHeaderLine( int lineNumber, String text, boolean doubleWidth) throws JposException {
		String		strPitch = "1";
		String		strLineNum = "1";
		String		strDescription = "";
		
		checkOpenClaimEnable();

		if(lineNumber < 1 || lineNumber > NumHeaderLines) {
			driverLog.error("setHeaderLine JposConst.JPOS_E_ILLEGAL");
			throw new JposException(JPOS_E_ILLEGAL);
		}

		if (doubleWidth) {
			strPitch="2";
		}
		strLineNum = ("" + lineNumber).substring(0,1);
		strDescription = formattaDescrizione(text, MessageLength);
		String cmdBuffer = FPTR_CMD_SET_HEADER_LINE + strLineNum + strPitch + strDescription;
		
		try {
			super.internalIO(cmdBuffer,TIMEOUT_WRITECMD_STANDARD,TIMEOUT_CMD_STANDARD,-1);
		}
		catch (JposException je) {
			driverLog.error("setHeaderLine() "+je.getMessage());
			throw je;
		}  

		//Attesa dopo la programmazione della riga di intestazione
		aspetta(1200);
	}

	public void setPOSID( String POSID, String cashierID) throws JposException {
		driverLog.error("setPOSID JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public void setStoreFiscalID( String ID) throws JposException {
		driverLog.error("setStoreFiscalID JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public void setTrailerLine( int lineNumber, String text, boolean doubleWidth) throws JposException {
		driverLog.error("setTrailerLine JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public void setVatTable() throws JposException {
		driverLog.error("setVatTable JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public void setVatValue(int vatID, String vatValue) throws JposException {
		driverLog.error("setVatTable JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public void verifyItem(String itemName, int vatID) throws JposException{
		driverLog.error("verifyItem JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public void resetStatistics(String statisticsBuffer) throws JposException{
		driverLog.error("resetStatistics JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public void retrieveStatistics(String[] statisticsBuffer) throws JposException{
		driverLog.error("retrieveStatistics JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public void updateStatistics(String statisticsBuffer) throws JposException{
		driverLog.error("updateStatistics JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException {
		driverLog.error("compareFirmwareVersion JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}

	public void updateFirmware(String firmwareFileName) throws JposException {
		driverLog.error("updateFirmware JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}
	
	/**
	 * Same command and layout as printRecVoidItem, with price as the amount; quantity, vatInfo,
	 * unitPrice and unitName are not sent.
	 */
	public void printRecItemVoid(String description, long price, int quantity, int vatInfo, long unitPrice, String unitName) throws JposException
	{
		String	strDescription="", strAmount="";
		strDescription = formattaDescrizione(description, DescriptionLength);	
		strAmount = formattaPrezzo(price);
		String cmdBuffer = FPTR_CMD_PRINT_REC_VOID_ITEM + strDescription + strAmount;

		checkOpenClaimEnable();
		checkNonFiscalDocOpened();
		checkFiscalDocNotOpened();	
		
		try{
			super.internalIO(cmdBuffer,TIMEOUT_WRITECMD_STANDARD,TIMEOUT_CMD_STANDARD,-1);
		}
		catch(JposException je){
			driverLog.error("printRecItemVoid() "+je.getMessage());
			throw je;
		}   
	}
	
	public void printRecItemAdjustmentVoid(int adjustmentType, String description, long amount, int vatInfo) throws JposException {
		driverLog.error("printRecItemAdjustmentVoid JposConst.JPOS_E_ILLEGAL");
		throw new JposException(JPOS_E_ILLEGAL);
	}
	
	
	public void printRecItemRefund(String description, long amount, int quantity, int vatInfo, long unitAmount, String unitName) throws JposException
	{
			driverLog.error("printRecItemRefund JposConst.JPOS_E_ILLEGAL");
			throw new JposException(JPOS_E_ILLEGAL);	
	}
	
	public void printRecItemRefundVoid(String description, long amount, int quantity, int vatInfo, long unitAmount, String unitName) throws JposException
	{
			driverLog.error("printRecItemRefundVoid JposConst.JPOS_E_ILLEGAL");
			throw new JposException(JPOS_E_ILLEGAL);	
	}
	
	
	
	
	
	
	//FUNZIONI INTERNE
	public boolean setModoBuffer( boolean buffered) throws JposException
	{
		// Returns true when the device accepts the command. On any JposException it logs a warning
		// and returns false instead of throwing, and open turns that false into a failure. The
		// flag only selects between the two fixed command strings.
		String cmdBuffer = "";
		if(buffered)	cmdBuffer = "30161";
		else		cmdBuffer = "30160";

		try{
			super.internalIO(cmdBuffer,TIMEOUT_WRITECMD_STANDARD,TIMEOUT_CMD_STANDARD,-1);
		}
		catch(JposException je){
			driverLog.warn("setModoBuffer "+je.getMessage());
			return false;
		}  

		return true;
	}
	
	/**
	 * Right-aligns strInput in lenOutput characters by prefixing copies of riempimento. Longer
	 * input keeps its first lenOutput characters, and n goes negative so no padding is added. For
	 * example ("12", 4, "0") gives "0012" and ("12345", 4, "0") gives "1234".
	 */
	private String formattaStringaSx(String strInput, int lenOutput, String riempimento){

		String 		strVuota = "";
		int		lenStringa = 0, n = 0;
		//Tronca la stringa se è più lunga dell'output, altrimenti riempie a sinistra
		lenStringa = strInput.length();

		if (lenStringa > lenOutput){
			strInput = strInput.substring(0, lenOutput);
		}
		n = lenOutput - lenStringa;
		for(int i=0; i<n; i++){
			strVuota = strVuota.concat(riempimento);
		}
		strInput = strVuota + strInput;
		return strInput;
	}
	 
	/**
	 * Left-aligns by appending riempimento. Unlike formattaStringaSx, longer input comes back
	 * unchanged: ("AB", 4, " ") gives "AB  " and ("ABCDE", 4, " ") gives "ABCDE".
	 */
	private String formattaStringaDx(String strInput, int lenOutput, String riempimento){
		int  	lenStringa = 0, n = 0;
		lenStringa = strInput.length();

		if (lenStringa > lenOutput){
			return strInput;
		}
		n = lenOutput - lenStringa;
		for(int i=0; i<n; i++){
			strInput = strInput.concat(riempimento);
		}
		return strInput;
	}
	  
	/**
	 * Parses with Italian number formatting (dot for grouping, comma for decimals), scales the
	 * value down by the requested decimals, and formats it back with at least that many fraction
	 * digits; e.g. ("1250", 2) gives 12.5, printed as "12,50".
	 */
	private String aggiungiDecimali(String strInput, int decimals){
		Number 		loc_number = null;
		NumberFormat	formatter; 
		
		formatter = NumberFormat.getNumberInstance(Locale.ITALY);
		try {
			loc_number = formatter.parse(strInput);
		} catch (Exception e) {
			e.printStackTrace( System.err );
		}

		double loc_double = loc_number.doubleValue();

		switch (decimals){
		case 0:
			break;
		case 1:
			loc_double = loc_double/10.0;
			break;
		case 2:	
			loc_double = loc_double/100.0;
			break;
		case 3:
			loc_double = loc_double/1000.0;
			break;
		case 4:
			break;
		case 5:
			break;
		case 6:
			break;
		}

		formatter.setMinimumFractionDigits(decimals);
		String strFormatted = formatter.format(loc_double);

		return strFormatted; 			     

	}
	
	/**
	 * Left-pads the amount to nine digits with "0", e.g. 1250 becomes "000001250"; an amount of
	 * more than nine digits keeps its first nine.
	 */
	private String formattaPrezzo(long prezzo) {
		String strPrice = "";
		strPrice = String.valueOf(prezzo);
		if(strPrice != null) {
			strPrice = formattaStringaSx(strPrice, 9, "0");
		} else {
			strPrice = formattaStringaSx("0", 9, "0");
		}
		return strPrice;
	}
	
	/**
	 * Two-digit VAT index: 5 becomes "05" and 12 stays "12". Callers have already forced vatInfo
	 * into 1 to 20.
	 */
	private String formattaVatInfo(int vatInfo) {
		String strVatInfoApp = "", strVatInfo = "";
		strVatInfoApp = String.valueOf(vatInfo);
		if(strVatInfoApp != null) {
			if(strVatInfoApp.length() < 2) {
				strVatInfo = "0" + strVatInfoApp;
			} else {
				strVatInfo = strVatInfoApp;
			}
		} else {
			strVatInfo = "00";
		}
		return strVatInfo;
	}
	
	/**
	 * Renders an amount in hundredths with a comma before the last two digits: 350 gives "3,50",
	 * 45 gives "0,45" and 5 gives "0,05".
	 */
	private String formatSinglePrice(long prezzo) {
		String	strPrice="", strPriceFormatted="";

		strPrice = String.valueOf(prezzo);
		
		if(strPrice.length() < 3){
			if(strPrice.length() < 2) {
				strPriceFormatted = "0,0" + strPrice;
			}
			else {
				strPriceFormatted = "0," + strPrice;
			}
		}
		else
		{
			strPriceFormatted = strPrice.substring(0, strPrice.length() - 2)
									+ "," + strPrice.substring(strPrice.length() - 2, strPrice.length());
		}
		
		return strPriceFormatted;
	}
	
	/**
	 * Renders thousandths with a comma before the last three digits, then trims trailing zeros:
	 * 1500 becomes "1,500" and then "1,5", 1000 becomes "1", and 5 stays "0,005".
	 */
	private String formatQty(int iQty) {
		String strQty="", strQtyFormatted="";
	
		strQty = String.valueOf(iQty);
		
		if(strQty.length() < 4){
			if(strQty.length() < 2) {
				strQtyFormatted = "0,00" + strQty;
			}
			else {
				if(strQty.length() < 3) {
					strQtyFormatted = "0,0" + strQty;
				} else {
					strQtyFormatted = "0," + strQty;
				}
			}
		}
		else
		{
			strQtyFormatted = strQty.substring(0, strQty.length() - 3)
					+ "," + strQty.substring(strQty.length() - 3, strQty.length());
		}
		
		// Only the first matching trim applies, so either the whole ",000" goes or at most two
		// zeros are removed: 1200 gives "1,2" and 1020 gives "1,02".
		if ((strQtyFormatted.endsWith(",000")) == true)
		{
			strQtyFormatted = strQtyFormatted.substring(0, strQtyFormatted.length() - 4);
		}
		else if ((strQtyFormatted.endsWith("00")) == true)
		{
			strQtyFormatted = strQtyFormatted.substring(0, strQtyFormatted.length() - 2);
		}
		else if ((strQtyFormatted.endsWith("0")) == true)
		{
			strQtyFormatted = strQtyFormatted.substring(0, strQtyFormatted.length() - 1);
		}

		
		return strQtyFormatted;
	}
	
	/**
	 * Returns a two-digit length followed by that many characters of the text: ("COFFEE", 22)
	 * gives "06COFFEE", and a 30-character text with limit 22 gives "22" plus its first 22
	 * characters. strInput must not be null.
	 */
	private String formattaDescrizione(String strInput, int lunghezzaMax) {
		String strOutput="",strLineLen="",strInputTemp = strInput;
		int  intLineLen=0;
		
		intLineLen = strInput.length();

		//Se l'input è lungo MessageLength+3 e contiene due spazi consecutivi ne tolgo uno
		if(intLineLen == (MessageLength+3) && strInput.indexOf("  ") != -1) {
			// This applies only at exactly 35 characters, MessageLength plus 3. The text shrinks
			// to 34 before truncation, so at a 32 limit the output is "32" plus the first 32
			// characters of the shortened text.
			strInputTemp = strInput.replaceFirst("  ", " ");
			intLineLen--;
		}
		
		if (intLineLen > lunghezzaMax) {
			intLineLen = lunghezzaMax;
		}
		// Keeps the last two digits of "0" plus the length: 6 gives "06" and 22 gives "22".
		strLineLen = "0"+intLineLen;
		strLineLen = strLineLen.substring(strLineLen.length()-2, strLineLen.length());
		strOutput = strLineLen + strInputTemp.substring(0, intLineLen);
		return strOutput;
	}
	
	/**
	 * Identical to formattaDescrizione except that the double-space case triggers at
	 * MessageLength42 plus 3, i.e. 45 characters.
	 */
	private String formattaDescrizione42(String strInput, int lunghezzaMax) {
		String strOutput="",strLineLen="",strInputTemp = strInput;
		int  intLineLen=0;
		
		intLineLen = strInput.length();

		//Se l'input è lungo MessageLength42+3 e contiene due spazi consecutivi ne tolgo uno
		if(intLineLen == (MessageLength42+3) && strInput.indexOf("  ") != -1) {
			strInputTemp = strInput.replaceFirst("  ", " ");
			intLineLen--;
		}
		
		if (intLineLen > lunghezzaMax) {
			intLineLen = lunghezzaMax;
		}
		strLineLen = "0"+intLineLen;
		strLineLen = strLineLen.substring(strLineLen.length()-2, strLineLen.length());
		strOutput = strLineLen + strInputTemp.substring(0, intLineLen);
		return strOutput;
	}

	/**
	 * Requests a 6-byte status reply, where a character equal to "1" means true and anything else
	 * false. Offsets 1 and 2 set CoverOpen and RecEmpty when the reply is longer than one
	 * character. Offsets 3 to 5 set RecNearEnd, JrnEmpty and JrnNearEnd only when it is longer
	 * than three; otherwise the fields keep their earlier values.
	 */
	public void riempiVarStatoPrinter() throws JposException { 
		String resp="", cmdBuffer=FPTR_CMD_GET_STATUS_PRINTER;
		try{ 
			resp = super.internalIO(cmdBuffer, TIMEOUT_WRITECMD_STANDARD, TIMEOUT_CMD_STANDARD, 6);
			driverLog.debug("riempiVarStatoPrinter " + resp);
			if(resp.length() > 1)
			{
				if ( resp.substring(1, 2).equals("1") ) {
					CoverOpen = true;
				} else {
					CoverOpen = false;
				}
				if ( resp.substring(2, 3).equals("1") ) {
					driverLog.info("RecEmpty = true");
					RecEmpty = true;
				} else {
					driverLog.info("RecEmpty = false");
					RecEmpty = false;
				}
				if (resp.length() > 3) {
					if ( resp.substring(3, 4).equals("1") ) {
						RecNearEnd = true;
					} else {
						RecNearEnd = false;
					}
					if ( resp.substring(4, 5).equals("1") ) {
						JrnEmpty = true;
					} else {
						JrnEmpty = false;
					}
					if ( resp.substring(5, 6).equals("1") ) {
						JrnNearEnd = true;
					} else {
						JrnNearEnd = false;
					}
				}
			}
		}
		catch(JposException je){
			driverLog.error("riempiVarStatoPrinter " + je.getMessage());
			throw je;
		}
	}

	
	

	/**
	 * Works in two stages. A 3-byte ticket-status reply is read first: "1" at offset 2 marks a
	 * non-fiscal document and returns with FiscalTicket unchanged, and "0" at offset 1 means no
	 * fiscal receipt. Only with a fiscal receipt open is the 2-byte step reply requested and its
	 * character at offset 1 mapped to PrinterState.
	 */
	public void riempiVarStatoStep() throws JposException {
		String 	resp="", cmdBuffer="";
		
		driverLog.debug("riempiVarStatoStep begin");

		try {
			cmdBuffer = FPTR_CMD_GET_STATUS_TICKET;
			resp = super.internalIO(cmdBuffer,TIMEOUT_WRITECMD_STANDARD,TIMEOUT_CMD_STANDARD,3);
			driverLog.debug("riempiVarStatoStep resp "+ resp);
			
			// A reply of two characters or fewer leaves PrinterState, NFTicket and FiscalTicket as
			// they were.
			if(resp.length() > 2)
			{
				//Lettura del bit per Non fiscale
				if(resp.substring(2,3).equals("1")) {
					NFTicket = true;
					driverLog.warn("riempiVarStatoStep NFTicket = true, resp = " + resp);
					PrinterState=FPTR_PS_NONFISCAL;
					return;
				}
				else 
				{
					PrinterState=FPTR_PS_MONITOR;
					NFTicket = false;
				}
				
				//Lettura del bit per Fiscale
				if(resp.substring(1,2).equals("0")) {
					FiscalTicket = false;
					PrinterState=FPTR_PS_MONITOR;
					return;
				}
				else {
					FiscalTicket = true;
					driverLog.warn("riempiVarStatoStep FiscalTicket = true; resp = " + resp);

					//Leggo lo step dello scontrino fiscale
					cmdBuffer = FPTR_CMD_GET_STATUS_STEP;
					resp = super.internalIO(cmdBuffer,TIMEOUT_WRITECMD_STANDARD,TIMEOUT_CMD_STANDARD,2);
					driverLog.debug("riempiVarStatoStep resp "+resp);

					char step = resp.charAt(1);
					
					driverLog.warn("riempiVarStatoStep FiscalTicket step = " + step);
					
					// Step '0' gives FPTR_PS_MONITOR, '1' FPTR_PS_FISCAL_RECEIPT, '2'
					// FPTR_PS_FISCAL_RECEIPT_TOTAL, and '3' to '7' FPTR_PS_FISCAL_RECEIPT_ENDING.
					// Any other character keeps the FPTR_PS_MONITOR set above, while FiscalTicket
					// stays true.
					switch(step)
					{
						case '0':
							PrinterState=FPTR_PS_MONITOR;
							break;
							
						case '1':
							PrinterState=FPTR_PS_FISCAL_RECEIPT;
							break;
							
						case '2':
							PrinterState=FPTR_PS_FISCAL_RECEIPT_TOTAL;			
							break;
							
						case '3':
							PrinterState=FPTR_PS_FISCAL_RECEIPT_ENDING;
							break;
							
						case '4':
							PrinterState=FPTR_PS_FISCAL_RECEIPT_ENDING;
							break;

						case '5':
							PrinterState=FPTR_PS_FISCAL_RECEIPT_ENDING;
							break;

						case '6':
							PrinterState=FPTR_PS_FISCAL_RECEIPT_ENDING;
							break;
							
						case '7':
							PrinterState=FPTR_PS_FISCAL_RECEIPT_ENDING;
								break;
					}
					
				}
			}
		}
		catch(JposException je) {
			driverLog.error("riempiVarStatoStep " + je.getMessage());
			throw je;
		}
		driverLog.debug("riempiVarStatoStep End");
	}
	
	/**
	 * Base guard behind all the others: throws JPOS_E_CLOSED until open has succeeded, and again
	 * after close.
	 */
	protected void checkOpened() throws JposException {
		if (!Opened) {
			driverLog.error("checkOpened --> Device not opened");
			throw new JposException(JPOS_E_CLOSED, "Device not opened");
		}
	}

	protected void checkOpenClaim() throws JposException {
		checkOpened();
		if (!Claimed) {
			driverLog.error("checkOpenClaim --> Device not claimed");
			throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");
		}
	}

	/**
	 * Checks open and enabled but not claimed.
	 */
	protected void checkOpenEnable() throws JposException {
		checkOpened();
		if (!DeviceEnabled) {
			throw new JposException(JPOS_E_DISABLED, "Device not enabled");
		}
	}


	/**
	 * The order of the tests picks the error code: JPOS_E_CLOSED first, then JPOS_E_NOTCLAIMED,
	 * then JPOS_E_DISABLED. Unlike checkOpenClaim, the not-claimed case is not logged.
	 */
	protected void checkOpenClaimEnable() throws JposException {
		checkOpened();
		if (!Claimed) {
			throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");
		}
		if (!DeviceEnabled) {
			throw new JposException(JPOS_E_DISABLED, "Device not enabled");
		}
	}

	/**
	 * Requests a 12-byte fiscal-status reply. A "1" at offset 8 clears DayOpened and any other
	 * character sets it; a "1" at offset 11 sets TrainingModeActive. A reply of two characters or
	 * fewer changes neither field.
	 */
	public void riempiVarStatoFiscal() throws JposException  { 
		String resp = "", cmdBuffer = "";
		
		try {
			cmdBuffer = FPTR_CMD_GET_STATUS_FISCAL;
			resp = super.internalIO(cmdBuffer,TIMEOUT_WRITECMD_STANDARD,TIMEOUT_CMD_STANDARD,12);

			if(resp.length() > 2)
			{
				if ( resp.substring(8, 9).equals("1") ) { //1: giornata fiscale chiusa
					DayOpened=false;
				}
				else {
					DayOpened=true;
				}	

				if ( resp.substring(11, 12).equals("1") ) { //1: Training Mode 
					TrainingModeActive=true;
				}
				else {
					TrainingModeActive=false;
				}				
			}
		}
		catch(JposException je) {
			driverLog.error("riempiVarStatoFiscal() " + je.getMessage());
			throw je;
		}    	
	}
	
	/**
	 * Passes only while no non-fiscal document is open; the fiscal receipt methods use it so that
	 * receipt and non-fiscal output never mix.
	 */
	private void checkNonFiscalDocOpened() throws JposException
	{
		if(NFTicket == true) {
			throw new JposException(JPOS_EFPTR_WRONG_STATE, "non fiscal document opened");
		}
	}
	
	/**
	 * Despite its name, this throws when a fiscal receipt is open. It guards the non-fiscal,
	 * printNormal and X/Z report paths, which must run outside a receipt.
	 */
	private void checkFiscalDocOpened() throws JposException
	{
		if(FiscalTicket == true) {
			throw new JposException(JPOS_EFPTR_WRONG_STATE, "fiscal document opened");
		}
	}
	
	/**
	 * Throws when no fiscal receipt is open; the printRec line methods use it so that they only
	 * run between beginFiscalReceipt and endFiscalReceipt.
	 */
	private void checkFiscalDocNotOpened() throws JposException
	{
		if(FiscalTicket == false) {
			throw new JposException(JPOS_EFPTR_WRONG_STATE, "fiscal document not opened");
		}
	}

	/**
	 * Capability and property values returned by the getters above; most are fixed, because their
	 * setters throw JPOS_E_ILLEGAL or are not offered.
	 */
	protected boolean				 FreezeEvents = false;
	protected int					 CapPowerReporting = JPOS_PR_NONE;
	protected int					 PowerState = JPOS_PS_UNKNOWN;
	protected int					 PowerNotify = 0;
	protected int					 AmountDecimalPlaces = 2;
	protected boolean				 AsyncMode = false;
	protected boolean				 CapAdditionalHeader = false;
	protected boolean				 CapAdditionalLines = true;
	protected boolean				 CapAdditionalTrailer = false;
	protected boolean				 CapAmountAdjustment = true;
	protected boolean				 CapAmountNotPaid = true;
	protected boolean				 CapChangeDue = false;
	protected boolean				 CapCheckTotal = false;
	protected boolean				 CapCoverSensor = true;
	protected boolean				 CapDoubleWidth = true;
	protected boolean				 CapDuplicateReceipt = false;
	protected boolean				 CapEmptyReceiptIsVoidable = true;
	protected boolean				 CapFiscalReceiptStation = true;
	protected boolean				 CapFiscalReceiptType = false;
	protected boolean				 CapFixedOutput = false;
	protected boolean				 CapHasVatTable = false;
	protected boolean				 CapIndependentHeader = false;
	protected boolean				 CapItemList = false;
	protected boolean				 CapJrnEmptySensor = true;
	protected boolean				 CapJrnNearEndSensor = true;
	protected boolean				 CapJrnPresent = true;
	protected boolean				 CapMultiContractor = false;
	protected boolean				 CapNonFiscalMode = true;
	protected boolean				 CapOnlyVoidLastItem = false;
	protected boolean				 CapOrderAdjustmentFirst = false;
	protected boolean				 CapPackageAdjustment = false;
	protected boolean				 CapPercentAdjustment = false;
	protected boolean				 CapPositiveAdjustment = true;
	protected boolean				 CapPostPreLine = true;
	protected boolean				 CapPowerLossReport = false;
	protected boolean				 CapPredefinedPaymentLines = false;
	protected boolean				 CapReceiptNotPaid = true;
	protected boolean				 CapRecEmptySensor = true;
	protected boolean				 CapRecNearEndSensor = true;
	protected boolean				 CapRecPresent = true;
	protected boolean				 CapRemainingFiscalMemory = false;
	protected boolean				 CapReservedWord = true;
	protected boolean				 CapSetCurrency = false;
	protected boolean				 CapSetHeader = true;
	protected boolean				 CapSetPOSID = false;
	protected boolean				 CapSetStoreFiscalID = false;
	protected boolean				 CapSetTrailer = false;
	protected boolean				 CapSetVatTable = false;
	protected boolean				 CapSlpEmptySensor = false;
	protected boolean				 CapSlpFiscalDocument = false;
	protected boolean				 CapSlpFullSlip = false;
	protected boolean				 CapSlpNearEndSensor = false;
	protected boolean				 CapSlpPresent = false;
	protected boolean				 CapSlpValidation = false;
	protected boolean				 CapSubAmountAdjustment = true;
	protected boolean				 CapSubPercentAdjustment = false;
	protected boolean				 CapSubtotal = true;
	protected boolean				 CapTotalizerType = true;
	protected boolean				 CapTrainingMode = true;
	protected boolean				 CapValidateJournal = false;
	protected boolean				 CapXReport = true;
	protected String				 ChangeDue = "";
	protected boolean				 CheckTotal = false;
	protected int					 CountryCode = FPTR_CC_ITALY;
	protected int					 DateType = FPTR_DT_RTC;
	/**
	 * Maximum description characters for item, refund, adjustment and total lines; getData reports
	 * the same 22 through FPTR_DL_LEN_22.
	 */
	protected int					 DescriptionLength = 22;
	protected boolean				 DuplicateReceipt = false;
	protected int					 ErrorLevel = FPTR_EL_NONE;
	protected String 				 ErrorString = "";
	protected int					 FiscalReceiptStation = FPTR_RS_RECEIPT;
	protected boolean				 FlagWhenIdle = false;
	/**
	 * MessageLength is the pitch "1" limit for free text; longer text goes out at pitch "3" with
	 * at most MessageLength42 characters.
	 */
	protected int					 MessageLength = 32;
	protected int				 	 MessageLength42 = 42;
	protected int					 MessageType = FPTR_MT_FREE_TEXT;

	/**
	 * Upper bound for setHeaderLine's lineNumber, which must stay a single digit because only its
	 * first character is sent.
	 */
	protected int					 NumHeaderLines = 6;
	protected int					 NumTrailerLines = 0;
	protected int					 NumVatRates = 0;
	protected String				 PredefinedPaymentLines = "";
	/**
	 * Three decimal places match printRecItem's quantity in thousandths; QuantityLength caps its
	 * decimal string at five characters.
	 */
	protected int					 QuantityDecimalPlaces = 3;
	protected int					 QuantityLength = 5;
	protected String				 ReservedWord = "TOTALE";
	protected int					 SlipSelection = FPTR_SS_FULL_LENGTH;
	protected boolean				 CapStatisticsReporting = false;
	protected boolean				 CapUpdateStatistics = false;
	protected boolean				 CapCompareFirmwareVersion = false;
	protected boolean				 CapUpdateFirmware = false;
	protected boolean				 CapPositiveSubtotalAdjustment = false;

	protected String 			CheckHealthText = "";
	protected boolean 		Claimed = false;
	protected boolean 		Opened = false;
	protected boolean 		DeviceEnabled = false;
	/**
	 * Cached printer state, changed only by riempiVarStatoStep and read by getPrinterState and
	 * resetPrinter.
	 */
	protected int    			PrinterState = FPTR_PS_MONITOR;
	protected String 			DeviceServiceDescription = "";
	protected int    			DeviceServiceVersion = 1011000; //versione=1.11 build 000
	protected String 			PhysicalDeviceDescription = "";
	protected String 			PhysicalDeviceName = "";
	protected int    			State = JPOS_S_CLOSED;

	/**
	 * Status values cached from the device by the riempiVarStato methods; they stay false until
	 * the first query.
	 */
	protected boolean CoverOpen = false;
	protected boolean DayOpened = false;
	protected boolean JrnEmpty = false;
	protected boolean JrnNearEnd = false;
	protected String PostLine = "";
	protected String PreLine = "";
	protected boolean RecEmpty = false;
	protected boolean RecNearEnd = false;

	protected boolean TrainingModeActive = false;
	
	//Lunghezze delle descrizioni restituite da getData
	protected static final String FPTR_DL_LEN_0		 = "";
	/**
	 * getData returns description lengths as text, so these are Strings rather than ints.
	 */
	protected static final String FPTR_DL_LEN_9		 = "9";
	protected static final String FPTR_DL_LEN_12	 = "12";	
	protected static final String FPTR_DL_LEN_22	 = "22";
	protected static final String FPTR_DL_LEN_24	 = "24";
	
	protected static final String FPTR_CMD_STR_0 = "0";
	protected static final String FPTR_CMD_STR_BLANK = " ";
	protected static final int FPTR_CMD_LEN_0 = 0;
	protected static final int FPTR_CMD_LEN_04 = 4;
	protected static final int FPTR_CMD_LEN_06 = 6;
	protected static final int FPTR_CMD_LEN_08 = 8;
	protected static final int FPTR_CMD_LEN_09 = 9;
	protected static final int FPTR_CMD_LEN_22 = 22;
	
	/**
	 * Set by open and used only by directIO to fire DirectIOEvent.
	 */
	protected EventCallbacks eventCallbacks=null;
	
	
	/**
	 * NFTicket and FiscalTicket hold the service's view of open documents. The begin and end
	 * methods set them, and riempiVarStatoStep overwrites them from device status.
	 */
	protected boolean NFTicket = false; //non fiscale
	protected boolean FiscalTicket = false; //fiscale
	/**
	 * Set by printRecTotal and cleared by endFiscalReceipt; printRecMessage reads it to pick its
	 * command.
	 */
	protected boolean payFlag = false; //indica se è stato comunicato un pagamento
	/**
	 * Defaults to FPTR_TT_DAY, so the refund query in getTotalizer works without a prior
	 * setTotalizerType call.
	 */
	protected int TotalizerType = FPTR_TT_DAY;

	//Logger
	protected static Logger driverLog;
}
