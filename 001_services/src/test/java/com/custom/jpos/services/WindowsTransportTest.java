/*
 * Sells one receipt with os.name set to Windows 10, then checks that open fails once the entry
 * points at port 1.
 */
package com.custom.jpos.services;

import static jpos.JposConst.JPOS_E_FAILURE;
import static org.junit.Assert.assertEquals;

import jpos.FiscalPrinter;

import org.junit.Test;

public class WindowsTransportTest extends Transport {

	@Test
	public void winPortComm() throws Exception {
		avvia();
		vendeUnoScontrino("Windows 10");
		punta("127.0.0.1:1");
		assertEquals(JPOS_E_FAILURE, errore(() -> new FiscalPrinter().open("EthernetFiscalPrinter")));
	}
}
