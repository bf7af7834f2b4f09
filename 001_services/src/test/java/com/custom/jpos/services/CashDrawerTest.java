/*
 * Drives a JavaPOS CashDrawer through the EthernetCashDrawer entry against the PrinterStandIn
 * server. It checks that an opened drawer shows in the printed output and that stopping the server
 * turns the next openDrawer into JPOS_E_OFFLINE. It also checks that a second claim, or an
 * openDrawer before enabling, is refused.
 */
package com.custom.jpos.services;

import static jpos.JposConst.*;
import static org.junit.Assert.*;

import jpos.CashDrawer;

import org.junit.Test;

public class CashDrawerTest extends StandIn {

	private final CashDrawer cassetto = new CashDrawer();

	@Test
	public void apreIlCassetto() throws Exception {
		avvia();
		cassetto.open("EthernetCashDrawer");
		cassetto.claim(1000);
		cassetto.setDeviceEnabled(true);
		cassetto.openDrawer();
		assertTrue(carta(), carta().contains("[cassetto aperto, 1a volta]"));
		ferma();
		assertEquals(JPOS_E_OFFLINE, errore(() -> cassetto.openDrawer()));
		cassetto.close();
	}

	@Test
	public void senzaStampanteOpenFallisce() throws Exception {
		punta("127.0.0.1:1");
		assertEquals(JPOS_E_FAILURE, errore(() -> cassetto.open("EthernetCashDrawer")));
	}

	@Test
	public void regole() throws Exception {
		avvia();
		cassetto.open("EthernetCashDrawer");
		cassetto.claim(1000);
		assertEquals(JPOS_E_ILLEGAL, errore(() -> cassetto.claim(1000)));
		assertEquals(JPOS_E_DISABLED, errore(() -> cassetto.openDrawer()));
		assertFalse(carta().contains("cassetto aperto"));
		cassetto.close();
	}
}
