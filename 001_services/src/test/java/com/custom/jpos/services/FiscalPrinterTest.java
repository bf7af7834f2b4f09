/*
 * Runs the JavaPOS FiscalPrinter service against the PrinterStandIn server that StandIn starts.
 * Each test checks both the printed text, read back through carta(), and the counters the service
 * returns through getData and getTotalizer. Most tests begin with pronta; the others open, claim
 * and enable by hand to test that order. Amounts are in cents, so 1500 prints as 15,00.
 */
package com.custom.jpos.services;

import static jpos.FiscalPrinterConst.*;
import static jpos.JposConst.*;
import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jpos.FiscalPrinter;
import jpos.JposException;

import org.junit.After;
import org.junit.Test;

public class FiscalPrinterTest extends StandIn {

	private final FiscalPrinter fp = new FiscalPrinter();

	/**
	 * Sensor names go to the server; statoDellaStampante uses them to raise cover, paper and
	 * journal states.
	 */
	private FiscalPrinter pronta(String... sensori) throws Exception {
		avvia(sensori);
		fp.open("EthernetFiscalPrinter");
		fp.claim(1000);
		fp.setDeviceEnabled(true);
		return fp;
	}

	/**
	 * The one-element array receives the answer, a zero-padded string such as nine digits for the
	 * daily total.
	 */
	private String dato(int item) throws JposException {
		String[] data = new String[1];
		fp.getData(item, new int[] { FPTR_DL_ITEM }, data);
		return data[0];
	}

	private void vendi(String descrizione, long prezzo) throws JposException {
		fp.beginFiscalReceipt(true);
		fp.printRecItem(descrizione, prezzo, 0, 1, 0, "");
		fp.printRecTotal(prezzo, prezzo, "CONTANTI");
		fp.endFiscalReceipt(false);
	}

	/**
	 * JUnit 4 runs this before StandIn's ferma, so the device closes while the server is still up.
	 */
	@After
	public void chiudi() throws JposException {
		if (fp.getState() != JPOS_S_CLOSED)
			fp.close();
	}

	@Test
	public void sessione() throws Exception {
		avvia();
		fp.open("EthernetFiscalPrinter");
		fp.claim(1000);
		fp.setDeviceEnabled(true);
		fp.checkHealth(JPOS_CH_INTERNAL);
		assertEquals("ACME FISCAL PRINTER OPERATIONAL", fp.getCheckHealthText());
		fp.setDeviceEnabled(false);
		fp.release();
		fp.close();
		assertEquals(JPOS_S_CLOSED, fp.getState());
	}

	/**
	 * No server is started here, so with the entry at port 1, open itself fails.
	 */
	@Test
	public void senzaStampanteOpenFallisce() throws Exception {
		punta("127.0.0.1:1");
		assertEquals(JPOS_E_FAILURE, errore(() -> fp.open("EthernetFiscalPrinter")));
	}

