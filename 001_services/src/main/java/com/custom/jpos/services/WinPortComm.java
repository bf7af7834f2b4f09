/*
 * Connects a JavaPOS port to a native library through JNI. The constructor works out whether the
 * JVM is 32- or 64-bit, loads the matching native library, and reads the baud rate, port name and
 * device bus from the configuration entry. Open passes those stored settings to the native
 * openDevice, so it must run before write, read or SetCommTimeout. Reads join native byte chunks
 * into one string until the requested length is reached, and close releases the device through
 * closeDevice.
 */
package com.custom.jpos.services;

import jpos.config.JposEntry;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class WinPortComm extends PortComm {

	String strApp ="";
	String PortName="";
	String DeviceBus ="";
	
	int DeviceBaudRate =0;

	protected boolean debugService = false;
	protected int     iVerbosityLevel = 0;

	protected static Logger driverLog;

	public WinPortComm(JposEntry jposentry) {
		int iOsArch = 0;

		driverLog = Logger.getLogger(WinPortComm.class);

		// The bit width is checked in this order: sun.arch.data.model, then com.ibm.vm.bitmode,
		// then whether os.arch contains "64". If none of these is set, iOsArch stays 0.
		String strOsArch = System.getProperty("sun.arch.data.model");
			driverLog.info("sun.arch.data.model strOsArch-->" + strOsArch);
			
		if (strOsArch != null)
			iOsArch = Integer.parseInt(strOsArch);
		else {
			strOsArch = System.getProperty("com.ibm.vm.bitmode");
					driverLog.info("com.ibm.vm.bitmode strOsArch-->" + strOsArch);
					
			if (strOsArch != null)
				iOsArch = Integer.parseInt(strOsArch);
			else
			{
				strOsArch = System.getProperty("os.arch");
							driverLog.info("os.arch strOsArch-->" + strOsArch);
							
				if (strOsArch != null) {
					if (System.getProperty("os.arch").indexOf("64") != -1)
					    iOsArch = 64;
					else
				        iOsArch = 32;
				}
			}
		}
		
		String strDll = null;
		
		driverLog.info("sun.arch.data.model iOsArch-->" + iOsArch);
		
		// Only a width of 32 or 64 chooses a library name. Any other width leaves strDll null.
		if (iOsArch == 32) {
				strDll = "CeJFDll";
				driverLog.info("Load native code library CeJFDll 32bit");
				
		}
		else if (iOsArch == 64) {
			strDll = "CeJFDll64";
			driverLog.info("Load native code library CeJFDll64 64 bit");
		}
		else
			driverLog.error("iOsArch not found " + iOsArch);
		try {
			System.loadLibrary(strDll);
		} catch (UnsatisfiedLinkError e) {
			driverLog.fatal("Native code library CeJFDll failed to load." + ' ' + "UnsatisfiedLinkError");
		} catch (SecurityException e) {
			driverLog.fatal("Native code library CeJFDll failed to load." + ' ' + "SecurityException");
		}
		// baudRate is optional, and DeviceBaudRate stays 0 when it is missing. A non-numeric value
		// makes Integer.valueOf throw NumberFormatException out of the constructor.
		strApp = (String) jposentry.getPropertyValue("baudRate");
		if (strApp != null)
			DeviceBaudRate = Integer.valueOf(strApp).intValue();

		PortName  = (String) jposentry.getPropertyValue("portName");
		DeviceBus = (String) jposentry.getPropertyValue("deviceBus");

	}

	@Override
	public int write(String strToWrite)
	{
		long lResult = 0;

		driverLog.debug("write " + strToWrite);

		// The string is encoded with the platform default charset, and a timeout of 0 is passed to
		// the native write.
		lResult = writeData(strToWrite.getBytes(), 0L);

		return (int)lResult;
	}



	@Override
	public String read(long bytesToread)
	{
		String strApp;

		byte[] Response = readData(0L);

		if (Response != null) {
			strApp = new String(Response);

		   // With -1, whatever the first chunk held is returned. Otherwise chunks are added until
		   // the character count reaches bytesToread, so asking for 10 with chunks of 4 and 8
		   // returns 12 characters. A null chunk returns what has been collected so far.
		   if (bytesToread == -1) {
			   driverLog.debug("read bytes .. " + strApp.length());
			   return strApp;
		   }

			String strApp2 = "";

			long ltotalBytes = 0;
			ltotalBytes = strApp.length();

			while (ltotalBytes < bytesToread) {
				Response = readData(0L);
				if (Response == null) {
					return strApp;
				}
				strApp2 = new String(Response);

				strApp = strApp + strApp2;
				ltotalBytes = ltotalBytes + strApp2.length();
			}

			driverLog.debug("read bytes ... " + ltotalBytes);

			driverLog.debug("read result = " + strApp);
			return strApp;
		}
		// A null first chunk is logged as a timeout and gives an empty string.
		driverLog.error("read timeout");
		return "";
	}

	@Override
	public void close()
	{
		driverLog.debug("close");
		closeDevice();
	}

	@Override
	public int Open() {
		int iResult = -1;
		driverLog.debug("Open " + PortName);
		// Native debugging at verbosity 3 is turned on only when the logger's effective level is
		// exactly DEBUG. Once set, the flags stay on for later Open calls.
		if (driverLog.getEffectiveLevel()==Level.DEBUG) {
			debugService = true;
			iVerbosityLevel = 3;
		}

		iResult = (int) openDevice(DeviceBus, PortName, DeviceBaudRate, debugService, iVerbosityLevel);

		return iResult;
	}


	@Override
	public void SetCommTimeout(long writeTimeout, long readTimeout) {
		driverLog.info("writeTimeout " + writeTimeout + " readTimeout " + readTimeout);
		SetDeviceTimeout(writeTimeout, readTimeout);

	}


	native long openDevice(String deviceBus, String portName, int baudRate, boolean debugService, int verbosityLevel);
	native byte[] readData(long timeout);
	native long closeDevice();
	native long writeData(byte[] data, long timeout);
	native void SetDeviceBuffer(long inputBufferSize, long outputBufferSize);
	native void SetDeviceTimeout(long writeTimeout, long readTimeout);


}
