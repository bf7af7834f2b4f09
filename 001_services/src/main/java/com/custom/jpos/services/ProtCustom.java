package com.custom.jpos.services;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.TooManyListenersException;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;

import jpos.FiscalPrinterConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;

import org.apache.log4j.Logger;

public class ProtCustom implements JposConst, FiscalPrinterConst, SerialPortEventListener {
	
	public static int somma  = 0;
	static String msgOut;
	public static String newMsg;

	public boolean bMacOSSerialPort=false;

	public  static String ident="0";
	public PortComm PrinterComm = null;

	protected String strExtErr="";

	protected static final int FPTR_ERR_NONE        =  0;
	protected static final int FPTR_ERR_JPOS_OFFSET = 1000;
	
	protected boolean bOpened = false;

	static Enumeration portList; // elenco porte disponibili

	static CommPortIdentifier portId; // oggetto di identificazione della porta

	static SerialPort serialPort; // oggetto per la porta seriale utilizzata

	Thread readThread; // Thread di lettura messaggi

	static OutputStream outputStream; // variabile di spedizione dati

	static InputStream inputStream; // variabile di ricezione dati

	static String messaggi;

	static String strRicevuto;

	static String msgIn;

	public static String strCom;

	public static String strAck;

	static StringBuffer allMsg = new StringBuffer();

	static volatile boolean ricevutoEtx = false;

	static volatile boolean ricevutoAck = false;

	static boolean maschera = false;

	static boolean stato = true;

	static int msgLength;

	static int TIMER_WAIT_ETX = 10000000;

	static int TIMER_WAIT_ACK = 100000;


	long OldwriteTimeout = 0;
	long OldreadTimeout  = 0;

	protected static Logger driverLog;

	public int setComunicationPort(JposEntry jposentry) throws JposException {
		int iResult = -1;

		driverLog = Logger.getLogger(ProtCustom.class);

		String strOs = System.getProperty("os.name");
		strOs = strOs.toLowerCase();

		driverLog.debug("setComunicationPort = " + strOs);

		if (strOs.indexOf("window") != -1) {
			PrinterComm = new WinPortComm(jposentry);
		}
		else {
			if (strOs.indexOf("linux") != -1) {
				PrinterComm = new LinPortComm(jposentry);
			}
			else {
				if (strOs.indexOf("mac") != -1) {
					String DeviceBus = (String) jposentry.getPropertyValue("deviceBus");
					driverLog.debug("setComunicationPort = " + DeviceBus);

					if (DeviceBus.equalsIgnoreCase("Ethernet")) {
						PrinterComm = new MacOSXProtComm(jposentry); }
					else
						bMacOSSerialPort = true;
				}
				else
					return iResult;
			}
		}
		if (!bMacOSSerialPort) {

			iResult = PrinterComm.Open();
			SetCommTimeout(ProtCustomCommand.TIMEOUT_CMD_STANDARD, ProtCustomCommand.TIMEOUT_CMD_STANDARD);

			bOpened = true;
		}
		else {
			
			String strApp ="";
			String PortName="";
			String DeviceBus ="";
			int DeviceBaudRate =0;
		strApp = (String) jposentry.getPropertyValue("baudRate");
		if (strApp != null)
			DeviceBaudRate = Integer.valueOf(strApp).intValue();

		PortName  = (String) jposentry.getPropertyValue("portName");
		DeviceBus = (String) jposentry.getPropertyValue("deviceBus");


			if (!DeviceBus.equals("RS232")) {
				return -1;
		}
		setMACPortComm(PortName, DeviceBaudRate);
	}
	return iResult;
	}

	public void closeComunicationPort() {
		driverLog.debug("Close PrinterComm");
		PrinterComm.close();
		PrinterComm = null;
		bOpened = false;
		bMacOSSerialPort=false;
	}

