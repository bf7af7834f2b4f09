/*
 * Talks to the device on macOS through the native library CeJFDylib, taking the bus, port name and
 * baud rate from the JavaPOS configuration entry. Open passes those settings with a debug flag to
 * the native openDevice. write, read, close and SetCommTimeout forward to the other native
 * methods.
 */
package com.custom.jpos.services;

import jpos.config.JposEntry;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class MacOSXProtComm extends PortComm
{
	
	String strApp="";
	String PortName="";	
	String DeviceBus="";	
	int iVerbosityLevel=0;		
	int DeviceBaudRate=0;
	String strDebugService="";
	boolean debugService=false;
	protected static Logger driverLog;
	
	/**
	 * Loads the native library first; a load failure is only logged as fatal, so construction
	 * still completes. A missing baudRate leaves the rate at 0, and a non-numeric one throws
	 * NumberFormatException.
	 */
	public  MacOSXProtComm(JposEntry jposentry)
	{
		driverLog=Logger.getLogger(MacOSXProtComm.class);

		driverLog.info("Load native code library CeJFDylib");
		try
		{
			System.loadLibrary("CeJFDylib");	
		}
		catch (UnsatisfiedLinkError e) // Fatal Error if the native code library CeJFDylib is not loaded.
		{
			driverLog.fatal("Native code library CeJFDylib failed to load." + e);
		}

		strApp=(String)jposentry.getPropertyValue("baudRate");
		if (strApp!=null)
			DeviceBaudRate=Integer.valueOf(strApp);	

		PortName=(String)jposentry.getPropertyValue("portName");
		DeviceBus=(String)jposentry.getPropertyValue("deviceBus");

	}
	
	public int write(String strToWrite)
	{
		driverLog.info("write " + strToWrite);
		
		// Encodes with the platform default charset and returns the native result cast to int.
		return (int) writeData(strToWrite.getBytes());
	}
	
	/**
	 * With -1, returns whatever the first native read gives. Otherwise it keeps reading until the
	 * collected count reaches bytesToread or a read returns null, then returns what it has; asking
	 * for 10 after chunks of 4 and 4 followed by null yields 8 characters. A null first read
	 * returns an empty string.
	 */
	public String read(long bytesToread)
	{
		byte[] Response;
		String strApp;
		String strApp2;
		long ltotalBytes=0;
	
		Response=readData();
		if (Response!=null)
		{
			strApp=new String(Response);		
		
		if (bytesToread==-1)
		{
			driverLog.debug("read bytes .. " + strApp.length());
			return strApp;
		}
		
		// Counts characters of the text as decoded with the default charset, not raw bytes.
		ltotalBytes=strApp.length();

		while (ltotalBytes<bytesToread)
		{
			Response=readData();
			if (Response==null)
			{
				return strApp;
			}
			strApp2=new String(Response);
			strApp=strApp + strApp2;
			ltotalBytes=ltotalBytes + strApp2.length();
		}
		    driverLog.debug("read bytes ... " + ltotalBytes);
			driverLog.debug("read result = " + strApp);
		
		return strApp;
		
		}
		else // timeout
		{		
			driverLog.error("read timeout");
			return "";
		}
	}
	
	public void close()
	{
		driverLog.debug("close");
	   closeDevice();	
	}
	
	/**
	 * Turns on native debugging with verbosity 3 only when this logger's effective level is
	 * exactly DEBUG. Once set, the fields stay on for later calls; otherwise false and 0 are
	 * passed.
	 */
	public int Open()
	{
		int iResult=-1;
	    driverLog.debug("Open " + PortName);		
	    
	    if (driverLog.getEffectiveLevel()==Level.DEBUG)
	    {
	    	debugService=true;
	    	iVerbosityLevel=3;
	    }
	    
	    iResult=(int) openDevice(DeviceBus, PortName, DeviceBaudRate, debugService, iVerbosityLevel);
	    
		return iResult;
	}
	
	public void SetCommTimeout(long writeTimeout, long readTimeout)
	{
		driverLog.info("writeTimeout " + writeTimeout + " readTimeout " + readTimeout);

		SetDeviceTimeout(writeTimeout, readTimeout);
	}
	
	native long openDevice(String deviceBus, String portName, int deviceBaudRate, boolean debugService, int iVerbosityLevel);
    native byte[] readData();
    native long closeDevice();
    native long writeData(byte[] data);
    native void SetDeviceBuffer(long inputBufferSize, long outputBufferSize);
    native void SetDeviceTimeout(long writeTimeout, long readTimeout);
	

}
