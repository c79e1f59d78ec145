package outside;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import common.Password;
import common.PasswordManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A stand-in for BeepSend's SMS gateway (GET /gateway.php?user=&amp;pass=&amp;from=&amp;to=&amp;message=,
 * parameters in ISO-8859-1), which common.sms.SMSSender_BeepSend calls for every SMS of the
 * production server (the client's SMS messages, the check-in SMS). It sends nothing to a phone:
 * it keeps each SMS, with its reference, time, sender and receiver, at the end of the file sms.txt
 * in its working folder (SENT_FILE), where a user reads what was sent, and answers the SMS's
 * reference, which the sender stores as the SMS's external reference. A login other than the sms
 * entry's user and password is answered with the error code "E1", a missing receiver with "E2"
 * (SMSSender_BeepSend takes an answer beginning with "E" as a failure). SMSSender_BeepSend reaches
 * it through the baseUrl of the sms entry in passwords.default.xml, on this machine.
 *
 * <pre>
 * java -cp "$CP" outside.BeepSendGateway &amp;
 * </pre>
 */
public class BeepSendGateway {

	public static final Path SENT_FILE = Paths.get("sms.txt");

	private static HttpServer server;

	private static Password login;

	private static final AtomicLong references = new AtomicLong(System.currentTimeMillis());

	public static void main(String[] args) throws IOException {
		start();
	}

	/**
	 * Listens on the port of the sms baseUrl; returns at once if that port is already served (by
	 * this stand-in in another program).
	 */
	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		login = PasswordManager.get(PasswordManager.PasswordDomain.sms);
		URI baseUrl = URI.create(login.getData("baseUrl"));
		try {
			server = HttpServer.create(new InetSocketAddress(baseUrl.getHost(), baseUrl.getPort()), 0);
		} catch (BindException e) {
			return;
		}
		server.createContext(baseUrl.getPath() + "/gateway.php", BeepSendGateway::answer);
		server.start();
	}

	private static void answer(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<>();
		for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.ISO_8859_1) : "");
		}
		String answer;
		if (!login.getUsername().equals(params.get("user")) || !login.getPassword().equals(params.get("pass"))) {
			answer = "E1 Wrong user or password";
		} else if (params.getOrDefault("to", "").isEmpty()) {
			answer = "E2 No receiver";
		} else {
			answer = String.valueOf(references.incrementAndGet());
			String sms = "SMS " + answer + " " + new Date() + " from " + params.get("from") + " to " + params.get("to") + "\n"
					+ params.getOrDefault("message", "") + "\n\n";
			synchronized (BeepSendGateway.class) {
				Files.write(SENT_FILE, sms.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			}
		}
		byte[] body = answer.getBytes(StandardCharsets.ISO_8859_1);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