	public void SetCommTimeout(long writeTimeout, long readTimeout) {
		if (bMacOSSerialPort) return;

		if ((writeTimeout != OldwriteTimeout) || (readTimeout != OldreadTimeout)) {

			OldwriteTimeout = writeTimeout;
			OldreadTimeout  = readTimeout;

			PrinterComm.SetCommTimeout(writeTimeout, readTimeout);

		}

	}


	public String scambioDati(String command, long bytesToread) throws JposException {

		if (command.indexOf("\u20ac")!=-1)
		{
			command = command.replace('\u20ac', '\177');
		}

		if (!bMacOSSerialPort) {


			int iResult = 0;

			messaggi = creaDaString(command);

			iResult = PrinterComm.write(messaggi);

			if (iResult < 0) throw new JposException(JPOS_E_OFFLINE, "write error");

			String strResponse = PrinterComm.read(bytesToread);

			handleCustomError(strResponse, command);
		   	
			return strResponse;
		}
		else {

			byte[] byteMsg;

			messaggi = creaDaString(command);
			msgIn = new String();
			allMsg = new StringBuffer();

			byteMsg = messaggi.getBytes();

			for (int n = 0; n < byteMsg.length; n++) {
				try {
					outputStream.write(byteMsg[n]);
				} catch (IOException e) {
					throw new JposException(JPOS_E_OFFLINE, "write error", e);
				}
			}

    		int x = 0;
    		while (!ricevutoAck){
    			try {
    				Thread.yield();
    				}
    			catch (Exception e) {};
    			if (x == TIMER_WAIT_ACK){
    				return "";
    			}
    			x++;
    		}
    		ricevutoAck = false;
    		x = 0;
    		while (!ricevutoEtx) {
    			try {
    				Thread.yield();
    				}
    			catch (Exception e) {};
    			if (x == TIMER_WAIT_ETX){
    				return "";
    			}
    			x++;
    		}

    		ricevutoEtx = false;
    		msgIn = cleanString(strRicevuto);

    		try {
    			outputStream.write(6); // ACK
    			}
    		catch (IOException e) {}
    		strAck = "Inviato ACK";
    		handleCustomError(msgIn, command);
    		return msgIn;
		}
	}



