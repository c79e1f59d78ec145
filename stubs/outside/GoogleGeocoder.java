package outside;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import common.PasswordManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * A stand-in for Google's geocoding web service (/maps/api/geocode/json), which
 * common.geocode.Geocode calls whenever an address is saved (CupBuilder, the location and club
 * forms). It holds no place data, so it finds no place: every request gets the answer the real
 * service gives for an address it cannot place, status ZERO_RESULTS, and the address is kept
 * without coordinates. Geocode reaches it through the baseUrl of the googlemaps entry in
 * passwords.default.xml, on this machine.
 *
 * <pre>
 * java -cp "$CP" outside.GoogleGeocoder &amp;
 * </pre>
 */
public class GoogleGeocoder {

	private static HttpServer server;

	public static void main(String[] args) throws IOException {
		start();
	}

	/**
	 * Listens on the port of the googlemaps baseUrl; returns at once if that port is already served
	 * (by this stand-in in another program).
	 */
	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		URI baseUrl = URI.create(PasswordManager.get(PasswordManager.PasswordDomain.googlemaps).getData("baseUrl"));
		try {
			server = HttpServer.create(new InetSocketAddress(baseUrl.getHost(), baseUrl.getPort()), 0);
		} catch (BindException e) {
			return;
		}
		server.createContext(baseUrl.getPath() + "/maps/api/geocode/json", GoogleGeocoder::answer);
		server.start();
	}

	private static void answer(HttpExchange exchange) throws IOException {
		byte[] body = "{\"status\": \"ZERO_RESULTS\", \"results\": []}".getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
