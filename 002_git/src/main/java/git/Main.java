/*
 * Runs a tray icon whose popup lists users as check boxes and adds, for each checked user, that
 * user's order menu. The constructor reads the server domain, and start adds the icon and
 * schedules refresh on a timer thread every 30 seconds, the first run at once. Each refresh posts
 * to the server, creates a checkbox and User the first time an id appears, passes each user their
 * order ids and actions, and rebuilds the popup through show. refresh and show share the users map
 * and popup and are synchronized on the instance.
 */
package git;

import java.awt.CheckboxMenuItem;
import java.awt.Menu;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ItemEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

// Tray icon: a menu of the users (check boxes) and, for each checked user, the menu of that user's orders
public class Main {

    private static final long INTERVAL = 30000;

    final PopupMenu popup = new PopupMenu();
    final Menu usersMenu = new Menu("Users");
    /**
     * Keyed by user id; insertion order keeps users in the order they first arrived, and show adds
     * their menus in that order.
     */
    final Map<Integer, User> users = new LinkedHashMap<>();
    private String domain = "http://orders.example";

    public Main() throws IOException {
        // the server domain is Order's: the last non-empty line of the domain file
        Path fileDomain = Path.of("domain.txt");
        // Without the file, or with only empty lines in it, the default domain stays.
        if (Files.exists(fileDomain)) {
            for (String line : Files.readAllLines(fileDomain)) {
                if (line.length() > 0) {
                    domain = line;
                }
            }
        }
        popup.add(usersMenu);
    }

    public static void main(String[] args) throws Exception {
        new Main().start();
    }

    public void start() throws Exception {
        SystemTray.getSystemTray().add(new TrayIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "Orders", popup));
        new Timer("orders").scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                refresh();
            }
        }, 0, INTERVAL);
    }

    // asks the server for the users and the ids and actions of their orders
    synchronized void refresh() {
        try {
            JSONArray list = new JSONArray(post(domain + "/orders/users"));
            for (int i = 0; i < list.length(); i++) {
                JSONObject json = list.getJSONObject(i);
                User user = users.get(json.getInt("id"));
                if (user == null) {
                    // The checkbox starts checked.
                    CheckboxMenuItem checkbox = new CheckboxMenuItem(json.getString("username"), true);
                    User created = new User(json.getInt("id"), json.getString("username"), checkbox);
                    // The lambda captures created because user is reassigned and so cannot be
                    // captured; each toggle stores the new state and rebuilds the popup.
                    checkbox.addItemListener(e -> {
                        created.setState(e.getStateChange() == ItemEvent.SELECTED);
                        show();
                    });
                    usersMenu.add(checkbox);
                    users.put(created.getId(), created);
                    user = created;
                }
                JSONArray orders = json.getJSONArray("orders");
                int[] ids = new int[orders.length()];
                int[] actions = new int[orders.length()];
                for (int j = 0; j < orders.length(); j++) {
                    ids[j] = orders.getJSONObject(j).getInt("id");
                    actions[j] = orders.getJSONObject(j).getInt("action");
                }
                user.refreshMenu(ids, actions);
            }
            // A failed request or malformed JSON jumps to the catch and skips this show, so the
            // popup keeps its last layout until a later refresh.
            show();
        } catch (Exception ex) {
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private synchronized void show() {
        // Rebuilding from scratch keeps the order fixed: usersMenu first, then the menus of
        // checked users in map order.
        popup.removeAll();
        popup.add(usersMenu);
        for (User user : users.values()) {
            if (user.getState()) {
                popup.add(user.getMenu());
            }
        }
    }

    private String post(String url) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        // Closing the output stream at once sends the POST with an empty body before the response
        // is read.
        con.getOutputStream().close();
        try (InputStream in = con.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