	@Test
	public void scontrino() throws Exception {
		pronta().beginFiscalReceipt(true);
		// Pre and post lines attach to the next item only: PRIMA RIGA prints before Ombrellone,
		// and RIGA DOPO after Lettino.
		fp.setPreLine("PRIMA RIGA");
		fp.printRecItem("Ombrellone", 1500, 0, 1, 0, "");
		fp.setPostLine("RIGA DOPO");
		// Price 0 with quantity 2000 and unit price 500: quantity is in thousandths, so the
		// printer prints 2 x 5,00 and a line of 10,00.
		fp.printRecItem("Lettino", 0, 2000, 1, 500, "");
		fp.printRecItemAdjustment(FPTR_AT_AMOUNT_DISCOUNT, "Promo", 200, 1);
		// 15,00 + 10,00 - 2,00 = 23,00 here; the 1,00 surcharge makes 24,00, and paying 30,00
		// leaves 6,00 change.
		fp.printRecSubtotal(0);
		fp.printRecSubtotalAdjustment(FPTR_AT_AMOUNT_SURCHARGE, "Servizio", 100);
		fp.printRecMessage("Grazie");
		fp.setPostLine("ARRIVEDERCI");
		fp.printRecTotal(2400, 3000, "CONTANTI");
		fp.endFiscalReceipt(false);
		assertTrue(carta(), carta().matches("(?s)\\s*STAMPANTE DI PROVA\nPRIMA RIGA\nOmbrellone +15,00\n2 x 5,00\nLettino +10,00\nRIGA DOPO\n"
				+ "SCONTO Promo +-2,00\nSUBTOTALE +23,00\nMAGG. SUBTOTALE Servizio +1,00\nGrazie\nTOTALE EURO +24,00\nCONTANTI +30,00\n"
				+ "RESTO +6,00\nARRIVEDERCI\n.*SCONTRINO N. 1\n.*taglio.*"));
		// The daily total counts the 2400 sold, not the 3000 paid.
		assertEquals("000002400", dato(FPTR_GD_DAILY_TOTAL));

		fp.beginFiscalReceipt(true);
		fp.printRecItem("Sdraio", 500, 0, 1, 0, "");
		fp.printRecNotPaid("CREDITO", 500);
		fp.endFiscalReceipt(false);
		// The unpaid 500 is also added to the daily total: 2400 + 500 = 2900.
		assertEquals("000000500", dato(FPTR_GD_NOT_PAID));
		assertEquals("000002900", dato(FPTR_GD_DAILY_TOTAL));

		fp.beginFiscalReceipt(true);
		fp.printRecItem("Lettino", 500, 0, 1, 0, "");
		fp.endFiscalReceipt(false); // ancora da pagare: resta aperto
		// Payment can still follow that end; the second end closes the receipt, making 2900 + 500
		// = 3400.
		fp.printRecTotal(500, 500, "CONTANTI");
		fp.endFiscalReceipt(false);
		assertEquals("000003400", dato(FPTR_GD_DAILY_TOTAL));
	}

	@Test
	public void correzioni() throws Exception {
		pronta().beginFiscalReceipt(true);
		fp.printRecItem("Pizza", 800, 0, 1, 0, "");
		fp.printRecItem("Birra", 400, 0, 1, 0, "");
		// Birra, Acqua and the refund are each cancelled, so only the 800 Pizza is paid.
		fp.printRecVoidItem("Birra", 400, 1, 0, 0, 1);
		fp.printRecItem("Acqua", 100, 0, 1, 0, "");
		fp.printRecItemVoid("Acqua", 100, 1000, 1, 0, "");
		fp.printRecRefund("Reso", 300, 1);
		fp.printRecRefundVoid("Reso", 300, 1);
		fp.printRecTotal(800, 800, "CONTANTI");
		fp.endFiscalReceipt(false);
		fp.beginFiscalReceipt(true);
		fp.printRecItem("Gelato", 250, 0, 1, 0, "");
		fp.printRecVoid("ANNULLO");
		fp.endFiscalReceipt(false);
		assertTrue(carta(), carta().contains("STORNO Birra") && carta().contains("ANNULLO SCONTRINO ANNULLO"));
		assertEquals("000000800", dato(FPTR_GD_DAILY_TOTAL));
		// 750 matches the voided Birra 400, Acqua 100 and the whole Gelato receipt of 250.
		assertEquals("000000750", dato(FPTR_GD_MID_VOID));
		// The refund counter keeps 300 after the refund void: nine digits here, thirteen from
		// getTotalizer below.
		assertEquals("000000300", dato(FPTR_GD_REFUND));
		String[] resi = new String[1];
		fp.getTotalizer(0, FPTR_GT_REFUND, resi);
		assertEquals("0000000000300", resi[0]);
	}

	@Test
	public void documentoNonFiscale() throws Exception {
		pronta().beginNonFiscal();
		fp.printNormal(FPTR_S_RECEIPT, "Riga corta");
		// A 40-character line prints whole, on one line.
		fp.printNormal(FPTR_S_RECEIPT, "Questa riga supera i trentadue caratteri");
		fp.endNonFiscal();
		assertTrue(carta(), carta().contains("NON FISCALE\nRiga corta\nQuesta riga supera i trentadue caratteri\n"));
	}

