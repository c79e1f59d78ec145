package outside;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import common.Password;
import common.PasswordManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;

import javax.activation.DataHandler;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;

/**
 * A stand-in for Mailgun's messages API (POST /v2/&lt;domain&gt;/messages), which
 * common.mail.Mailgun calls for every queued mail (DatabaseMailSender_Mailgun): the fields from,
 * to, subject, text, html and the h:Reply-To and h:List-Unsubscribe headers, as a form or, with
 * files in "attachment" parts, as multipart form data. It makes each message a mail (javax.mail)
 * and hands it on over SMTP to the mail server of the mail entry's host and port, so it lands in
 * that server's mailbox, and answers as Mailgun does: the message's id (its Message-ID, which the
 * sender stores as the mail's external reference and /rest/mailgun's webhooks name) and "Queued.
 * Thank you.". A message without a valid recipient or sender is refused with 400, as Mailgun
 * refuses it, and one that the mail server refuses with 500 and its reason. Mailgun reaches it
 * through the mailgun-baseUrl of the mail entry in passwords.default.xml, on this machine.
 *
 * <pre>
 * java -cp "$CP" outside.MailgunApi &amp;
 * </pre>
 */
public class MailgunApi {

	private static HttpServer server;

	private static Session session;

	public static void main(String[] args) throws IOException {
		start();
	}

