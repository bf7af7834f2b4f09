/*
 * Builds an AWT Menu for one order whose items, after a yes/no dialog, fetch the order's data from
 * a server by HTTP POST and print it. printOrder parses the JSON reply and builds fixed-width
 * ticket text. When a receipt is wanted, it also registers each order row on a JavaPOS fiscal
 * printer. It then sends the ticket text ticketsNumber times to a named desktop printer through
 * DoPrint and MyPrintable. The printTicket and printReceipt fields are state shared between the
 * menu handlers and printOrder: each handler sets both before calling printOrder, which reads them
 * to choose the outputs. The server base URL is read once in the constructor, and the printer name
 * is read again on every DoPrint.
 */
package git;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import jpos.FiscalPrinter;
import jpos.JposException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Order {

    /**
     * Returned by getMenuItem; its label is the order id and its items depend on the constructor's
     * action.
     */
    private Menu menuItem = null;
    private int id = -1;
    private final String USER_AGENT = "Mozilla/5.0";
    /**
     * Wrap width in characters for every ticket line passed to splitRow.
     */
    private int maxLength = 27;
    /**
     * Holds the desktop printer name; DoPrint creates it with a default name when it is missing.
     */
    private String fileName = "ticket_printer.txt";
    /**
     * Both flags start true, so a direct printOrder call without the menu prints the ticket and,
     * if the server asks for one, the receipt.
     */
    private boolean printTicket = true;
    private boolean printReceipt = true;

    private String fileNameDomain = "domain.txt";
    /**
     * Base URL for getOrderRows, replaced by the domain file if one is read.
     */
    private String domain = "http://orders.example";
    /**
     * action 1 adds only the Receipt item, 2 only Ticket, 3 both; any other value leaves the Menu
     * empty.
     */
    public Order(int id, int action) {
        this.id = id;

        // the server domain can be overridden by the last non-empty line of the domain file
        String lineDomain = null;
        try {
            FileReader fileReader = new FileReader(fileNameDomain);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            // Each line is echoed to stdout. Empty lines are skipped, so a trailing blank line
            // does not clear the domain. A missing or unreadable file keeps the default and is
            // only reported on stdout.
            while ((lineDomain = bufferedReader.readLine()) != null) {
                if (lineDomain.length() > 0) {
                    domain = lineDomain;
                }
                System.out.println(lineDomain);
            }
            bufferedReader.close();
        } catch (FileNotFoundException ex) {
            System.out.println("Unable to open file '" + fileNameDomain + "'");

        } catch (IOException ex) {
            System.out.println("Error reading file '" + fileNameDomain + "'");
        }

        // For example, id 42 gives the label "42".
        menuItem = new Menu(id + "");

        if (action == 1 || action == 3) {
            MenuItem receiptItem = new MenuItem("Receipt");
            menuItem.add(receiptItem);
            receiptItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // A visible undecorated frame acts as the dialog's parent so the dialog is
                    // centred on screen; it is disposed whatever the answer.
                    JFrame frame = new JFrame("My dialog asks....");
                    frame.setUndecorated(true);
                    frame.setVisible(true);
                    frame.setLocationRelativeTo(null);
                    int confirm = JOptionPane.showOptionDialog(frame,
                            "Are You Sure to Print the Receipt for Order " + id + "?", "Print Confirmation",
                            JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
                    if (confirm == JOptionPane.YES_OPTION) {
                        // printTicket false makes printOrder skip DoPrint. printReceipt true
                        // leaves the server's is_receipt value in charge. Both flags keep these
                        // values until the next menu choice.
                        printTicket = false;
                        printReceipt = true;
                        
                        printOrder();
                    }
                    frame.dispose();
                }
            }
            );
        }

        if (action == 2 || action == 3) {
            MenuItem ticketItem = new MenuItem("Ticket");
            menuItem.add(ticketItem);
            ticketItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    JFrame frame = new JFrame("My dialog asks....");
                    frame.setUndecorated(true);
                    frame.setVisible(true);
                    frame.setLocationRelativeTo(null);
                    int confirm = JOptionPane.showOptionDialog(frame,
                            "Are You Sure to Print the Ticket for Order " + id + "?", "Print Confirmation",
                            JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
                    if (confirm == JOptionPane.YES_OPTION) {
                        // printReceipt false forces isReceipt false in printOrder, so no fiscal
                        // receipt is opened and only the ticket text is printed.
                        printReceipt = false;
                        printTicket = true;
                        
                        printOrder();
                    }
                    frame.dispose();

                }
            }
            );
        }
    }

    public MenuItem getMenuItem() {
        return menuItem;
    }

    public int getId() {
        return id;
    }

    /**
     * Any exception thrown outside the inner catches, such as an HTTP error or a missing JSON key,
     * ends the method in the outer catch and is only logged. If this happens before the ticket
     * loop, nothing is printed.
     */
    public void printOrder() {
        try {
            String toPrint = "";
            String jsonResponse = getOrderRows();
            // The reply must be a JSON object; any other value fails the cast and is handled by
            // the outer catch.
            JSONObject jsonObject = (JSONObject) new JSONTokener(jsonResponse).nextValue();
            JSONArray orderRows = jsonObject.getJSONArray("order_rows");
            JSONArray ticketDescription = jsonObject.getJSONArray("ticket_descriptions");

            // A receipt is made only when the server sets is_receipt and printReceipt is true.
            boolean isReceipt = jsonObject.getBoolean("is_receipt");
            if(!printReceipt)
            {
                isReceipt=false;
            }
            // A value of zero or less makes the ticket loop run no times, so no ticket is printed
            // or echoed.
            int ticketsNumber = jsonObject.getInt("tickets_number");

            // header
            toPrint += splitRow("Example Company", maxLength);
            toPrint += splitRow("Tel.: 000-0000000", maxLength);
            toPrint += splitRow("----------------------", maxLength);
            toPrint += splitRow("NOMINATIVO: " + jsonObject.getString("customer_name"), maxLength);
            toPrint += splitRow("CODICE PRENOTAZIONE: " + jsonObject.getInt("order_number"), maxLength);
            toPrint += splitRow("DATA EMISSIONE: " + jsonObject.getString("order_date"), maxLength);
            toPrint += '\n';
            
            
            // Created in every case but opened only in the receipt branch; later calls on it are
            // guarded by isReceipt.
            FiscalPrinter printer = new FiscalPrinter();
            if(isReceipt)
            {
                try{
                         
                        // JavaPOS order: open by logical name, claim with a 1 ms timeout, enable,
                        // then begin the receipt. Items, total, end, disable, release and close
                        // follow further down.
                        printer.open("EthernetFiscalPrinter");
                        printer.claim(1);
                        printer.setDeviceEnabled(true);
                        printer.beginFiscalReceipt(true);
                        
                }
                catch (JposException e){
                    // On failure the user is warned and isReceipt is cleared, so no later step
                    // touches the fiscal printer. Each cleanup call has its own try, so one
                    // failing call does not skip the others. Ticket printing still goes on.
                    JFrame frame = new JFrame("My dialog asks....");
                    frame.setUndecorated(true);
                    frame.setVisible(true);
                    frame.setLocationRelativeTo(null);
                    JOptionPane.showMessageDialog(frame, "Carta stampante Fiscale esaurita");
                    frame.dispose();
                    e.printStackTrace();
                    isReceipt=false;
                    try {
                        printer.endFiscalReceipt(true);
                    } catch (Exception e1) {
                        
                    }
                    try {
                        printer.setDeviceEnabled(false);
                    } catch (Exception e2) {
                        
                    }
                    try {
                        printer.release();
                    } catch (Exception e1) {
                        
                    }
                    try {
                        printer.close();
                    } catch (Exception e1) {
                        
                    }
                }              
            }

            // ticket description
            for (int i = 0; i < ticketDescription.length(); i++) {
                if (!ticketDescription.getJSONObject(i).getString("map_id").equals("")) {
                    toPrint += splitRow(ticketDescription.getJSONObject(i).getString("list_object_name") + ": ", maxLength);
                    toPrint += splitRow(ticketDescription.getJSONObject(i).getString("date_start") + " - " + ticketDescription.getJSONObject(i).getString("date_end"), maxLength);
                    toPrint += splitRow("  ---  " + ticketDescription.getJSONObject(i).getString("map_label") + "  ---", maxLength);
                    toPrint += splitRow("---------------------------\n", maxLength);
                } else if (!ticketDescription.getJSONObject(i).getString("sector_id").equals("")) {
                    toPrint += splitRow(ticketDescription.getJSONObject(i).getString("list_object_name") + ": ", maxLength);
                    toPrint += splitRow(ticketDescription.getJSONObject(i).getString("date_start") + " - " + ticketDescription.getJSONObject(i).getString("date_end"), maxLength);
                    toPrint += splitRow("  ---  " + ticketDescription.getJSONObject(i).getString("sector_label") + "  ---", maxLength);
                    toPrint += splitRow("---------------------------\n", maxLength);
                } else {
                    toPrint += splitRow(ticketDescription.getJSONObject(i).getString("list_object_name"), maxLength);
                    toPrint += splitRow("---------------------------\n", maxLength);
                }
            }

            // Rows are read only for the fiscal receipt; the ticket text holds no order rows.
            for (int i = 0; i < orderRows.length(); i++) {
                if(isReceipt)
                {
                    try {
                        // Prices are sent in hundredths and quantity in thousandths, rounded. For
                        // example, price 12.5 becomes 1250 and qta 2 becomes 2000. The description
                        // is wrapped at 22 characters.
                        printer.printRecItem(splitRowReceipt(orderRows.getJSONObject(i).getString("order_rows_description"),22), (int)Math.round(orderRows.getJSONObject(i).getDouble("order_rows_price")*100), (int)Math.round(orderRows.getJSONObject(i).getDouble("order_rows_qta") * 1000), 0, (int)Math.round(orderRows.getJSONObject(i).getDouble("order_rows_unit_price")*100), "");
                    }
                    catch (Exception ex) {
                    JFrame frame = new JFrame("My dialog asks....");
                    frame.setUndecorated(true);
                    frame.setVisible(true);
                    frame.setLocationRelativeTo(null);
                    JOptionPane.showMessageDialog(frame, "Carta stampante Fiscale esaurita");
                    frame.dispose();
                    ex.printStackTrace();
                    // After a failure isReceipt is false, so the remaining rows and the total skip
                    // the fiscal printer.
                    isReceipt=false;
                    try {
                        printer.endFiscalReceipt(true);
                    } catch (Exception e) {
                        
                    }
                    try {
                        printer.setDeviceEnabled(false);
                    } catch (Exception e) {
                        
                    }
                    try {
                        printer.release();
                    } catch (Exception e) {
                        
                    }
                    try {
                        printer.close();
                    } catch (Exception e) {
                        
                    }
                    }
                }
            }
            
            if(isReceipt)
            {
                try {
                    
                    // The amount is rounded to hundredths, so 19.99 gives 1999 even though
                    // 19.99*100 is slightly below 1999.
                    int total = (int)Math.round(jsonObject.getDouble("order_details_amount")*100);
                    int paid = (int)(jsonObject.getDouble("order_details_amount_paid")*100);
                    printer.printRecTotal(total, 0, "Pagamento");
                    // Ends the receipt, then frees the device in the reverse of the opening order.
                    printer.endFiscalReceipt(true);
                    printer.setDeviceEnabled(false);
                    printer.release();
                    printer.close();
                }
                catch (Exception ex) {
                    JFrame frame = new JFrame("My dialog asks....");
                    frame.setUndecorated(true);
                    frame.setVisible(true);
                    frame.setLocationRelativeTo(null);
                    JOptionPane.showMessageDialog(frame, "Carta stampante Fiscale esaurita");
                    frame.dispose();
                    ex.printStackTrace();
                    isReceipt=false;
                    try {
                        printer.endFiscalReceipt(true);
                    } catch (Exception e) {
                        
                    }
                    try {
                        printer.setDeviceEnabled(false);
                    } catch (Exception e) {
                        
                    }
                    try {
                        printer.release();
                    } catch (Exception e) {
                        
                    }
                    try {
                        printer.close();
                    } catch (Exception e) {
                        
                    }
                }
            }
            
            // For example, with 3 tickets, iterations 0 and 1 print the plain text and iteration 2
            // prints it with the header line. With 1 ticket no header is added. toPrint is
            // reassigned only on the final iteration, so the earlier copies stay unchanged.
            for (int i = 0; i < ticketsNumber; i++) {
                // the last of several tickets is the lifeguard's copy
                if (ticketsNumber > 1 && ticketsNumber - 1 == i)
                {
                    toPrint = "COPIA PER IL BAGNINO\n\n" + toPrint;
                    System.out.println("************************");
                    // The console echo happens even when printTicket is false; only DoPrint
                    // depends on it.
                    System.out.println(toPrint);
                    System.out.println("************************");
                    if(printTicket)
                        new DoPrint(toPrint);

                } else {
                System.out.println("************************");
                System.out.println(toPrint);
                System.out.println("************************");
                if(printTicket)
                        new DoPrint(toPrint);

            }
        }

        } catch (Exception ex) {
            Logger.getLogger(Order.class.getName()).log(Level.SEVERE, null, ex);
        }

    }
    
    /**
     * Cuts row into chunks of length characters joined by newlines and always ends with a newline.
     * For example, with length 5, "abcdefghijkl" gives "abcde\nfghij\nkl\n", "abcde" gives
     * "abcde\n" and "" gives "\n". Embedded newlines count as ordinary characters. length must be
     * above zero for a non-empty row, or the loop never shortens row.
     */
    private String splitRow(String row, int length)
    {
        String result="";
        while(row.length()>length)
        {
            if(result.length()==0)
            {
                result+=row.substring(0, length);
                row=row.substring(length);
            }
            else
            {
                result+="\n"+row.substring(0, length);
                row=row.substring(length);
            }
        }
        
        if(result.length()==0)
        {
            result+=row+"\n";
        }
        else
        {
            result+="\n"+row+"\n";
        }
        
        return result;
    }
    
    /**
     * Same algorithm as splitRow, called with width 22 for fiscal item descriptions.
     */
    private String splitRowReceipt(String row, int length)
    {
        String result="";
        while(row.length()>length)
        {
            if(result.length()==0)
            {
                result+=row.substring(0, length);
                row=row.substring(length);
            }
            else
            {
                result+="\n"+row.substring(0, length);
                row=row.substring(length);
            }
        }
        
        if(result.length()==0)
        {
            result+=row+"\n";
        }
        else
        {
            result+="\n"+row+"\n";
        }
        
        return result;
    }

    /**
     * Returns the body lines joined without separators, which is enough for JSON. On an error
     * status, getInputStream throws an IOException, which reaches the caller.
     */
    private String getOrderRows() throws Exception {
        String url = domain+"/orders/order-rows";

        URL obj = new URL(url);
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();

        //add request header
        con.setRequestMethod("POST");
        con.setRequestProperty("User-Agent", USER_AGENT);
        con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

        // The body is one form field; id 42 gives "order_id=42".
        String urlParameters = "order_id=" + id;

        // Send post request
        con.setDoOutput(true);
        DataOutputStream wr = new DataOutputStream(con.getOutputStream());
        wr.writeBytes(urlParameters);
        wr.flush();
        wr.close();

        // Reading the status completes the request, so it comes after the body is written and
        // closed.
        int responseCode = con.getResponseCode();
        System.out.println("\nSending 'POST' request to URL : " + url);
        System.out.println("Post parameters : " + urlParameters);
        System.out.println("Response Code : " + responseCode);

        BufferedReader in = new BufferedReader(
                new InputStreamReader(con.getInputStream()));
        String inputLine;
        StringBuffer response = new StringBuffer();

        try {
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
        } finally {
            in.close();
        }

        //print result
        System.out.println(response.toString());

        return response.toString();
    }

    /**
     * All the work happens in the constructor: one synchronous print job per instance, with the
     * object itself kept by no caller.
     */
    class DoPrint {

        public DoPrint(String message) {

            System.out.println(message);
            PrinterJob prnJob = PrinterJob.getPrinterJob();

            // The Printable and page format are set on the job first; the target service is
            // attached only after the name lookup.
            PageFormat pf = prnJob.defaultPage();
            prnJob.setPrintable(new MyPrintable(message), pf);

            // printer name, read from the printer file or written there as default
            PrintService[] service = PrinterJob.lookupPrintServices();
            String printerNameDesired = "Custom KUBE 80mm (200dpi)";
            String line = null;
            try {
                FileReader fileReader = new FileReader(fileName);

                BufferedReader bufferedReader = new BufferedReader(fileReader);

                // The last non-empty line is the printer name. When the file is missing, it is
                // created holding the default name, and this run uses that default.
                while ((line = bufferedReader.readLine()) != null) {
                    if (line.length() > 0) {
                        printerNameDesired = line;
                        System.out.println("Printer: " + line);
                    }
                }

                bufferedReader.close();
            } catch (FileNotFoundException ex) {
                try {
                    FileWriter fileWriter = new FileWriter(fileName);
                    BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
                    bufferedWriter.write("Custom KUBE 80mm (200dpi)");
                    bufferedWriter.close();
                } catch (IOException exc) {
                    System.out.println("Error writing to file '" + fileName + "'");
                }

            } catch (IOException ex) {
                System.out.println("Error reading file '" + fileName + "'");
            }

            DocPrintJob docPrintJob = null;
            int count = service.length;
            for (int i = 0; i < count; i++) {

                // Names are compared without regard to case. Setting i to count stops the loop at
                // the first match.
                if (service[i].getName().equalsIgnoreCase(printerNameDesired)) {
                    docPrintJob = service[i].createPrintJob();
                    i = count;
                }
            }

            try {
                // A missing printer becomes a PrinterException, so it goes through the same
                // warning dialog as a failed print.
                if (docPrintJob == null)
                    throw new PrinterException("Printer '" + printerNameDesired + "' not found");
                prnJob.setPrintService(docPrintJob.getPrintService());
                prnJob.print();
            } catch (PrinterException e) {
                JFrame frame = new JFrame("My dialog asks....");
                frame.setUndecorated(true);
                frame.setVisible(true);
                frame.setLocationRelativeTo(null);
                JOptionPane.showMessageDialog(frame, "Carta stampante Ticket esaurita");
                frame.dispose();
                e.printStackTrace();
                System.out.println(e);
            }

        }
    }
    
    /**
     * Counts occurrences of "\n" and prints the count; for example, "a\nb\n" gives 2 and "" gives
     * 0.
     */
    public static int countReturns(String text) {
        String findStr = "\n";
        int lastIndex = 0;
        int count = 0;

        while (lastIndex != -1) {

            lastIndex = text.indexOf(findStr, lastIndex);

            if (lastIndex != -1) {
                count++;
                lastIndex += findStr.length();
            }
        }

        System.out.println(count);

        return count;
    }

    /**
     * Draws the whole text on the first page only; every other index returns NO_SUCH_PAGE, so the
     * job always has one page.
     */
    class MyPrintable implements Printable {

        String text;

        public MyPrintable(String text) {
            this.text = text;
        }

        @Override
        public int print(Graphics g, PageFormat pf, int pageIndex) {
            if (pageIndex != 0) {
                return NO_SUCH_PAGE;
            }
            Graphics2D g2 = (Graphics2D) g;
            g2.setFont(new Font("monospaced", Font.BOLD, 10));
            g2.setPaint(Color.black);
            // Every line starts 50 units from the left edge; Java printing uses 1/72 inch per unit
            // by default.
            int x = 50;
            int y = (int) pf.getImageableY();
            int numLines = 0;
            for (String line : text.split("\n")) {
                numLines++;
                // y is advanced by one line height before each draw, so the first baseline sits
                // one line below the imageable top. split drops trailing empty strings, so
                // trailing newlines add no lines.
                g.drawString(line, x, y += g.getFontMetrics().getHeight());
            }

            // The box starts at the imageable origin, spans the full imageable width, and allows
            // 15 units for each line drawn.
            Rectangle2D outline = new Rectangle2D.Double(pf.getImageableX(), pf.getImageableY(), pf.getImageableWidth(), numLines * 15);
            g2.draw(outline);

            return PAGE_EXISTS;
        }
    }

}
