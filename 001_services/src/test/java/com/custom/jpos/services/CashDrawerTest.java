package com.custom.jpos.services;

import static jpos.JposConst.*;
import static org.junit.Assert.*;

import jpos.CashDrawer;
import jpos.JposException;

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
		cassetto.close();
	}

	@Test
	public void senzaStampanteOpenFallisce() throws Exception {
		punta("127.0.0.1:1");
		try {
			cassetto.open("EthernetCashDrawer");
			fail();
		} catch (JposException e) {
			assertEquals(JPOS_E_FAILURE, e.getErrorCode());
		}
	}

	@Test
	public void regole() throws Exception {
		avvia();
		cassetto.open("EthernetCashDrawer");
		cassetto.claim(1000);
		try {
			cassetto.claim(1000);
			fail();
		} catch (JposException e) {
			assertEquals(JPOS_E_ILLEGAL, e.getErrorCode());
		}
		try {
			cassetto.openDrawer();
			fail();
		} catch (JposException e) {
			assertEquals(JPOS_E_DISABLED, e.getErrorCode());
		}
		assertFalse(carta().contains("cassetto aperto"));
		cassetto.close();
	}
}