	@Test
	public void rapporti() throws Exception {
		pronta();
		vendi("Ombrellone", 1000);
		assertTrue(fp.getDayOpened());
		fp.printXReport();
		fp.printZReport();
		// The Z report gets number 0001 and closes the day.
		assertEquals("0001", dato(FPTR_GD_Z_REPORT));
		assertFalse(fp.getDayOpened());
		String oggi = new SimpleDateFormat("ddMMyyyyHHmm").format(new Date());
		fp.printReport(FPTR_RT_ORDINAL, "1", "0");
		fp.printReport(FPTR_RT_DATE, oggi, oggi);
		fp.printPeriodicTotalsReport(oggi, oggi);
		// Each report lists this Z line: the number, then the date reordered from ddMMyyyyHHmm
		// into two-digit year, month and day, then the day's 10,00.
		String zeta = "Z 0001 " + oggi.substring(6, 8) + oggi.substring(2, 4) + oggi.substring(0, 2) + " +10,00\n";
		assertTrue(carta(), carta().matches("(?s).*LETTURA GIORNALIERA X\n.*CHIUSURA GIORNALIERA Z 1\n.*"
				+ "PER NUMERO\n" + zeta + ".*PER DATA\n" + zeta + ".*PER DATA\n" + zeta));
	}

	@Test
	public void datiDellaStampante() throws Exception {
		pronta().beginFiscalReceipt(true);
		fp.printRecItem("Ombrellone", 1250, 0, 1, 0, "");
		// While the receipt is open, the current total has ten digits; the daily total after
		// closing has nine.
		assertEquals("0000001250", dato(FPTR_GD_CURRENT_TOTAL));
		fp.printRecTotal(1250, 1250, "CONTANTI");
		fp.endFiscalReceipt(false);
		assertEquals("000001250", dato(FPTR_GD_DAILY_TOTAL));
		assertEquals("0001", dato(FPTR_GD_RECEIPT_NUMBER));
		assertEquals("0001", dato(FPTR_GD_FISCAL_REC));
		assertEquals("0000001250", dato(FPTR_GD_GRAND_TOTAL));
		assertEquals("STANDIN01", dato(FPTR_GD_PRINTER_ID));
		assertEquals("PRINTER STAND-IN FW 1.0", dato(FPTR_GD_FIRMWARE).trim());
		assertEquals("22", dato(FPTR_GD_DESCRIPTION_LENGTH));
		fp.setDate("311220252359");
		String[] data = new String[1];
		fp.getDate(data);
		assertEquals("311220252359", data[0]);
	}

	@Test
	public void statoDellaStampante() throws Exception {
		// paper-out sets only the empty flag and journal-near-end only the near-end flag; the
		// printer stays in monitor state.
		pronta("cover-open", "paper-out", "journal-near-end");
		assertTrue(fp.getCoverOpen());
		assertTrue(fp.getRecEmpty());
		assertFalse(fp.getRecNearEnd());
		assertFalse(fp.getJrnEmpty());
		assertTrue(fp.getJrnNearEnd());
		assertFalse(fp.getDayOpened());
		assertFalse(fp.getTrainingModeActive());
		assertEquals(FPTR_PS_MONITOR, fp.getPrinterState());
	}

	@Test
	public void trainingEIntestazione() throws Exception {
		pronta().beginTraining();
		assertTrue(fp.getTrainingModeActive());
		vendi("Prova", 700);
		fp.endTraining();
		assertFalse(fp.getTrainingModeActive());
		// The training sale printed but left the daily total at zero.
		assertEquals("000000000", dato(FPTR_GD_DAILY_TOTAL));
		fp.setHeaderLine(2, "BAGNO MARIA", false);
		vendi("Ombrellone", 1000);
		assertTrue(carta(), carta().matches("(?s).*TRAINING.*STAMPANTE DI PROVA\n +BAGNO MARIA\nOmbrellone.*"));
	}

