/*
 * Drives the tray application Main from outside. start brings up BookingStandIn with
 * stubs/bookings.json and a PrinterStandIn, then waits for Main's users. Tests press popup entries
 * by label path and answer each modal JOptionPane by clicking its first button. They then check
 * the fiscal printout in paper, or the PDFs that CUPS-PDF writes under ~/PDF, read through
 * pdftotext. All tests share one Main and one server pair, so a test that repoints the printer
 * must restore it.
 */
package git;

import static org.junit.Assert.*;

import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import jpos.loader.JposServiceLoader;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.BookingStandIn;
import stubs.PrinterStandIn;

// Under X with a tray host (README), the booking server stand-in on domain.txt's port,
// the printer stand-in, and the CUPS queue named in ticket_printer.txt
public class MainTest {

    /**
     * Collects everything the printer server prints during the class; the receipt test matches it
     * from its start.
     */
    private static final ByteArrayOutputStream paper = new ByteArrayOutputStream();
    private static final File PDF = new File(System.getProperty("user.home"), "PDF");
    /**
     * Panes already clicked; one may still show right after its click, and skipping these keeps
     * answer from clicking it twice.
     */
    private static final List<JOptionPane> answered = new ArrayList<>();
    private static Main main;
    /**
     * Kept so a test that points the entry at port 1 can restore it.
     */
    private static String printerPort;

    @BeforeClass
    public static void start() throws Exception {
        // Listens on the port of the URL in the first line of domain.txt.
        BookingStandIn.avvia(new URL(Files.readAllLines(Path.of("domain.txt")).get(0)).getPort(), "stubs/bookings.json");
        printerPort = "127.0.0.1:" + new PrinterStandIn(0, new PrintStream(paper, true, StandardCharsets.UTF_8)).getPort();
        point(printerPort);
        main = new Main();
        main.start();
        await(() -> main.users.size() == 2);
    }

    private static void point(String port) {
        JposServiceLoader.getManager().getEntryRegistry().getJposEntry("EthernetFiscalPrinter").modifyPropertyValue("portName", port);
    }

    /**
     * Polls every 50 ms, up to 300 times (about 15 seconds), then asserts once more so that a
     * timeout fails the test.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    /**
     * Renders a menu tree recursively as label[child,child] so it can be compared with one string.
     */
    private static String view(MenuItem item) {
        if (!(item instanceof Menu)) {
            return item.getLabel();
        }
        Menu menu = (Menu) item;
        StringJoiner items = new StringJoiner(",", menu.getLabel() + "[", "]");
        for (int i = 0; i < menu.getItemCount(); i++) {
            items.add(view(menu.getItem(i)));
        }
        return items.toString();
    }

    /**
     * Each step but the last must be a Menu; a missing label raises AssertionError naming the
     * remaining path.
     */
    private static MenuItem find(Menu menu, String... path) {
        for (int i = 0; i < menu.getItemCount(); i++) {
            if (menu.getItem(i).getLabel().equals(path[0])) {
                return path.length == 1 ? menu.getItem(i) : find((Menu) menu.getItem(i), Arrays.copyOfRange(path, 1, path.length));
            }
        }
        throw new AssertionError(Arrays.toString(path));
    }

