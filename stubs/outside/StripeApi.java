package outside;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import common.PasswordManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A stand-in for Stripe's API (/v1 of api.stripe.com), which common.stripe.StripeUtils calls
 * through stripe-java: creating an organizer makes it a test ("managed") account, and the
 * organizer and cup pages read it back. It keeps the accounts it is asked to make, in memory and
 * apart for each API key (so test and live keys see their own): create, retrieve, update and
 * list. It pays nothing: an account has charges and payouts off and stays unverified, a charge is
 * declined as an unpaid card is, and every other call (balances, payouts, transfers, refunds, bank
 * accounts, uploads) is refused as unknown. StripeUtils reaches it through the baseUrl of the
 * stripe entry in passwords.default.xml, whose keys are placeholders for it.
 *
 * <pre>
 * java -cp "$CP" outside.StripeApi &amp;
 * </pre>
 */
public class StripeApi {

	private static HttpServer server;

	/** The accounts by API key, then by id. */
	private static final Map<String, Map<String, JsonObject>> accounts = new ConcurrentHashMap<>();

	public static void main(String[] args) throws IOException {
		start();
	}

	/**
	 * Listens on the port of the stripe baseUrl; returns at once if that port is already served
	 * (by this stand-in in another program).
	 */
	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		URI baseUrl = URI.create(PasswordManager.get(PasswordManager.PasswordDomain.stripe).getData("baseUrl"));
		try {
			server = HttpServer.create(new InetSocketAddress(baseUrl.getHost(), baseUrl.getPort()), 0);
		} catch (BindException e) {
			return;
		}
		server.createContext(baseUrl.getPath() + "/v1/", StripeApi::answer);
		server.start();
	}

	private static void answer(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String[] names = path.substring(path.indexOf("/v1/") + 4).split("/");
		Map<String, JsonObject> own = accounts.computeIfAbsent(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")),
				k -> new ConcurrentHashMap<>());
		JsonObject params;
		try (InputStream in = exchange.getRequestBody()) {
			params = params(method.equals("POST") ? new String(in.readAllBytes(), StandardCharsets.UTF_8) : exchange.getRequestURI().getRawQuery());
		}
		JsonObject account = names.length == 2 && names[0].equals("accounts") ? own.get(names[1]) : null;

		if (names.length == 1 && names[0].equals("accounts") && method.equals("POST")) {
			String id = "acct_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
			account = JsonParser.parseString("{\"object\": \"account\", \"charges_enabled\": false, \"payouts_enabled\": false,"
					+ " \"details_submitted\": false, \"legal_entity\": {\"verification\": {\"status\": \"unverified\"}},"
					+ " \"verification\": {\"fields_needed\": []}, \"metadata\": {}, \"external_accounts\": {\"object\": \"list\","
					+ " \"data\": [], \"has_more\": false, \"url\": \"/v1/accounts/" + id + "/external_accounts\"}}").getAsJsonObject();
			account.addProperty("id", id);
			merge(account, params);
			own.put(id, account);
			send(exchange, 200, account);
		} else if (names.length == 1 && names[0].equals("accounts") && method.equals("GET")) {
			JsonObject list = JsonParser.parseString("{\"object\": \"list\", \"has_more\": false, \"url\": \"/v1/accounts\"}").getAsJsonObject();
			JsonArray data = new JsonArray();
			own.values().forEach(data::add);
			list.add("data", data);
			send(exchange, 200, list);
		} else if (account != null && method.equals("GET")) {
			send(exchange, 200, account);
		} else if (account != null && method.equals("POST")) {
			merge(account, params);
			send(exchange, 200, account);
		} else if (names.length == 1 && names[0].equals("charges") && method.equals("POST")) {
			send(exchange, 402, error("card_error", "card_declined", "Your card was declined."));
		} else {
			send(exchange, 404, error("invalid_request_error", null, "No such object or request: " + method + " " + path));
		}
	}

	/**
	 * The parameters of a form-encoded request as JSON: legal_entity[address][city]=x becomes
	 * {"legal_entity": {"address": {"city": "x"}}}, and an empty value null (as Stripe reads it).
	 */
	private static JsonObject params(String form) {
		JsonObject params = new JsonObject();
		if (form == null || form.isEmpty())
			return params;
		for (String pair : form.split("&")) {
			String[] kv = pair.split("=", 2);
			String[] keys = URLDecoder.decode(kv[0], StandardCharsets.UTF_8).replace("]", "").split("\\[");
			String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
			JsonObject into = params;
			for (int i = 0; i < keys.length - 1; i++) {
				if (!(into.get(keys[i]) instanceof JsonObject))
					into.add(keys[i], new JsonObject());
				into = into.getAsJsonObject(keys[i]);
			}
			into.add(keys[keys.length - 1], value.isEmpty() ? JsonNull.INSTANCE : new JsonPrimitive(value));
		}
		return params;
	}

	/** Sets the fields of from into into, field by field inside the objects they both have. */
	private static void merge(JsonObject into, JsonObject from) {
		for (Map.Entry<String, JsonElement> e : from.entrySet()) {
			if (e.getValue() instanceof JsonObject && into.get(e.getKey()) instanceof JsonObject)
				merge(into.getAsJsonObject(e.getKey()), (JsonObject) e.getValue());
			else
				into.add(e.getKey(), e.getValue());
		}
	}

	private static JsonObject error(String type, String code, String message) {
		JsonObject error = new JsonObject();
		error.addProperty("type", type);
		error.addProperty("code", code);
		error.addProperty("message", message);
		JsonObject answer = new JsonObject();
		answer.add("error", error);
		return answer;
	}

	private static void send(HttpExchange exchange, int status, JsonObject answer) throws IOException {
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
