/*
 * STAND-IN for the Custom fiscal printer (a device): not the maker's firmware. Written from
 * shared/PRINTER.md, that is from the frames 001_services sends and the replies it parses.
 * Listens on a TCP port, answers every command from its own state, and prints on its output
 * what the paper would show (and the customer display's two lines, and each drawer opening).
 *
 * java -cp stubs/target/classes stubs.PrinterStandIn PORT [cover-open] [paper-out]
 *      [paper-near-end] [journal-out] [journal-near-end]
 */
package stubs;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Serves a fiscal-printer protocol on a loopback TCP port, one daemon thread per connection: bytes
 * between STX and ETX form a frame, ACK goes out at ETX, and then the reply frame, unless the
 * frame's last two digits differ from the byte sum modulo 100 of the rest. Under the instance
 * lock, esegui reads the command's fields in order through the shared comando and pos cursor, and
 * any RuntimeException becomes 0ERR03. A receipt moves from sale to partly paid to paid; chiudi
 * adds its counters to the day totals, which a Z report stores in chiusure and clears.
 */
public class PrinterStandIn implements Closeable {

	private static final int STX = 2, ETX = 3, ACK = 6;

	private final ServerSocket server;
	private final PrintStream carta;
	private final List<String> sensori;
	private final List<Socket> connessioni = new ArrayList<>();

	// scontrino in corso
	private boolean scontrino, nonFiscale, training;
	private int passo; // 0 nessuno, 1 vendita, 2 pagato in parte, 3 pagato
	private long totale, pagato, resiScontrino, annullatiScontrino, nonPagatiScontrino;
	// giornata e memoria fiscale
	private int numeroScontrino, numeroZ;
	private long giornaliero, resi, annullati, nonPagati, granTotale;
	private boolean giornoChiuso = true;
	private long scartoOrologio;
	private final List<String[]> chiusure = new ArrayList<>(); // numero Z, yyMMdd, totale
	private final String[] intestazione = { "STAMPANTE DI PROVA", "", "", "", "", "" };
	private int apertureCassetto;

	// comando in esame
	private String comando;
	private int pos;

