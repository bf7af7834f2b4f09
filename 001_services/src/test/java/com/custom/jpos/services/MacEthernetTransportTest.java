/*
 * Sells one receipt with os.name set to Mac OS X.
 */
package com.custom.jpos.services;

import org.junit.Test;

public class MacEthernetTransportTest extends Transport {

	@Test
	public void macOSXProtComm() throws Exception {
		avvia();
		vendeUnoScontrino("Mac OS X");
	}
}
