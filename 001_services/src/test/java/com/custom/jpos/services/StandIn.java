/*
 * Base for the service tests. Subclasses call avvia first, and one buffer per test instance
 * collects what the server prints, which carta reads back. errore turns an expected JposException
 * into its code, and ferma stops the server after each test.
 */
package com.custom.jpos.services;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import jpos.JposException;
import jpos.loader.JposServiceLoader;

import org.junit.After;

import stubs.PrinterStandIn;

// Avvia lo stand-in della stampante su una porta libera e vi punta le JposEntry di jpos.xml
public abstract class StandIn {

	private final ByteArrayOutputStream carta = new ByteArrayOutputStream();
	private PrinterStandIn stampante;

	protected void avvia(String... sensori) throws IOException {
		// Autoflush puts each printed line in the buffer at once, so carta sees it without
		// waiting.
		stampante = new PrinterStandIn(0, new PrintStream(carta, true, StandardCharsets.UTF_8), sensori);
		punta("127.0.0.1:" + stampante.getPort());
	}

	protected static void punta(String porta) {
		for (String nome : new String[] { "EthernetFiscalPrinter", "EthernetLineDisplay", "EthernetCashDrawer" })
			JposServiceLoader.getManager().getEntryRegistry().getJposEntry(nome).modifyPropertyValue("portName", porta);
	}

	// Il codice della JposException che l'azione solleva
	protected static int errore(Azione azione) {
		try {
			azione.esegui();
		} catch (JposException e) {
			return e.getErrorCode();
		}
		// Reached only when the action returns normally; fail always throws, so return 0 is never
		// taken.
		fail("nessuna JposException");
		return 0;
	}

	interface Azione {
		void esegui() throws JposException;
	}

	protected String carta() {
		return carta.toString(StandardCharsets.UTF_8);
	}

	@After
	public void ferma() throws IOException {
		if (stampante != null)
			stampante.close();
	}
}