    private static void press(String... path) {
        MenuItem item = find(main.popup, path);
        // Dispatching through invokeLater lets press return at once, while the action may open a
        // modal dialog that answer then clicks.
        EventQueue.invokeLater(() -> item.dispatchEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getLabel())));
    }

    // Answers the modal dialog that shows with its first button (Yes, OK); returns its message
    private static String answer() throws Exception {
        List<JOptionPane> panes = new ArrayList<>();
        await(() -> {
            for (Window window : Window.getWindows()) {
                if (window.isShowing()) {
                    collect(window, JOptionPane.class, panes);
                }
            }
            // Dialogs answered earlier may still show, so they are dropped before picking one.
            panes.removeAll(answered);
            return !panes.isEmpty();
        });
        answered.add(panes.get(0));
        List<JButton> buttons = new ArrayList<>();
        collect(panes.get(0), JButton.class, buttons);
        EventQueue.invokeLater(buttons.get(0)::doClick);
        return panes.get(0).getMessage().toString();
    }

    private static <T> void collect(Container container, Class<T> type, List<T> found) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            } else if (component instanceof Container) {
                collect((Container) component, type, found);
            }
        }
    }

    // The text of the tickets that CUPS-PDF writes after the ones already there, in job order
    private static List<String> tickets(List<File> before, int count) throws Exception {
        List<File> printed = new ArrayList<>();
        await(() -> {
            printed.clear();
            for (File pdf : pdfs()) {
                if (!before.contains(pdf)) {
                    printed.add(pdf);
                }
            }
            return printed.size() == count;
        });
        Thread.sleep(1000);
        // Sorts numerically by the job number in names like job_12-..., so job_10 comes after
        // job_9.
        printed.sort(Comparator.comparingInt(pdf -> Integer.parseInt(pdf.getName().replaceAll("job_(\\d+)-.*", "$1"))));
        List<String> texts = new ArrayList<>();
        for (File pdf : printed) {
            // With - as output, pdftotext writes the text to standard output, which is read here
            // whole.
            Process pdftotext = new ProcessBuilder("pdftotext", pdf.getPath(), "-").start();
            texts.add(new String(pdftotext.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        }
        return texts;
    }

    private static List<File> pdfs() {
        return PDF.listFiles() == null ? new ArrayList<>() : Arrays.asList(PDF.listFiles());
    }

    @Test
    public void startShowsEachUsersOrders() {
        // Each order lists one entry per action: 101 both, 102 a receipt, 201 tickets.
        assertEquals("[Users[mario,lucia],mario[101[Receipt,Ticket],102[Receipt]],lucia[201[Ticket]]]", view(main.popup));
    }

    @Test
    public void checkBoxShowsAndHidesOrders() throws Exception {
        CheckboxMenuItem lucia = (CheckboxMenuItem) find(main.usersMenu, "lucia");
        // Clears then sets lucia's check box, firing the item event by hand, since setState alone
        // does not notify AWT listeners.
        for (boolean state : new boolean[] { false, true }) {
            lucia.setState(state);
            lucia.dispatchEvent(new ItemEvent(lucia, ItemEvent.ITEM_STATE_CHANGED, "lucia", state ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
            assertEquals(state, main.users.get(2).getState());
            assertEquals(state, view(main.popup).contains("lucia[201[Ticket]]"));
        }
    }

    @Test
    public void receiptPrintsTheOrderOnTheFiscalPrinter() throws Exception {
        List<File> before = pdfs();
        press("mario", "101", "Receipt");
        assertEquals("Are You Sure to Print the Receipt for Order 101?", answer());
        await(() -> paper.toString(StandardCharsets.UTF_8).contains("taglio"));
        // Lettino is 2 x 7,50 = 15,00, making a total of 35,00 paid in full.
        assertTrue(paper.toString(), paper.toString(StandardCharsets.UTF_8).matches("(?s)\\s*STAMPANTE DI PROVA\nOmbrellone fila 1  +20,00\n"
                + "2 x 7,50\nLettino  +15,00\nTOTALE EURO +35,00\nPagamento +35,00\n.*SCONTRINO N. 1\n.*taglio.*"));
        // A receipt-only press adds no PDF.
        assertEquals(before, pdfs());
    }

    @Test
    public void ticketPrintsOnTheTicketPrinter() throws Exception {
        List<File> before = pdfs();
        press("mario", "101", "Ticket");
        assertEquals("Are You Sure to Print the Ticket for Order 101?", answer());
        // Both tickets carry the booking details; only the second starts with COPIA PER IL
        // BAGNINO.
        List<String> tickets = tickets(before, 2);
        for (String ticket : tickets) {
            assertTrue(ticket, ticket.matches("(?s).*NOMINATIVO: Mario Rossi\nCODICE PRENOTAZIONE: 5001\n.*Ombrellone:\n10/07/2026 . 12/07/2026\n"
                    + ".* Fila 1 n. 4 .*Parcheggio:\n.* Settore B .*Ingresso piscina.*"));
        }
        assertFalse(tickets.get(0).contains("BAGNINO"));
        assertTrue(tickets.get(1).startsWith("COPIA PER IL BAGNINO"));
    }

    @Test
    public void ticketPrinterNotFoundShowsTheDialog() throws Exception {
        Path file = Path.of("ticket_printer.txt");
        List<String> printer = Files.readAllLines(file);
        // A queue name with no printer makes ticket printing fail; the file is restored in
        // finally.
        Files.writeString(file, "No Such Printer");
        try {
            press("mario", "101", "Ticket");
            assertEquals("Are You Sure to Print the Ticket for Order 101?", answer());
            assertEquals("Carta stampante Ticket esaurita", answer());
            assertEquals("Carta stampante Ticket esaurita", answer());
        } finally {
            Files.write(file, printer);
        }
    }

    @Test
    public void fiscalPrinterUnreachableShowsTheDialogAndTheTicketStillPrints() throws Exception {
        point("127.0.0.1:1");
        try {
            List<File> before = pdfs();
            // Calls printOrder on its own thread, skipping the menu and confirmation, so answer
            // can run here while printing waits on the dialog.
            new Thread(new Order(101, 3)::printOrder).start();
            assertEquals("Carta stampante Fiscale esaurita", answer());
            // The two tickets still print after the fiscal printer fails.
            assertEquals(2, tickets(before, 2).size());
        } finally {
            point(printerPort);
        }
    }
}
