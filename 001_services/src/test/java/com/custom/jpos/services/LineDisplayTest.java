/*
 * Tests the JavaPOS LineDisplay service against the PrinterStandIn server, which prints the
 * display's two 20-character rows after each change. righe reads them back from the last two
 * printed lines to check text, cursor, overflow and the claim and enable rules.
 */
package com.custom.jpos.services;

import static jpos.JposConst.*;
import static org.junit.Assert.*;

import jpos.LineDisplay;

import org.junit.Test;

public class LineDisplayTest extends StandIn {

	private final LineDisplay display = new LineDisplay();

	// Le due righe che lo stand-in mostra per ultime
	private String righe() {
		String[] linee = carta().split("\n");
		// Only columns 10 to 29 of each line are kept, the 20 characters of a row, joined by a
		// slash.
		return linee[linee.length - 2].substring(10, 30) + "/" + linee[linee.length - 1].substring(10, 30);
	}

	private void pronto() throws Exception {
		avvia();
		display.open("EthernetLineDisplay");
		display.claim(1000);
		display.setDeviceEnabled(true);
	}

	@Test
	public void scriveNelleDueRighe() throws Exception {
		avvia();
		display.open("EthernetLineDisplay");
		// Opening alone already shows two blank rows.
		assertEquals(" ".repeat(20) + "/" + " ".repeat(20), righe());
		display.claim(1000);
		display.setDeviceEnabled(true);
		display.displayText("Benvenuti", 0);
		assertEquals("Benvenuti           /                    ", righe());
		assertEquals(0, display.getCursorRow());
		// The cursor stays just past the text: Benvenuti has 9 characters, so row 0, column 9.
		assertEquals(9, display.getCursorColumn());
		display.displayTextAt(1, 0, "Totale 12,50", 0);
		assertEquals("Benvenuti           /Totale 12,50        ", righe());
		assertEquals(1, display.getCursorRow());
		assertEquals(12, display.getCursorColumn());
		display.clearText();
		assertEquals(" ".repeat(20) + "/" + " ".repeat(20), righe());
		display.checkHealth(JPOS_CH_INTERNAL);
		assertEquals("KUBE PRINTER DISPLAY OPERATIONAL", display.getCheckHealthText());
		display.close();
	}

	@Test
	public void testoOltreIlDisplay() throws Exception {
		pronto();
		display.displayText("0123456789ABCDEFGHIJ0123456789abcdefghijTAGLIATO", 0);
		// Text wraps from the first row onto the second, and anything past 40 characters is
		// dropped.
		assertEquals("0123456789ABCDEFGHIJ/0123456789abcdefghij", righe());
		display.displayTextAt(1, 15, "ABCDEFGHIJ", 0);
		// Ten characters from column 15 leave only FGHIJ, at the start of row 0, with both rows
		// otherwise blank.
		assertEquals("FGHIJ               /                    ", righe());
		display.close();
	}

	@Test
	public void regole() throws Exception {
		avvia();
		display.open("EthernetLineDisplay");
		assertEquals(JPOS_E_NOTCLAIMED, errore(() -> display.displayText("Prima del claim", 0)));
		display.claim(1000);
		assertEquals(JPOS_E_ILLEGAL, errore(() -> display.claim(1000)));
		assertEquals(JPOS_E_DISABLED, errore(() -> display.displayText("Prima di enable", 0)));
		// Row 2 is out of range for two rows.
		assertEquals(JPOS_E_ILLEGAL, errore(() -> display.setCursorRow(2)));
		display.close();
	}
}
