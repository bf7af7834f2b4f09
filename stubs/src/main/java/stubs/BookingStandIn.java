/*
 * STAND-IN for the booking server (it can't be had here): not its code. A small HTTP server on
 * loopback that serves, from a JSON data file (stubs/bookings.json), what 002_git asks for:
 * POST /orders/users      the users with the ids and actions of their orders
 * POST /orders/order-rows the order whose order_id was posted (an unknown id: 404)
 * An order's action is 1 with a receipt, 2 with tickets, 3 with both.
 *
 * java -cp stubs/target/classes:<org.json jar> stubs.BookingStandIn PORT [stubs/bookings.json]
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class BookingStandIn {

	public static HttpServer avvia(int port, String file) throws IOException {
		JSONArray utenti = new JSONObject(Files.readString(Path.of(file))).getJSONArray("users");
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/orders/users", e -> rispondi(e, 200, elenco(utenti).toString()));
		server.createContext("/orders/order-rows", e -> {
			Matcher id = Pattern.compile("order_id=(\\d+)").matcher(new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			JSONObject ordine = id.find() ? ordine(utenti, Integer.parseInt(id.group(1))) : null;
			rispondi(e, ordine == null ? 404 : 200, ordine == null ? "{}" : ordine.toString());
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = avvia(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/bookings.json");
		System.out.println("booking stand-in on http://127.0.0.1:" + server.getAddress().getPort());
	}

	private static JSONArray elenco(JSONArray utenti) {
		JSONArray elenco = new JSONArray();
		for (int i = 0; i < utenti.length(); i++) {
			JSONObject utente = utenti.getJSONObject(i);
			JSONArray ordini = new JSONArray();
			for (Object o : utente.getJSONArray("orders")) {
				JSONObject ordine = (JSONObject) o;
				int azione = (ordine.getBoolean("is_receipt") ? 1 : 0) + (ordine.getInt("tickets_number") > 0 ? 2 : 0);
				ordini.put(new JSONObject().put("id", ordine.getInt("order_id")).put("action", azione));
			}
			elenco.put(new JSONObject().put("id", utente.getInt("id")).put("username", utente.getString("username")).put("orders", ordini));
		}
		return elenco;
	}

	private static JSONObject ordine(JSONArray utenti, int id) {
		for (int i = 0; i < utenti.length(); i++)
			for (Object o : utenti.getJSONObject(i).getJSONArray("orders"))
				if (((JSONObject) o).getInt("order_id") == id)
					return (JSONObject) o;
		return null;
	}

	private static void rispondi(HttpExchange e, int stato, String testo) throws IOException {
		byte[] corpo = testo.getBytes(StandardCharsets.UTF_8);
		e.getResponseHeaders().set("Content-Type", "application/json");
		e.sendResponseHeaders(stato, corpo.length);
		try (OutputStream out = e.getResponseBody()) {
			out.write(corpo);
		}
	}
}
