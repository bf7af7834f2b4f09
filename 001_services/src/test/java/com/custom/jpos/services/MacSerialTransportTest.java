/*
 * Sends one receipt over a serial line: socat creates a pseudo-terminal linked to the server's TCP
 * port, and the fiscal printer entry is switched to RS232 on that device.
 */
package com.custom.jpos.services;

import static jpos.JposConst.JPOS_E_FAILURE;
import static org.junit.Assert.assertEquals;

import java.io.File;

import jpos.FiscalPrinter;
import jpos.config.JposEntry;
import jpos.loader.JposServiceLoader;

import org.junit.Test;

// La linea seriale del Mac: javax.comm su una pty che socat collega alla porta TCP dello stand-in
public class MacSerialTransportTest extends Transport {

	@Test
	public void serialeJavaxComm() throws Exception {
		avvia();
		String porta = "/dev/ttyCUSTOM0";
		JposEntry entry = JposServiceLoader.getManager().getEntryRegistry().getJposEntry("EthernetFiscalPrinter");
		Process socat = new ProcessBuilder("socat", "PTY,link=" + porta + ",raw,echo=0",
				"TCP:" + entry.getPropertyValue("portName") + ",nodelay").inheritIO().start();
		try {
			// Waits up to 100 times 50 ms for socat to create the link before the entry points at
			// it.
			for (int i = 0; i < 100 && !new File(porta).exists(); i++)
				Thread.sleep(50);
			entry.modifyPropertyValue("deviceBus", "RS232");
			entry.modifyPropertyValue("portName", porta);
			entry.addProperty("baudRate", "9600");
			vendeUnoScontrino("Mac OS X");
			socat.destroy();
			socat.waitFor();
			// With socat stopped, a fresh open fails.
			assertEquals(JPOS_E_FAILURE, errore(() -> new FiscalPrinter().open("EthernetFiscalPrinter")));
		} finally {
			socat.destroy();
		}
	}
}