	/**
	 * Listens on the port of the mailgun-baseUrl; returns at once if that port is already served
	 * (by this stand-in in another program).
	 */
	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		Password mail = PasswordManager.get(PasswordManager.PasswordDomain.mail);
		URI baseUrl = URI.create(mail.getData("mailgun-baseUrl"));
		try {
			server = HttpServer.create(new InetSocketAddress(baseUrl.getHost(), baseUrl.getPort()), 0);
		} catch (BindException e) {
			return;
		}
		Properties props = new Properties();
		props.put("mail.smtp.host", mail.getData("host"));
		props.put("mail.smtp.port", mail.getData("port"));
		session = Session.getInstance(props);
		server.createContext(baseUrl.getPath() + "/v2/", MailgunApi::answer);
		server.start();
	}

	private static void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String[] names = path.substring(path.indexOf("/v2/") + 4).split("/");
		if (!exchange.getRequestMethod().equals("POST") || names.length != 2 || !names[1].equals("messages")) {
			send(exchange, 404, "Not Found", null);
			return;
		}
		Map<String, List<String>> fields = new LinkedHashMap<>();
		List<MimeBodyPart> attachments = new ArrayList<>();
		String id = "<" + System.currentTimeMillis() + "." + UUID.randomUUID().toString().substring(0, 8) + "@" + names[0] + ">";
		try {
			read(exchange, fields, attachments);
			List<InternetAddress> to = new ArrayList<>();
			for (String value : fields.getOrDefault("to", List.of()))
				to.addAll(addresses(value));
			if (!fields.containsKey("to") || !fields.containsKey("from")) {
				send(exchange, 400, "'" + (fields.containsKey("to") ? "from" : "to") + "' parameter is missing", null);
				return;
			}
			List<InternetAddress> from = addresses(first(fields, "from"));
			if (to.isEmpty() || from.isEmpty()) {
				send(exchange, 400, "'" + (to.isEmpty() ? "to" : "from") + "' parameter is not a valid address. please check documentation", null);
				return;
			}

			MimeMessage message = new MimeMessage(session) {
				@Override
				protected void updateMessageID() throws MessagingException {
					setHeader("Message-ID", id);
				}
			};
			message.setFrom(from.get(0));
			message.setRecipients(MimeMessage.RecipientType.TO, to.toArray(new InternetAddress[0]));
			message.setSubject(first(fields, "subject"), "UTF-8");
			for (Map.Entry<String, List<String>> e : fields.entrySet()) {
				if (e.getKey().equals("h:Reply-To"))
					message.setReplyTo(addresses(e.getValue().get(0)).toArray(new InternetAddress[0]));
				else if (e.getKey().startsWith("h:"))
					message.setHeader(e.getKey().substring(2), MimeUtility.encodeText(e.getValue().get(0), "UTF-8", null));
			}
			MimeMultipart body = new MimeMultipart("alternative");
			if (fields.containsKey("text")) {
				MimeBodyPart text = new MimeBodyPart();
				text.setText(first(fields, "text"), "UTF-8");
				body.addBodyPart(text);
			}
			if (fields.containsKey("html")) {
				MimeBodyPart html = new MimeBodyPart();
				html.setText(first(fields, "html"), "UTF-8", "html");
				body.addBodyPart(html);
			}
			if (!attachments.isEmpty()) {
				MimeBodyPart alternative = new MimeBodyPart();
				alternative.setContent(body);
				body = new MimeMultipart("mixed");
				body.addBodyPart(alternative);
				for (MimeBodyPart attachment : attachments)
					body.addBodyPart(attachment);
			}
			message.setContent(body);
			Transport.send(message, to.toArray(new InternetAddress[0]));
		} catch (MessagingException e) {
			send(exchange, 500, "Not delivered to " + session.getProperty("mail.smtp.host") + ":" + session.getProperty("mail.smtp.port") + ": " + e, null);
			return;
		}
		send(exchange, 200, "Queued. Thank you.", id);
	}

	/** The fields of a form, or of multipart form data with its files in parts named attachment. */
	private static void read(HttpExchange exchange, Map<String, List<String>> fields, List<MimeBodyPart> attachments)
			throws IOException, MessagingException {
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		byte[] bytes;
		try (InputStream in = exchange.getRequestBody()) {
			bytes = in.readAllBytes();
		}
		if (!type.startsWith("multipart/form-data")) {
			for (String pair : new String(bytes, StandardCharsets.UTF_8).split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv.length == 2)
					fields.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
							.add(URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
			return;
		}
		MimeMultipart multipart = new MimeMultipart(new ByteArrayDataSource(bytes, type));
		for (int i = 0; i < multipart.getCount(); i++) {
			BodyPart part = multipart.getBodyPart(i);
			String name = new ContentDisposition(part.getHeader("Content-Disposition")[0]).getParameter("name");
			byte[] value;
			try (InputStream in = part.getInputStream()) {
				value = in.readAllBytes();
			}
			if (name.equals("attachment") || name.startsWith("attachment[")) {
				MimeBodyPart attachment = new MimeBodyPart();
				String filename = part.getFileName();
				attachment.setDataHandler(new DataHandler(new ByteArrayDataSource(value,
						Objects.requireNonNullElse(URLConnection.guessContentTypeFromName(filename), "application/octet-stream"))));
				attachment.setFileName(MimeUtility.encodeText(filename, "UTF-8", null));
				attachments.add(attachment);
			} else {
				fields.computeIfAbsent(name, k -> new ArrayList<>()).add(new String(value, StandardCharsets.UTF_8));
			}
		}
	}

	private static String first(Map<String, List<String>> fields, String name) {
		List<String> values = fields.get(name);
		return values == null ? null : values.get(0);
	}

	/** The addresses of a list such as "Anna <anna@club.test>, bo@club.test", with their names kept in UTF-8. */
	private static List<InternetAddress> addresses(String list) throws IOException {
		List<InternetAddress> addresses = new ArrayList<>();
		try {
			for (InternetAddress a : InternetAddress.parse(list, false)) {
				if (a.getAddress() == null || !a.getAddress().matches("[^@\\s]+@[^@\\s]+"))
					return List.of();
				addresses.add(new InternetAddress(a.getAddress(), a.getPersonal(), "UTF-8"));
			}
		} catch (AddressException e) {
			return List.of();
		}
		return addresses;
	}

	private static void send(HttpExchange exchange, int status, String message, String id) throws IOException {
		JsonObject answer = new JsonObject();
		if (id != null)
			answer.addProperty("id", id);
		answer.addProperty("message", message);
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