	public PrinterStandIn(int port, PrintStream carta, String... sensori) throws IOException {
		this.server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		this.carta = carta;
		this.sensori = Arrays.asList(sensori);
		Thread t = new Thread(this::accetta, "printer stand-in");
		t.setDaemon(true);
		t.start();
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		PrinterStandIn stampante = new PrinterStandIn(Integer.parseInt(args[0]), System.out,
				Arrays.copyOfRange(args, 1, args.length));
		System.out.println("printer stand-in on 127.0.0.1:" + stampante.getPort());
		Thread.currentThread().join();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	// Spegne la stampante: niente nuove connessioni e chiude quelle aperte
	@Override
	public void close() throws IOException {
		server.close();
		synchronized (connessioni) {
			for (Socket s : connessioni)
				s.close();
		}
	}

	private void accetta() {
		try {
			while (true) {
				Socket s = server.accept();
				synchronized (connessioni) {
					connessioni.add(s);
				}
				Thread t = new Thread(() -> servi(s), "printer stand-in connection");
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException e) {
			// server chiuso
		}
	}

	// Legge i frame STX ... ETX; ACK e NUL fra un frame e l'altro si ignorano
	private void servi(Socket s) {
		try (s; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
			s.setTcpNoDelay(true);
			StringBuilder frame = null;
			int c;
			while ((c = in.read()) != -1) {
				if (frame == null) {
					if (c == STX)
						frame = new StringBuilder();
				} else if (c != ETX) {
					frame.append((char) c);
				} else {
					// la stampante dà l'ACK appena ha il frame, la risposta viene dopo
					out.write(ACK);
					out.flush();
					byte[] risposta = rispondi(frame.toString());
					frame = null;
					if (risposta != null) {
						out.write(risposta);
						out.flush();
					}
				}
			}
		} catch (IOException e) {
			// connessione chiusa dal servizio
		}
	}

	private byte[] rispondi(String frame) {
		if (frame.length() < 5 || somma(frame.substring(0, frame.length() - 2)) != Integer.parseInt(frame.substring(frame.length() - 2))) {
			System.err.println("printer stand-in: checksum errato, frame ignorato: " + frame);
			return null;
		}
		String testa = frame.substring(0, 3);
		String dati;
		synchronized (this) {
			comando = frame.substring(3, frame.length() - 2);
			pos = 0;
			try {
				dati = esegui();
			} catch (RuntimeException e) {
				dati = "0ERR03";
			}
		}
		String corpo = testa + dati;
		return ((char) STX + corpo + String.format("%02d", somma(corpo)) + (char) ETX).getBytes(StandardCharsets.ISO_8859_1);
	}

	private static int somma(String s) {
		int somma = 0;
		for (byte b : s.getBytes(StandardCharsets.ISO_8859_1))
			somma += b & 0xff;
		return somma % 100;
	}

	private String esegui() {
		boolean stampa = "2345".indexOf(comando.charAt(0)) >= 0 && !comando.startsWith("2001") && !comando.startsWith("3016");
		if (stampa && sensori.contains("cover-open"))
			return "0ERR16";
		String codice = comando.length() >= 5 ? leggi(5) : "";
		switch (codice) {
		case "30160":
		case "30161":
			return "0";
		case "31011":
			return vendita();
		case "31012":
		case "31013":
			leggi(2);
			return rettifica(codice.endsWith("2") ? "MAGGIORAZIONE " : "SCONTO ", codice.endsWith("2") ? 1 : -1, null);
		case "31019":
			leggi(2);
			return rettifica("RESO ", -1, "resi");
		case "30012":
			return rettifica("MAGG. SUBTOTALE ", 1, null);
		case "30013":
			return rettifica("SCONTO SUBTOTALE ", -1, null);
		case "30014":
			return rettifica("STORNO ", -1, "annullati");
		case "31018":
			leggi(2);
		case "30018":
			return annulla();
		case "40011":
			if (scontrino || nonFiscale)
				return "0ERR05";
			nonFiscale = true;
			carta.println(centra("DOCUMENTO NON FISCALE"));
			return "0";
		case "70081":
			apertureCassetto++;
			carta.println("[cassetto aperto, " + apertureCassetto + "a volta]");
			return "0";
		}
		pos = 0;
		codice = leggi(4);
		switch (codice) {
		case "1001":
			return "0" + new SimpleDateFormat("ddMMyyHHmm").format(adesso());
		case "1003":
			return "0" + cifre(0, 36) + cifre(scontrino ? totale : 0, 10) + cifre(scontrino ? Math.max(0, totale - pagato) : 0, 10) + cifre(0, 3);
		case "1004":
			return "0" + cifre(numeroScontrino, 4) + cifre(giornaliero, 9) + cifre(0, 39) + cifre(annullati, 9) + cifre(resi, 9) + cifre(nonPagati, 9) + cifre(0, 9);
		case "1008":
			return "0STANDIN01";
		case "1010":
			return "0" + cifre(0, 7) + (giornoChiuso ? "1" : "0") + "00" + (training ? "1" : "0");
		case "1011":
			return "0" + (scontrino ? "1" : "0") + (nonFiscale ? "1" : "0");
		case "1012":
			return "0" + (scontrino ? passo : 0);
		case "1013":
			return "0" + String.format("%-32s", "PRINTER STAND-IN FW 1.0");
		case "1018":
			return "0" + cifre(resi, 13);
		case "1104":
			return "0" + cifre(numeroZ, 4) + cifre(0, 4);
		case "1105":
			return "0" + cifre(granTotale, 10);
		case "1109":
			return "0" + flag("cover-open") + flag("paper-out") + flag("paper-near-end") + flag("journal-out") + flag("journal-near-end");
		case "3002":
			if (!scontrino && apri() != null)
				return "0ERR05";
		case "3010":
		case "3008":
		case "4003":
			leggi(1);
			if (codice.equals("4003") ? !nonFiscale : !scontrino)
				return "0ERR05";
			carta.println(descrizione());
			return "0";
		case "3003":
			if (!scontrino)
				return "0ERR05";
			carta.println(riga("SUBTOTALE", totale));
			return "0";
		case "3004":
		case "3005":
			return pagamento(codice.equals("3005"));
		case "3011":
			return chiudi();
		case "3013":
			carta.println("---------------- taglio ----------------");
			return "0";
		case "4004":
			if (!nonFiscale)
				return "0ERR05";
			nonFiscale = false;
			carta.println(centra("FINE DOCUMENTO NON FISCALE"));
			return "0";
		case "2003":
		case "2002":
			return rapporto(codice.equals("2002"));
		case "5001":
		case "5002":
			return memoriaFiscale(codice.equals("5002"));
		case "2001":
			try {
				scartoOrologio = new SimpleDateFormat("ddMMyyHHmm").parse(leggi(10)).getTime() - System.currentTimeMillis();
			} catch (ParseException e) {
				return "0ERR03";
			}
			return "0";
		case "6302":
			int linea = Integer.parseInt(leggi(1));
			leggi(1);
			intestazione[linea - 1] = descrizione();
			return "0";
		case "7005":
		case "7006":
			training = codice.equals("7005");
			return "0";
		case "7007":
			String testo = String.format("%-40.40s", comando.substring(pos));
			carta.println("[display |" + testo.substring(0, 20) + "|]");
			carta.println("[        |" + testo.substring(20) + "|]");
			return "0";
		}
		return "0ERR03";
	}

	private String vendita() {
		leggi(2);
		String desc = descrizione();
		long prezzo = importo();
		String errore = apri();
		if (errore != null)
			return errore;
		totale += prezzo;
		carta.println(riga(desc, prezzo));
		return "0";
	}

	// Apre lo scontrino, se non ce n'e' uno, stampando l'intestazione
	private String apri() {
		if (nonFiscale || (scontrino && passo > 1))
			return "0ERR05";
		if (!scontrino) {
			scontrino = true;
			passo = 1;
			totale = pagato = resiScontrino = annullatiScontrino = nonPagatiScontrino = 0;
			for (String linea : intestazione)
				if (!linea.isEmpty())
					carta.println(centra(linea));
			if (training)
				carta.println(centra("*** TRAINING ***"));
		}
		return null;
	}

	// Maggiorazioni, sconti, resi e storni; i resi e gli storni contano nei totali del giorno
	private String rettifica(String tipo, int segno, String conto) {
		String desc = descrizione();
		long importo = importo();
		if (!scontrino || passo > 1)
			return "0ERR05";
		if (totale + segno * importo < 0)
			return "0ERR23";
		totale += segno * importo;
		if ("resi".equals(conto))
			resiScontrino += importo;
		if ("annullati".equals(conto))
			annullatiScontrino += importo;
		carta.println(riga(tipo + desc, segno * importo));
		return "0";
	}

	private String annulla() {
		String desc = descrizione();
		importo();
		if (!scontrino)
			return "0ERR05";
		annullatiScontrino += totale;
		totale = pagato = resiScontrino = nonPagatiScontrino = 0;
		passo = 3;
		carta.println(centra("ANNULLO SCONTRINO " + desc));
		return "0";
	}

	private String pagamento(boolean nonPagato) {
		String desc = descrizione();
		long importo = importo();
		if (!scontrino || passo == 3)
			return "0ERR05";
		long dovuto = totale - pagato;
		if (importo == 0)
			importo = dovuto;
		if (passo == 1)
			carta.println(riga("TOTALE EURO", totale));
		pagato += importo;
		if (nonPagato)
			nonPagatiScontrino += importo;
		carta.println(riga((nonPagato ? "NON PAGATO " : "") + desc, importo));
		passo = pagato >= totale ? 3 : 2;
		if (pagato > totale)
			carta.println(riga("RESTO", pagato - totale));
		return "0";
	}

	private String chiudi() {
		if (!scontrino || totale > pagato)
			return "0ERR05";
		scontrino = false;
		passo = 0;
		if (!training) {
			numeroScontrino++;
			giornaliero += totale;
			granTotale += totale;
			resi += resiScontrino;
			annullati += annullatiScontrino;
			nonPagati += nonPagatiScontrino;
			giornoChiuso = false;
		}
		carta.println(new SimpleDateFormat("dd-MM-yy HH:mm").format(adesso()) + "   SCONTRINO N. " + numeroScontrino);
		carta.println(training ? centra("NON FISCALE - TRAINING") : centra("MF STANDIN01"));
		return "0";
	}

	private String rapporto(boolean z) {
		if (scontrino || nonFiscale)
			return "0ERR05";
		carta.println(centra(z ? "CHIUSURA GIORNALIERA Z " + (numeroZ + 1) : "LETTURA GIORNALIERA X"));
		carta.println(String.format("%-30s%10d", "SCONTRINI", numeroScontrino));
		carta.println(riga("TOTALE GIORNALIERO", giornaliero));
		carta.println(riga("RESI", resi));
		carta.println(riga("ANNULLI", annullati));
		carta.println(riga("NON PAGATO", nonPagati));
		carta.println(riga("GRAN TOTALE", granTotale));
		if (z) {
			numeroZ++;
			chiusure.add(new String[] { cifre(numeroZ, 4), new SimpleDateFormat("yyMMdd").format(adesso()), "" + giornaliero });
			numeroScontrino = 0;
			giornaliero = resi = annullati = nonPagati = 0;
			giornoChiuso = true;
		}
		return "0";
	}

	// 5001 da(4) a(4) per numero di Z; 5002 ddMMyy ddMMyy per data
	private String memoriaFiscale(boolean perData) {
		String da = leggi(perData ? 6 : 4), a = leggi(perData ? 6 : 4);
		int campo = perData ? 1 : 0;
		if (perData) {
			da = da.substring(4) + da.substring(2, 4) + da.substring(0, 2);
			a = a.substring(4) + a.substring(2, 4) + a.substring(0, 2);
		}
		carta.println(centra("MEMORIA FISCALE " + (perData ? "PER DATA" : "PER NUMERO")));
		for (String[] chiusura : chiusure)
			if (chiusura[campo].compareTo(da) >= 0 && chiusura[campo].compareTo(a) <= 0)
				carta.println(riga("Z " + chiusura[0] + " " + chiusura[1], Long.parseLong(chiusura[2])));
		return "0";
	}

	private Date adesso() {
		return new Date(System.currentTimeMillis() + scartoOrologio);
	}

	private String leggi(int n) {
		pos += n;
		return comando.substring(pos - n, pos);
	}

	private String descrizione() {
		return leggi(Integer.parseInt(leggi(2))).replace('\177', '\u20ac').replace('\n', ' ');
	}

	private long importo() {
		return Long.parseLong(leggi(9));
	}

	private String flag(String sensore) {
		return sensori.contains(sensore) ? "1" : "0";
	}

	private static String cifre(long n, int cifre) {
		return String.format("%0" + cifre + "d", n);
	}

	private static String riga(String testo, long centesimi) {
		String euro = (centesimi < 0 ? "-" : "") + Math.abs(centesimi) / 100 + "," + cifre(Math.abs(centesimi) % 100, 2);
		return String.format("%-30.30s%10s", testo, euro);
	}

	private static String centra(String testo) {
		return " ".repeat(Math.max(0, (40 - testo.length()) / 2)) + testo;
	}
}
