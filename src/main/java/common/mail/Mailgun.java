/*
 * Sends mail through Mailgun's HTTP API using one Jersey client. A static initializer builds that
 * client with basic-auth credentials, timeouts and a Gson JSON provider. Each send picks a sending
 * domain with MailgunOrMandrill.chooseDomain and posts the fields to apiUrl + domain +
 * "/messages", as a form or as multipart when there are attachments. The HTTP reply, or any
 * exception, is wrapped in a MailgunResponse so callers never see a thrown error.
 */
package common.mail;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;
import com.sun.jersey.core.util.MultivaluedMapImpl;
import com.sun.jersey.multipart.FormDataMultiPart;
import com.sun.jersey.multipart.file.StreamDataBodyPart;

import common.Password;
import common.PasswordManager;
import common.Util;
import common.log.Logga;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.List;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import modules.common.iface.MessageAttachment;

import org.apache.commons.lang.StringUtils;

public class Mailgun {

	/**
	 * Shared by every send; it is created once in the static initializer below.
	 */
	private static Client client;

	/**
	 * Ends in "/v2/" so that a domain and "/messages" can be appended directly.
	 */
	private static String apiUrl;

	/**
	 * Shape of Mailgun's JSON success body; Gson fills the fields by their names.
	 */
	private static class MessageAndId {
		public String message;
		public String id;
	}

	static {
		Password pwd = PasswordManager.get(PasswordManager.PasswordDomain.mail);

		String username = "api";
		// The user name is fixed as "api". The password is the entry's "apikey" value, or a fixed
		// literal when that value is absent.
		String password = Util.coalesce(pwd.getData("apikey"),"YOUR_MAILGUN_API_KEY");
		Logga.Debug("Mailgun", "Credentials: " + username + ":****");
		// Registering InternalJsonProvider is what lets ClientResponse.getEntity decode JSON into
		// MessageAndId.
		DefaultClientConfig conf = new DefaultClientConfig(InternalJsonProvider.class);
		client = Client.create(conf);
		client.setConnectTimeout(30 * 1000); // 30s timeout to connect
		client.setReadTimeout(30 * 1000);
		// The filter adds the basic-auth header to every request made through this client.
		client.addFilter(new HTTPBasicAuthFilter(username, password));
		// A mailgun-baseUrl in the mail entry takes the place of Mailgun's address (a stand-in).
		apiUrl = Util.coalesce(pwd.getData("mailgun-baseUrl"), "https://api.mailgun.net") + "/v2/";
	}

	public static class MailgunResponse implements MailgunOrMandrill.MailSendResponse {
		private final int httpStatus;
		private String message;
		private String id;

		/**
		 * On a 2xx reply the JSON body supplies message and id. On any other status the raw body
		 * text becomes the message and id stays null.
		 */
		public MailgunResponse(ClientResponse received) {
			httpStatus = received.getStatus();

			if (wasSuccess()) {
				MessageAndId mai = null;
				try {
					// If parsing fails, message and id stay null, but wasSuccess still reports
					// true because it looks only at the status.
					mai = received.getEntity(MessageAndId.class);
				} catch (Exception e) {
					// entity could not be read; leave message and id unset
				}

				if (mai != null) {
					this.message = mai.message;
					this.id = mai.id;
				}
			} else {
				String entity = "";
				try {
					entity = Util.readStream(received.getEntityInputStream());
				} catch (IOException e) {
					entity = "IOException while reading entity";
				}

				this.message = entity;
			}
		}

		/**
		 * Used for local failures with code 0, which wasSuccess treats as a failure.
		 */
		public MailgunResponse(int code, String message, String id) {
			this.httpStatus = code;
			this.message = message;
			this.id = id;
		}

		public boolean wasSuccess() {
			// For example, 200 and 299 count as success, while 300, 404 and 0 do not.
			return httpStatus >= 200 && httpStatus < 300;
		}

		public String getStatus() {
			// Returns either the success message or the error message,
			// depending on how the send mail operation worked.
			return message;
		}

		@Override
		public String getId() {
			return id;
		}

	}

	/**
	 * Gson based JSON reader and writer for the Jersey client.
	 */
	@Provider
	@Produces(MediaType.APPLICATION_JSON)
	public static class InternalJsonProvider implements MessageBodyReader<Object>, MessageBodyWriter<Object> {

		public static Gson GSON = null;

		static {
			final GsonBuilder b = new GsonBuilder();
			b.setPrettyPrinting();
			GSON = b.create();
		}

		@Override
		public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
			// Any Java type is accepted; only the media type must be JSON-compatible.
			return mediaType.isCompatible(MediaType.APPLICATION_JSON_TYPE);
		}

		@Override
		public Object readFrom(
				Class<Object> type, Type genericType,
				Annotation[] annotations, MediaType mediaType,
				MultivaluedMap<String, String> httpHeaders,
				InputStream in)
				throws IOException, WebApplicationException {

			// The reader is built without a charset, so the reply bytes are decoded with the
			// platform default.
			return GSON.fromJson(new InputStreamReader(in), genericType);
		}

		@Override
		public long getSize(Object obj, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
			// -1 tells Jersey that the length is unknown before writing.
			return -1; // size unknown
		}

