/*
 * Wraps a native serial or bus port on Linux: the constructor picks a 32 or 64 bit native library
 * from the JVM bitness, loads it, and reads the baud rate, port name and device bus from the
 * JposEntry. Open passes those settings to the native openDevice, and write and read then move
 * data through writeData and readData until close calls closeDevice. read joins successive native
 * reads until enough characters have arrived or a read returns null. When the logger level is
 * exactly DEBUG, the native layer is opened with debug on and verbosity 3.
 */
package com.custom.jpos.services;

import jpos.config.JposEntry;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LinPortComm extends PortComm{

	// Params read from the JposEntry
	String strApp = "";
	String PortName = "";
	String DeviceBus = "";
	int iVerbosityLevel = 0;
	/**
	 * Stays 0 when the entry has no baudRate property.
	 */
	int DeviceBaudRate = 0;
	
	String strDebugService = "";
	boolean debugService = false;
	// Log related Objects
	protected static Logger driverLog;
	/**
	 *  LINUX.
	 */

	 native long openDevice(String deviceBus, String portName, int baudRate, boolean debug, int verbosityLevel);    	
     /**
      * A null result is treated by read as a timeout.
      */
     native byte[] readData(); 
	 native long closeDevice();
	 native long writeData(byte[] data);
	 native void SetDeviceBuffer(long writeBuffer, long readBuffer);
	 native void SetDeviceTimeout(long writeTimeout, long readTimeout);

	  public LinPortComm(JposEntry jposEntry)
	  {
		driverLog = Logger.getLogger(LinPortComm.class);
		driverLog.info("Load native code library CeJFSo");
		int iOsArch = 0;
		String strOsArch = System.getProperty ("sun.arch.data.model");
		driverLog.info("sun.arch.data.model strOsArch-->" + strOsArch);

		// Determine the JVM bitness to pick the matching native library
		if (strOsArch != null)
		{
			// Integer.parseInt throws NumberFormatException if the property is not numeric.
			iOsArch = Integer.parseInt(strOsArch);
		}
		else
		{
			strOsArch = System.getProperty("com.ibm.vm.bitmode");
			driverLog.info("com.ibm.vm.bitmode strOsArch-->" + strOsArch);
			if (strOsArch != null)
			{
				iOsArch = Integer.parseInt(strOsArch);
			}
			else
			{
				strOsArch = System.getProperty("os.arch");
				driverLog.info("os.arch strOsArch-->" + strOsArch);
				if (strOsArch != null)
				{
					// Any os.arch value containing "64" counts as 64 bit; all other values count
					// as 32 bit.
					if (System.getProperty("os.arch").indexOf("64") != -1)
						iOsArch = 64;
					else
						iOsArch = 32;
				}
			}
		}
		String strDll = null;
		driverLog.info("sun.arch.data.model iOsArch-->" + iOsArch);
	if (iOsArch == 32)
		{
			strDll = "CeJFSo";
			driverLog.info("Load native code library CeJFDll 32bit");
		}
		else
			if (iOsArch == 64)
			{
				strDll = "CeJFSo64";
				driverLog.info("Load native code library CeJFDll64 64 bit");
			}
			else
			{
				driverLog.error("iOsArch not found " + iOsArch);
			}
		try
	    {
			// A load failure is logged but not rethrown, so the object is still built; native
			// calls then fail with UnsatisfiedLinkError.
			System.loadLibrary(strDll);
	    }
		catch (UnsatisfiedLinkError e) 
		{
			driverLog.fatal("Native code library CeJFSo failed to load." + e);
		}

	    // Obtain Properties set through XML
		// Read the properties from jpos.xml
		strApp = (String)jposEntry.getPropertyValue("baudRate");

		
	    if(strApp != null){
	    	// Integer.valueOf throws NumberFormatException for a non-numeric baudRate.
	    	DeviceBaudRate = Integer.valueOf(strApp);
        	}			

	    PortName	= (String) jposEntry.getPropertyValue("portName");
	    DeviceBus 	= (String)jposEntry.getPropertyValue("deviceBus");
	  }

	  public int write(String strToWrite) {
	
		driverLog.info("write " + strToWrite);
		// getBytes uses the platform default charset, and the native result is cast to int.
		return (int)writeData(strToWrite.getBytes());
	  }  
	  	  	
	  public String read(long bytesToread) {
		  byte []response;
		  long cantidadBytesLeidos=0;
		  String strRet;
		  response = readData();
			if (response == null)
	        {
				driverLog.error("read timeout");
				return("");
	        }
			else
			{
				strRet = new String(response);
			}

			// With -1 a single native read is returned as it is, however long.
			if ( bytesToread == -1)
			{
				driverLog.debug("read bytes .. " + strRet.length());
				return (strRet);
			}
			
			// hago un bucle esperando la cantidad de bytes solicitadas
		    cantidadBytesLeidos = strRet.length();
			// Counts decoded characters, not raw bytes. For example, with bytesToread 10 and
			// chunks of 4 and 6 characters, the loop stops at 10. A null chunk returns whatever
			// has built up so far.
			while ( cantidadBytesLeidos < bytesToread)
			{
				response = readData();
				if (response == null)
		        {
					return(strRet);
		        }
				String strRet2 = new String(response);
				strRet = strRet + strRet2;
				cantidadBytesLeidos += strRet2.length();
				}

			driverLog.debug("read bytes ... " + cantidadBytesLeidos);
			driverLog.debug("read result = " + strRet);
			return(strRet);
	  }

	  public void close()
	  {
	    driverLog.debug("close");
		closeDevice();
	  }
	  public int Open() {
		  int iResult = -1;
		  driverLog.debug("Open " + PortName);
		  
		  // Only an exact DEBUG level turns this on; the flag is never reset to false, so a later
		  // Open keeps debug on.
		  if (driverLog.getEffectiveLevel() == Level.DEBUG)
		  {
				debugService = true;
			  iVerbosityLevel = 3;
		  }
			
		  iResult = (int)openDevice(DeviceBus, PortName, DeviceBaudRate, debugService, iVerbosityLevel);
		  return(iResult);
	    
	  }	  

	  public void SetCommTimeout(long writeTimeout, long readTimeout)
	  {
			  driverLog.info("writeTimeout " + writeTimeout + " readTimeout " + readTimeout);
		    SetDeviceTimeout(writeTimeout, readTimeout);
	  }

}
