package modules.web.core.rest.providers;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.Charset;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import modules.web.core.WebRequest;

/**
 * Reads and writes the REST models as JSON with Gson (transient fields are left out). Before
 * writing, the {@link ExternalPath} fields are filled with URLs under the ids of the request, e.g.
 * "/123,en,rest/reg/5/teams/7". text/plain bodies are read the same way, so "true" or an enum name
 * fills a boolean or enum parameter; plain strings stay with Jersey's own reader.
 */
@Provider
@Produces(MediaType.APPLICATION_JSON)
@Consumes({ MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN })
public class GsonProvider implements MessageBodyReader<Object>, MessageBodyWriter<Object> {

	public static final Gson GSON = new Gson();

	@Context
	private HttpServletRequest req;

	private static boolean isOwnType(Class<?> type) {
		return !(type == String.class || type == byte[].class || type == char[].class || InputStream.class.isAssignableFrom(type) || Reader.class.isAssignableFrom(type)
				|| File.class.isAssignableFrom(type) || StreamingOutput.class.isAssignableFrom(type) || type.getName().startsWith("com.sun.jersey.")
				|| type.getName().startsWith("javax.xml.") || type.getName().startsWith("org.w3c."));
	}

	private static Charset charset(MediaType mediaType) {
		String cs = mediaType == null ? null : mediaType.getParameters().get("charset");
		try {
			if (cs != null)
				return Charset.forName(cs);
		} catch (Exception e) {
		}
		return Charset.forName("UTF-8");
	}

	@Override
	public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return isOwnType(type);
	}

	@Override
	public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, String> httpHeaders, InputStream in)
			throws IOException, WebApplicationException {
		return GSON.fromJson(new InputStreamReader(in, charset(mediaType)), genericType);
	}

	@Override
	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return isOwnType(type);
	}

	@Override
	public long getSize(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return -1;
	}

	@Override
	public void writeTo(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream out)
			throws IOException, WebApplicationException {
		final WebRequest wr = currentRequest();
		try {
			if (wr != null) {
				final String code = wr.getParam("code");
				final String consumer = wr.getParam("consumer");
				new Externalizer().externalizePaths(t, restPrefix(wr), new Externalizer.ExternalizerPathDecorator() {
					@Override
					public String decorate(String path) {
						// Clients let in by a code keep it on the URLs they are given.
						if (code != null)
							return path + "?code=" + code + "&consumer=" + consumer;
						return path;
					}
				});
			} else {
				new Externalizer().externalizePaths(t);
			}
		} catch (ReflectiveOperationException e) {
			throw new WebApplicationException(e);
		}
		Writer w = new OutputStreamWriter(out, charset(mediaType));
		GSON.toJson(t, genericType, w);
		w.flush();
	}

	/**
	 * The ids of the request with "rest", as a path prefix: "/123,en,rest/".
	 */
	public static String restPrefix(WebRequest wr) {
		return wr.getIds().getGenerator().rest(true).withSlash(false) + "/";
	}

	private WebRequest currentRequest() {
		WebRequest wr = null;
		try {
			wr = (WebRequest) req.getAttribute("WebRequest");
		} catch (RuntimeException e) {
			// outside a servlet request
		}
		return wr != null ? wr : WebRequest.getCurrent();
	}
}
