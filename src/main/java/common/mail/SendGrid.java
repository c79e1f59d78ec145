/*
 * Posts outgoing mail to an HTTP mail API through one shared Jersey client, built once in the
 * static initializer with 30-second timeouts and basic authentication from an API key in the mail
 * password domain. Both sendSimpleMessage variants build the same from, reply-to, unsubscribe, to,
 * subject, text and html fields: one sends a url-encoded form, the other multipart form data that
 * also carries attachments. Both pick the sending domain with chooseDomain and wrap the reply, or
 * any exception, in a SendGridResponse. InternalJsonProvider lets the client read and write JSON
 * bodies with Gson.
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
import modules.cup.iface.Cup;

import org.apache.commons.lang.StringUtils;

public class SendGrid { // NO_UCD
	static private Client client;
	static private String apikey;
	
	static {
		// Runs once at class load; if reading the key throws, class initialization fails and every
		// later use of the class fails with it.
		Password pwd = PasswordManager.get(PasswordManager.PasswordDomain.mail);
		apikey = pwd.getData("sendgrid-apikey");
		
		// Configure Jersey client
		DefaultClientConfig conf = new DefaultClientConfig(InternalJsonProvider.class);
		// Registering InternalJsonProvider in the config is what lets SendGridResponse decode the
		// JSON reply into MessageAndId.
		client = Client.create(conf);
		client.setConnectTimeout(30000);
		client.setReadTimeout(30000);
		// Every request from this client carries basic auth with the fixed user name api and the
		// API key as password.
		client.addFilter(new HTTPBasicAuthFilter("api", apikey));
	}
	
	/**
	 * Shape of the JSON body on a successful reply; Gson fills the two fields by name.
	 */
	public static class MessageAndId {
		public String message;
		public String id;
	}
	
	public static class SendGridResponse {
		/**
		 * Holds 0 when no reply was received, which wasSuccess treats as failure.
		 */
		public final int httpStatus;
		public String message;
		public String id;
		
		public SendGridResponse(ClientResponse response) {
			this.httpStatus = response.getStatus();
			// On a 2xx status the body is parsed as JSON; if parsing fails the error is swallowed
			// and message and id stay null.
			if (wasSuccess()) {
				MessageAndId mai = null;
				try {
					mai = response.getEntity(MessageAndId.class);
				} catch (Exception e) {}
				if (mai != null) {
					this.message = mai.message;
					this.id = mai.id;
				}
			} else {
				// On any other status the raw body text becomes the message, so callers see the
				// API's own error text.
				String entity = "";
				try {
					entity = Util.readStream(response.getEntityInputStream());
				} catch (IOException e) {
					entity = "IOException while reading entity";
				}
				this.message = entity;
			}
		}
		
		/**
		 * Used when an exception occurs before a reply arrives, with code 0 and no id.
		 */
		public SendGridResponse(int code, String message, String id) {
			this.httpStatus = code;
			this.message = message;
			this.id = id;
		}
		
		public boolean wasSuccess() {
			// Any 2xx status counts as success, e.g. 200 and 299 pass while 199 and 300 fail.
			return httpStatus >= 200 && httpStatus < 300;
		}
	}
	
	@Provider
	@Produces(MediaType.APPLICATION_JSON)
	public static class InternalJsonProvider implements MessageBodyReader<Object>,
			MessageBodyWriter<Object> {
		/**
		 * Shared by all reads and writes; pretty printing only changes the layout of outgoing
		 * JSON.
		 */
		public static Gson GSON = null;
		
		static {
			// Create pretty printing GSON Object
			GsonBuilder builder = new GsonBuilder();
			builder.setPrettyPrinting();
			GSON = builder.create();
		}
		
		@Override
		public boolean isReadable(Class<?> type, Type genericType,
				Annotation[] annotations, MediaType mediaType) {
			return mediaType.isCompatible(MediaType.APPLICATION_JSON_TYPE);
		}
		
		@Override
		public Object readFrom(Class<Object> type, Type genericType,
				Annotation[] annotations, MediaType mediaType,
				MultivaluedMap<String, String> httpHeaders, InputStream in)
				throws IOException, WebApplicationException {
			// The reader decodes with the platform default charset, not with any charset named in
			// the media type.
			return GSON.fromJson(new InputStreamReader(in), genericType);
		}
		
		@Override
		public long getSize(Object obj, Class<?> type, Type genericType,
				Annotation[] annotations, MediaType mediaType) {
			// Returning -1 tells JAX-RS the length is unknown, so the body is written without a
			// precomputed size.
			return -1;
		}
		
		@Override
		public boolean isWriteable(Class<?> type, Type genericType,
				Annotation[] annotations, MediaType mediaType) {
			return mediaType.isCompatible(MediaType.APPLICATION_JSON_TYPE);
		}
		
		@Override
		public void writeTo(Object obj, Class<?> type, Type genericType,
				Annotation[] annotations, MediaType mediaType,
				MultivaluedMap<String, Object> httpHeaders, OutputStream out)
				throws IOException, WebApplicationException {
			// The charset parameter of the media type is used when present and valid; a missing,
			// blank or unknown name falls back to the JVM default charset.
			String charsetname = mediaType.getParameters().get("charset");
			Charset charset = null;
			
			if (!StringUtils.isBlank(charsetname)) {
				try {
					charset = Charset.forName(charsetname);
				} catch (Exception e) {}
			}
			if (charset == null) {
				charset = Charset.defaultCharset();
			}
			
			OutputStreamWriter osw = new OutputStreamWriter(out, charset);
			GSON.toJson(obj, osw);
			// Flushing is needed because the writer buffers; the underlying stream is left open
			// for Jersey to manage.
			osw.flush();
		}
		
	}
	
	public static SendGridResponse sendSimpleMessage(String fromName, String fromEmail,
			String replyToEmail, String toName, String toEmail,
			String subject, String text, String html, String blackListUrl) {
		
		try {
			// The chosen domain is part of the endpoint path, so the request goes to the messages
			// resource of either the sender's own domain or the default one.
			String domain = chooseDomain(fromEmail);
			WebResource webResource = client.resource("https://api.mailgun.net/v2/"+domain+"/messages");
			Logga.Debug("SendGrid", "URL: https://api.mailgun.net/v2/"+domain+"/messages");
			MultivaluedMapImpl formData = new MultivaluedMapImpl();
			formData.add("from", fromName + " <"+ fromEmail +">");
			// Reply-To reuses the sender's display name with the reply address and is skipped for
			// blank values, while the unsubscribe header is added for any non-empty URL, even one
			// of only spaces.
			if (!StringUtils.isBlank(replyToEmail)) {
				formData.add("h:Reply-To", fromName +" <"+ replyToEmail +">");
			}
			if (!StringUtils.isEmpty(blackListUrl)) {
				formData.add("h:List-Unsubscribe", "<"+ blackListUrl +">");
			}
			formData.add("to", toName + " <"+ toEmail +">");
			formData.add("subject", subject);
			// Null text or html is left out, so the API receives only the body parts that exist.
			if (text != null) {
				formData.add("text", text);
			}
			if(html != null){
				formData.add("html", html);
			}
			ClientResponse response = webResource.type("application/x-www-form-urlencoded").post(ClientResponse.class, formData);
			return new SendGridResponse(response);
		} catch (Exception e) {
			// Any exception, including a connection or read timeout, becomes a status-0 response
			// instead of propagating.
			return new SendGridResponse(0, "Exception: "+ e.getMessage(), null);
		}
	}

	
	private static String chooseDomain(String fromEmail) {
		// Takes everything after the last @; without an @, lastIndexOf gives -1 and the whole
		// string is used. That domain is kept only if some Cup.Environment reports it as its mail
		// domain for either flag value, otherwise the default domain is returned.
		int atIdx = fromEmail.lastIndexOf("@");
		String emailDomain = fromEmail.substring(atIdx + 1);
		String domain = "bulk.sender.example"; // default domain
		for (Cup.Environment e : Cup.Environment.values()) {
			if(e.mailDomain(true).equals(emailDomain) || e.mailDomain(false).equals(emailDomain)){
				domain = emailDomain;
			}
		}
		return domain;
	}
	
	public static SendGridResponse sendSimpleMessage(String fromName, String fromEmail,
			String replyToEmail, String toName, String toEmail,
			String subject, String text, String html, List<MessageAttachment> attachments, String blackListUrl) {

		try {
			String domain = chooseDomain(fromEmail);
			WebResource webResource = client.resource("https://api.mailgun.net/v2/"+domain+"/messages");
			Logga.Debug("SendGrid", "URL: https://api.mailgun.net/v2/"+domain+"/messages");
			FormDataMultiPart formData = new FormDataMultiPart();
			formData.field("from", fromName + " <"+ fromEmail +">");
			if (!StringUtils.isBlank(replyToEmail)) {
				formData.field("h:Reply-To", fromName +" <"+ replyToEmail +">");
			}
			if (!StringUtils.isEmpty(blackListUrl)) {
				formData.field("h:List-Unsubscribe", "<"+ blackListUrl +">");
			}
			formData.field("to", toName + " <"+ toEmail +">");
			formData.field("subject", subject);
			if (text != null) {
				formData.field("text", text);
			}
			if(html != null){
				formData.field("html", html);
			}

			// A null list throws here and comes back as an exception response; each attachment's
			// stream is sent as an octet-stream part named attachment with its file name.
			for (MessageAttachment attachment : attachments) {
				formData.bodyPart(new StreamDataBodyPart("attachment", attachment.getStream(),
						attachment.getFilename(), MediaType.APPLICATION_OCTET_STREAM_TYPE));
			}
			// Multipart form data is used because attachment streams cannot travel in a
			// url-encoded form.
			ClientResponse response = webResource.type(MediaType.MULTIPART_FORM_DATA_TYPE).post(ClientResponse.class, formData);
			return new SendGridResponse(response);
		} catch (Exception e) {
			return new SendGridResponse(0, "Exception: "+ e.getMessage(), null);
		}
	}
}
