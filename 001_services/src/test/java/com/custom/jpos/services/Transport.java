/*
 * vendeUnoScontrino changes os.name before a fresh FiscalPrinter opens. It then sells one item
 * whose description carries a euro sign, checks that a discount too large is refused, and checks
 * the daily total and the printout.
 */
package com.custom.jpos.services;

import static jpos.FiscalPrinterConst.*;
import static jpos.JposConst.JPOS_E_EXTENDED;
import static org.junit.Assert.*;

import jpos.FiscalPrinter;

// Uno scontrino attraverso la porta che ProtCustom sceglie per os.name; le socket dello
// stand-in nascono prima, con il sistema vero
public abstract class Transport extends StandIn {

	protected void vendeUnoScontrino(String sistema) throws Exception {
		// Later tests in the same JVM see this value too.
		System.setProperty("os.name", sistema);
		FiscalPrinter fp = new FiscalPrinter();
		fp.open("EthernetFiscalPrinter");
		fp.claim(1000);
		fp.setDeviceEnabled(true);
		fp.beginFiscalReceipt(true);
		fp.printRecItem("Ombrellone \u20ac", 1500, 0, 1, 0, "");
		assertEquals(JPOS_E_EXTENDED, errore(() -> fp.printRecItemAdjustment(FPTR_AT_AMOUNT_DISCOUNT, "Troppo", 9900, 1)));
		fp.printRecTotal(1500, 1500, "CONTANTI");
		fp.endFiscalReceipt(false);
		String[] totale = new String[1];
		fp.getData(FPTR_GD_DAILY_TOTAL, null, totale);
		assertEquals("000001500", totale[0]);
		assertTrue(carta(), carta().matches("(?s).*\nOmbrellone \u20ac +15,00\n.*SCONTRINO N. 1\n.*taglio.*"));
		fp.close();
	}
}
