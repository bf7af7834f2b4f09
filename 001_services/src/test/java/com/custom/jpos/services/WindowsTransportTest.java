package com.custom.jpos.services;

import org.junit.Test;

public class WindowsTransportTest extends Transport {

	@Test
	public void winPortComm() throws Exception {
		avvia();
		vendeUnoScontrino("Windows 10");
	}
}