	public void setMACPortComm(String localport, int baudrate) throws JposException {

		portList = CommPortIdentifier.getPortIdentifiers();

		while (portList.hasMoreElements()) {

			portId = (CommPortIdentifier) portList.nextElement();

			if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				if (portId.getName().equals(localport)) {

					try{
						serialPort=(SerialPort)portId.open("SmicePrinterApp",2000);
						}
					catch(Exception e){
						// la porta gia' aperta da questo programma resta in uso
						driverLog.error("setMACPortComm open " + localport + " " + e);
						if (serialPort == null)
							throw new JposException(JPOS_E_NOHARDWARE, "Serial port " + localport + " not available", e);
					}

					try {
						outputStream = serialPort.getOutputStream();
						inputStream  = serialPort.getInputStream();
					} catch (IOException e) {
						throw new JposException(JPOS_E_NOHARDWARE, "Serial port " + localport + " not available", e);
					}

					/*SerialPort.DATABITS_8 for an 8 bit data frame;
					SerialPort.DATABITS_7 for an 7 bit data frame;
					SerialPort.DATABITS_6 for an 6 bit data frame;
					SerialPort.DATABITS_5 for an 5 bit data frame
					SerialPort.PARITY_NONE for no parity;
					SerialPort.PARITY_ODD for odd parity;
					SerialPort.PARITY_EVEN for even parity;
					SerialPort.PARITY_MARK for mark parity;
					SerialPort.PARITY_SPACE for space parity.
					serialPort.STOPBITS_1 for one stop bit;
					serialPort.STOPBITS_2 for two stop bits;
					serialPort.STOPBITS_1_5 for 1.5 stop bits.
					*/
					try {
						serialPort.setSerialPortParams(baudrate, SerialPort.DATABITS_7,
								SerialPort.STOPBITS_1,
								SerialPort.PARITY_ODD);
						serialPort.setRTS(stato);


					} catch (Exception e) {
						throw new JposException(JPOS_E_FAILURE, "Serial port " + localport + " settings refused", e);
					}


					try {
						serialPort.addEventListener(this);
					} catch (TooManyListenersException e) {
					}

					serialPort.notifyOnDataAvailable(true);

					readThread = new Thread();
					readThread.start();

				}
			}
		}
		if (serialPort == null)
			throw new JposException(JPOS_E_NOHARDWARE, "Serial port " + localport + " not found");
		statoRTS();
		aspetta(100);
	}


	public String creaDaString(String stringaScelta) {
		int numCnt = 0;
		DecimalFormat formatter = new DecimalFormat("00");
		try {
			messaggi = new String();
			msgOut = new String();

			String msg = stringaScelta;
	        somma = 0;
			numCnt = numCnt % 100;
			String cnt = formatter.format(numCnt);
			byte[] cntByte = cnt.getBytes();
			byte[] identByte = ident.getBytes();
			byte[] msgByte = msg.getBytes();

			for (int i = 0; i < cntByte.length; i++)
				somma = somma + cntByte[i];

			for (int i = 0; i < identByte.length; i++)
				somma = somma + identByte[i];

			for (int i = 0; i < msgByte.length; i++)
				somma = somma + msgByte[i];

			somma = somma % 100;

			String cks = formatter.format(somma);

			StringBuffer allMsg = new StringBuffer();

			allMsg.append ('\u0002'); // STX
			allMsg.append (cnt);
			allMsg.append (ident);
			allMsg.append (msg);
			allMsg.append (cks);
			allMsg.append ('\u0003'); // ETX
			allMsg.append ('\0');

			newMsg = allMsg.toString();
			messaggi = newMsg;
		}

		catch (Exception e) {
			System.exit(0);
		}

		return messaggi;
	}

	// implementazione interfaccia SerialPortEventListener
	// Usata l'interruzione di messaggio

	public void serialEvent(SerialPortEvent serialEvent) {

		switch (serialEvent.getEventType()) {
		case SerialPortEvent.BI:
		case SerialPortEvent.OE:
		case SerialPortEvent.FE:
		case SerialPortEvent.PE:
		case SerialPortEvent.CD:
		case SerialPortEvent.CTS:
		case SerialPortEvent.DSR:
		case SerialPortEvent.RI:
		case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
			break;

		case SerialPortEvent.DATA_AVAILABLE:

			int ECRdata;
			try {
				while (inputStream.available() > 0) {
						// legge Byte per Byte
					 	ECRdata = inputStream.read();
					switch (ECRdata) {
					case 6: // ACK
						ricevutoAck = true;
						break;

					case 2: // STX

						break;

					case 3: // ETX
						strRicevuto = allMsg.toString();
						ricevutoEtx = true;
						break;

					default:
						allMsg.append((char) ECRdata);
					}
				}

				strRicevuto = allMsg.toString();
			}

			catch (IOException e) {}
			break;
		}
	}
	public static String cleanString(String stringaScelta) {
		return stringaScelta.substring(3, stringaScelta.length() - 2);
	}
	public static void aspetta(int millisec) {
		try {
			Thread.sleep(millisec);
		} catch (InterruptedException e) { }
	}
	public static boolean statoRTS() {
		if (serialPort.isRTS()) {
			stato = true;
		} else {
			stato = false;
		}
		return stato;
	}

	private void handleCustomError(String error, String command) throws JposException {

		int errCode = 0;
		int ext = 0;

		if (error.length() == 1)
			return;
		if (error.length() == 0) {
			errCode = 0x14;
			System.out.println("errCode " + errCode);
			driverLog.error("handleCustomError() command-->"+command + " timeout error");
		} else {
			if (!error.substring(1, 2).equals("E") || !error.substring(2, 3).equals("R"))
			return;
			driverLog.error("handleCustomError() command-->"+command + " printer response : " + error);
			errCode = Integer.parseInt(error.substring(4, 6));
		}
	
		driverLog.error("handleCustomError() command-->"+command + " error code: " + errCode);

		// Fine Scontrino Bloccato ( errore 0x05 con comando 3011 ) ---------------------
		if(errCode == 0x05 && command.equals(ProtCustomCommand.FPTR_CMD_END_FISCAL_RECEIPT))
			return;
		//-----------------------------------------------------------------------------------

		ext = getExtCustomError(errCode);
		
		driverLog.error("handleCustomError() ext error code: " + ext);

		if (ext > FPTR_ERR_JPOS_OFFSET) {
			throw new JposException(ext - FPTR_ERR_JPOS_OFFSET, strExtErr);
		} else if ((ext > FPTR_ERR_NONE) && (ext < FPTR_ERR_JPOS_OFFSET)) {
			throw new JposException(JPOS_E_EXTENDED, ext, strExtErr);
		}		
	}

	// Values above 1000 are JPOS error codes offset by 1000, the others are extended codes
	private int getExtCustomError(int returnCode) {

		int newError;

		strExtErr = "" + returnCode;

		switch (returnCode) {

		case 0x02:	// 2:
			newError   = JPOS_EFPTR_TECHNICAL_ASSISTANCE;
			break;

		case 0x03:	//3:
		case 0x05:	//5:
		case 0x09:	//9:
		case 0x18:	//24:
		case 0x19:	//25:
		case 0x1E:	//30:
		case 0x1F:	//31:
		case 0x20:	//32:
		case 0x21:	//33:
		case 0x23:	//35:
		case 0x24:	//36:
		case 0x28:	//40:
		case 0x34:	//52:
		case 0x35:	//53:
		case 0x39:	//57:
			newError = FPTR_ERR_JPOS_OFFSET + JPOS_E_ILLEGAL;
			break;

		case 0x0F:	//15:
		case 0x12:	//18:
		case 0x13:	//19:
		case 0x06:	//06:
			newError = JPOS_EFPTR_TECHNICAL_ASSISTANCE;
			break;

		case 0x10:	//16:
			newError = JPOS_EFPTR_COVER_OPEN;
			break;

		case 0x11:	//17:
			newError = JPOS_EFPTR_MISSING_DEVICES;
			break;

		case 0x07:	//7:
			newError = JPOS_EFPTR_WORD_NOT_ALLOWED;

			break;

		case 0x08:	//8:
			newError = FPTR_ERR_JPOS_OFFSET + JPOS_E_BUSY;
			break;

		case 0x14:	//20:
			newError = FPTR_ERR_JPOS_OFFSET + JPOS_E_OFFLINE;
			break;

		case 0x32:	//50:
			newError = JPOS_EFPTR_FISCAL_MEMORY_DISCONNECTED;
			break;

		case 0x33:	//51:
			newError = JPOS_EFPTR_FISCAL_MEMORY_FULL;
			break;

		case 0x38:	//56:
			newError = JPOS_EFPTR_MISSING_DEVICES;
			break;

		case 0x37:	//55:
		case 0x36:	//54:
			newError = JPOS_EFPTR_WRONG_STATE;
			break;

		case 0x0A:	//10:
			newError = JPOS_EFPTR_RECEIPT_TOTAL_OVERFLOW;
			break;

		case 0x0E:	//14:
		case 0x16:	//22:
			newError = JPOS_EFPTR_BAD_DATE;
			break;

		case 0x0B:	//11:
			newError = JPOS_EFPTR_BAD_ITEM_AMOUNT;
			break;

		case 0x0C:	//12:
		case 0x0D:	//13:
			newError = JPOS_EFPTR_BAD_DATE;
			break;

		case 0x17:	//23:
			newError = JPOS_EFPTR_NEGATIVE_TOTAL;
			break;

		default :
			newError   = JPOS_EFPTR_TECHNICAL_ASSISTANCE;
			break;
		}
		return newError;
	}




}