		@Override
		public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
			return mediaType.isCompatible(MediaType.APPLICATION_JSON_TYPE);
		}

		@Override
		public void writeTo(Object data, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream out) throws IOException, WebApplicationException {
			// For "application/json; charset=UTF-8" this yields UTF-8. A missing or unsupported
			// charset falls back to the JVM default.
			String charsetname = mediaType.getParameters().get("charset");
			Charset charset = null;
			if (!StringUtils.isBlank(charsetname)) {
				try {
					charset = Charset.forName(charsetname);
				} catch (Exception e) {
					// unsupported charset: charset remains null and we fall back to the default
				}
			}
			if (charset == null) {
				charset = Charset.defaultCharset();
			}

			OutputStreamWriter osw = new OutputStreamWriter(out, charset);
			GSON.toJson(data, osw);
			// Flushes without closing, because the output stream belongs to Jersey.
			osw.flush();
		}
	}


	/**
	 * Posts a URL-encoded form. A null text or html part is left out, as are a blank reply-to
	 * address and an empty unsubscribe URL.
	 */
	public static MailgunResponse sendSimpleMessage(String fromName, String fromEmail, String replyToEmail, String toName, String toEmail, String subject, String text, String html, String blackListUrl) {

		// NOTE: The from MUST be sendable by the domain; the domain will be
		// looked up based on this from address!

		try {
			// Unless the sender's domain belongs to a known environment, the message is posted
			// under the fallback relay domain.
			String domain = MailgunOrMandrill.chooseDomain(fromEmail);

			WebResource webResource = client.resource(apiUrl + domain + "/messages");
			Logga.Debug("Mailgun", "URL: " + apiUrl + domain + "/messages");
			MultivaluedMapImpl formData = new MultivaluedMapImpl();
			formData.add("from", fromName + " <" + fromEmail + ">");

			// Add a Reply-To header to the mail.
			if (!StringUtils.isBlank(replyToEmail)) {
				// The reply-to address is paired with the sender's display name, not with a name
				// of its own.
				formData.add("h:Reply-To", fromName + " <" + replyToEmail + ">");
			}

			if (!StringUtils.isEmpty(blackListUrl)) {
				// Mailgun turns "h:"-prefixed fields into custom headers; the URL is wrapped in
				// angle brackets.
				formData.add("h:List-Unsubscribe", "<" + blackListUrl + ">");
			}

			formData.add("to", toName + " <" + toEmail + ">");
			formData.add("subject", subject);

			// Body can have a text version
			if (text != null) {
				formData.add("text", text);
			}

			// Body can have an html version
			if (html != null) {
				formData.add("html", html);
			}
			ClientResponse response = webResource.type(MediaType.APPLICATION_FORM_URLENCODED_TYPE).post(ClientResponse.class, formData);
			return new MailgunResponse(response);
		} catch (Exception e) {
			// Any failure, including timeouts and domain lookup errors, becomes a status-0
			// response that wasSuccess reports as failed.
			return new MailgunResponse(0, "Exception: " + e.getMessage(), null);
		}
	}

	/**
	 * Multipart variant of the method above. A null attachments list throws inside the try, so it
	 * ends as a status-0 response.
	 */
	public static MailgunResponse sendSimpleMessage(String fromName, String fromEmail, String replyToEmail, String toName, String toEmail, String subject, String text, String html, List<MessageAttachment> attachments, String blackListUrl) {

		// NOTE: The from MUST be sendable by the from email domain; the domain will be
		// looked up based on this from address!

		try {
			String domain = MailgunOrMandrill.chooseDomain(fromEmail);

			WebResource webResource = client.resource(apiUrl + domain + "/messages");
			Logga.Debug("Mailgun", "URL: " + apiUrl + domain + "/messages");
			FormDataMultiPart formData = new FormDataMultiPart();
			formData.field("from", fromName + " <" + fromEmail + ">");

			// Add a Reply-To header to the mail.
			if (!StringUtils.isBlank(replyToEmail)) {
				formData.field("h:Reply-To", fromName + " <" + replyToEmail + ">");
			}

			if (!StringUtils.isEmpty(blackListUrl)) {
				formData.field("h:List-Unsubscribe", "<" + blackListUrl + ">");
			}

			formData.field("to", toName + " <" + toEmail + ">");
			formData.field("subject", subject);

			// Body can have a text version
			if (text != null) {
				formData.field("text", text);
			}

			// Body can have an html version
			if (html != null) {
				formData.field("html", html);
			}

			for (MessageAttachment attachment : attachments) {
				// Each attachment is sent as an "attachment" part typed application/octet-stream,
				// whatever its real type is.
				formData.bodyPart(
						new StreamDataBodyPart("attachment", attachment.getStream(),
								attachment.getFilename(), MediaType.APPLICATION_OCTET_STREAM_TYPE));
			}

			ClientResponse response = webResource.type(MediaType.MULTIPART_FORM_DATA_TYPE).post(ClientResponse.class, formData);
			return new MailgunResponse(response);
		} catch (Exception e) {
			return new MailgunResponse(0, "Exception: " + e.getMessage(), null);
		}
	}
}