	/**
	 * resetPrinter closes a document left in each of four states and returns to monitor state.
	 * Depending on the state, it prints a receipt void, a payment for the void, or the end of the
	 * non-fiscal document.
	 */
	@Test
	public void resetPrinterChiudeCioCheTrovaAperto() throws Exception {
		pronta().beginFiscalReceipt(true);
		fp.printRecItem("Ombrellone", 1000, 0, 1, 0, "");
		assertEquals(FPTR_PS_FISCAL_RECEIPT, fp.getPrinterState());
		fp.resetPrinter();
		assertEquals(FPTR_PS_MONITOR, fp.getPrinterState());

		fp.beginFiscalReceipt(true);
		fp.printRecItem("Ombrellone", 1000, 0, 1, 0, "");
		// Paying 400 of 1000 leaves the receipt waiting for more payment.
		fp.printRecTotal(1000, 400, "CONTANTI");
		assertEquals(FPTR_PS_FISCAL_RECEIPT_TOTAL, fp.getPrinterState());
		fp.resetPrinter();
		assertEquals(FPTR_PS_MONITOR, fp.getPrinterState());

		fp.beginFiscalReceipt(true);
		fp.printRecItem("Ombrellone", 1000, 0, 1, 0, "");
		fp.printRecTotal(1000, 1000, "CONTANTI");
		assertEquals(FPTR_PS_FISCAL_RECEIPT_ENDING, fp.getPrinterState());
		fp.resetPrinter();
		assertEquals(FPTR_PS_MONITOR, fp.getPrinterState());

		fp.beginNonFiscal();
		assertEquals(FPTR_PS_NONFISCAL, fp.getPrinterState());
		fp.resetPrinter();
		assertEquals(FPTR_PS_MONITOR, fp.getPrinterState());
		assertTrue(carta(), carta().contains("ANNULLO SCONTRINO") && carta().contains("PAGAMENTO PER ANNULLO")
				&& carta().contains("FINE DOCUMENTO NON FISCALE"));
		assertEquals("000002000", dato(FPTR_GD_DAILY_TOTAL));
	}

	@Test
	public void directIO() throws Exception {
		List<Object> eventi = new ArrayList<>();
		fp.addDirectIOListener(e -> eventi.add(e.getObject()));
		StringBuffer buffer = new StringBuffer("1008");
		// The request goes in the StringBuffer; the answer overwrites it and also reaches the
		// listener added before open.
		pronta().directIO(0, new int[1], buffer);
		assertEquals("STANDIN01", buffer.toString());
		assertEquals(List.of("STANDIN01"), eventi);
	}

	@Test
	public void erroriDellaStampante() throws Exception {
		pronta().beginFiscalReceipt(true);
		fp.printRecItem("Ombrellone", 100, 0, 1, 0, "");
		try {
			// A 5,00 discount on a 1,00 item would make the total negative, so the printer refuses
			// it and the receipt stays open.
			fp.printRecItemAdjustment(FPTR_AT_AMOUNT_DISCOUNT, "Troppo", 500, 1);
			fail();
		} catch (JposException e) {
			assertEquals(JPOS_E_EXTENDED, e.getErrorCode());
			assertEquals(JPOS_EFPTR_NEGATIVE_TOTAL, e.getErrorCodeExtended());
		}
		// With nothing paid, ending leaves the receipt open and no taglio is printed.
		fp.endFiscalReceipt(false);
		assertEquals(FPTR_PS_FISCAL_RECEIPT, fp.getPrinterState());
		assertFalse(carta(), carta().contains("taglio"));
		fp.printRecTotal(100, 100, "CONTANTI");
		assertEquals(JPOS_E_ILLEGAL, errore(() -> fp.printRecItem("Dopo il pagamento", 100, 0, 1, 0, "")));
		fp.resetPrinter();
	}

	@Test
	public void regoleDelServizio() throws Exception {
		avvia();
		fp.open("EthernetFiscalPrinter");
		assertEquals(JPOS_E_NOTCLAIMED, errore(() -> fp.beginFiscalReceipt(true)));
		fp.claim(1000);
		assertEquals(JPOS_E_DISABLED, errore(() -> fp.beginFiscalReceipt(true)));
		fp.setDeviceEnabled(true);
		// The same code 207 comes back for an item with no receipt open and for beginNonFiscal
		// inside a receipt.
		assertEquals(207, errore(() -> fp.printRecItem("Senza scontrino", 100, 0, 1, 0, "")));
		assertEquals(JPOS_E_ILLEGAL, errore(() -> fp.printReport(99, "1", "1")));
		assertEquals(JPOS_E_ILLEGAL, errore(() -> fp.printReport(FPTR_RT_DATE, "0101", "0101")));
		fp.beginFiscalReceipt(true);
		assertEquals(207, errore(() -> fp.beginNonFiscal()));
		fp.endFiscalReceipt(false);
		fp.beginNonFiscal();
		// Non-fiscal text is refused on the journal station.
		assertEquals(JPOS_E_ILLEGAL, errore(() -> fp.printNormal(FPTR_S_JOURNAL, "Giornale")));
		fp.endNonFiscal();
	}
}
