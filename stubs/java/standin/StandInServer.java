/*
 * Stand-in for the two servers that the app reaches and that can't be had here, started on
 * loopback by the tests and the start command:
 * - the Parse backend (http://localhost:1337/parse/): log-in, and the cloud function
 *   buyproduct_android, a billing stand-in that refuses every product that a test's own call to
 *   setAccount has not put among the user's products;
 * - the store host www.musicstore.example (port 80, reached through stubs/hosts): GET
 *   /data/data/<product>.zip zips the folder stubs/store/<product>.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StandInServer {
	private static final File STORE = new File("stubs/store");

	private static class Account {
		String password;
		String objectId = UUID.randomUUID().toString().substring(0, 10);
		String sessionToken;
		int gold;
		int points;
		List<String> products = new ArrayList<String>();
	}

	private static final Map<String, Account> accounts = new HashMap<String, Account>();
	private static boolean started;

	public static synchronized void start() throws IOException {
		if (started)
			return;
		HttpServer backend = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 1337), 0);
		// Neither Parse handler checks the X-Parse-Application-Id header, which a Parse server
		// requires.
		backend.createContext("/parse/login", StandInServer::logIn);
		backend.createContext("/parse/functions/buyproduct_android", StandInServer::buyProduct);
		backend.start();
		HttpServer store = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		store.createContext("/data/data/", StandInServer::productZip);
		store.start();
		started = true;
	}

	/** For a test's own call only: sets what a user (new or known) has. */
	public static synchronized void setAccount(String username, int gold, int points, String... products) {
		Account account = accounts.computeIfAbsent(username, name -> new Account());
		account.gold = gold;
		account.points = points;
		account.products = new ArrayList<String>(Arrays.asList(products));
	}

	/** A new name signs in with any non-empty password; a known one only with its first. */
	private static synchronized void logIn(HttpExchange exchange) throws IOException {
		JSONObject body = body(exchange);
		String username = body.optString("username");
		String password = body.optString("password");
		Account account = accounts.get(username);
		if (username.isEmpty() || password.isEmpty()
				|| (account != null && account.password != null && !account.password.equals(password))) {
			send(exchange, 404, json("code", 101, "error", "Invalid username/password."));
			return;
		}
		// A name not yet known is signed up here with this password; a Parse server refuses an
		// unknown user with code 101.
		account = accounts.computeIfAbsent(username, name -> new Account());
		if (account.password == null)
			account.password = password;
		account.sessionToken = UUID.randomUUID().toString();
		send(exchange, 200, json("objectId", account.objectId, "username", username,
				"sessionToken", account.sessionToken, "gold", account.gold, "points", account.points,
				"products", new JSONArray(account.products),
				"createdAt", "2026-01-01T00:00:00.000Z", "updatedAt", "2026-01-01T00:00:00.000Z"));
	}

	private static synchronized void buyProduct(HttpExchange exchange) throws IOException {
		String product = body(exchange).optString("productid");
		String session = exchange.getRequestHeaders().getFirst("X-Parse-Session-Token");
		for (Account account : accounts.values()) {
			if (account.sessionToken != null && account.sessionToken.equals(session)
					&& account.products.contains(product)) {
				send(exchange, 200, json("result", json("__type", "File", "name", product + ".zip",
						"url", "http://www.musicstore.example/data/data/" + product + ".zip")));
				return;
			}
		}
		send(exchange, 400, json("code", 141, "error", "Product " + product + " has not been paid for."));
	}

	private static void productZip(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/data/data/".length());
		File folder = new File(STORE, name.replaceFirst("\\.zip$", ""));
		if (!name.endsWith(".zip") || !folder.isDirectory()) {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			for (File score : folder.listFiles()) {
				out.putNextEntry(new ZipEntry(score.getName()));
				out.write(Files.readAllBytes(score.toPath()));
				out.closeEntry();
			}
		}
		send(exchange, 200, "application/zip", zip.toByteArray());
	}

	private static JSONObject body(HttpExchange exchange) throws IOException {
		try (InputStream in = exchange.getRequestBody()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	/** A JSON object of the given keys and values. */
	private static JSONObject json(Object... pairs) {
		JSONObject object = new JSONObject();
		try {
			for (int i = 0; i < pairs.length; i += 2)
				object.put((String) pairs[i], pairs[i + 1]);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return object;
	}

	private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
		send(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
