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
			error(exchange, 404, 101, "Invalid username/password.");
			return;
		}
		if (account == null) {
			account = new Account();
			accounts.put(username, account);
		}
		if (account.password == null)
			account.password = password;
		account.sessionToken = UUID.randomUUID().toString();
		try {
			JSONObject user = new JSONObject().put("objectId", account.objectId).put("username", username)
					.put("sessionToken", account.sessionToken).put("gold", account.gold)
					.put("points", account.points).put("products", new JSONArray(account.products))
					.put("createdAt", "2026-01-01T00:00:00.000Z").put("updatedAt", "2026-01-01T00:00:00.000Z");
			send(exchange, 200, "application/json", user.toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private static synchronized void buyProduct(HttpExchange exchange) throws IOException {
		String product = body(exchange).optString("productid");
		String session = exchange.getRequestHeaders().getFirst("X-Parse-Session-Token");
		for (Account account : accounts.values()) {
			if (account.sessionToken != null && account.sessionToken.equals(session)
					&& account.products.contains(product)) {
				try {
					JSONObject file = new JSONObject().put("__type", "File").put("name", product + ".zip")
							.put("url", "http://www.musicstore.example/data/data/" + product + ".zip");
					send(exchange, 200, "application/json",
							new JSONObject().put("result", file).toString().getBytes(StandardCharsets.UTF_8));
				} catch (JSONException e) {
					throw new IOException(e);
				}
				return;
			}
		}
		error(exchange, 400, 141, "Product " + product + " has not been paid for.");
	}

	private static void productZip(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/data/data/".length());
		File folder = new File(STORE, name.replaceFirst("\\.zip$", ""));
		if (!name.endsWith(".zip") || name.contains("/") || !folder.isDirectory()) {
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

	private static void error(HttpExchange exchange, int status, int code, String message) throws IOException {
		try {
			send(exchange, status, "application/json", new JSONObject().put("code", code).put("error", message)
					.toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
