/*
 * Runs each exchange with the printer: internalIO opens the port from the registry entry of
 * deviceLogicalName when it is neither open nor a macOS serial port, sets both timeouts, then
 * returns what scambioDati replies; deleteInstance closes an open port.
 */
package com.custom.jpos.services;

import jpos.JposException;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceLoader;

public class DeviceService extends ProtCustom implements JposServiceInstance {

	/**
	 * Stays empty until set; internalIO looks up the JposEntry under this name.
	 */
	protected String deviceLogicalName = "";

	// Apre la porta della stampante al primo scambio, dalla JposEntry del nome logico
	public String internalIO(String command, long writeTimeout, long readTimeout, long bytesToRead) throws JposException {
		if (!bOpened && !bMacOSSerialPort)
			setComunicationPort(JposServiceLoader.getManager().getEntryRegistry().getJposEntry(deviceLogicalName));
		SetCommTimeout(writeTimeout, readTimeout);
		return scambioDati(command, bytesToRead);
	}

	public void ClosePrinterPort() {
		if (bOpened)
			closeComunicationPort();
	}

	public void deleteInstance() throws JposException {
		ClosePrinterPort();
	}
}
