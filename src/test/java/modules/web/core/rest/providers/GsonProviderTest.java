/*
 * Calls GsonProvider directly, without a server, to check reading plain-text bodies and writing
 * JSON. read() passes null for the annotations and headers, which the provider is expected to
 * accept. The written Item carries an ExternalPath field, which shows the provider fills paths
 * while serializing.
 */
package modules.web.core.rest.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.ws.rs.core.MediaType;

import modules.web.website.iface.WebSite;

import org.junit.Test;

public class GsonProviderTest {

	@ExternalPath("storer/{id}")
	static class Item {
		int id = 3;
		/**
		 * A non-ASCII character, so the output shows whether the requested charset was used.
		 */
		String name = "å";
		/**
		 * Transient, so it must not appear in the JSON.
		 */
		transient String secret = "hidden";
		@ExternalPath
		String url;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object read(Class type, String body, MediaType mediaType) throws Exception {
		return new GsonProvider().readFrom(type, type, null, mediaType, null, new ByteArrayInputStream(body.getBytes("UTF-8")));
	}

	@Test
	public void plainTextFillsBooleanAndEnumParameters() throws Exception {
		// A plain-text body is parsed into the parameter's type: "true" into a boolean and an enum
		// constant from its name.
		assertEquals(true, read(boolean.class, "true", MediaType.TEXT_PLAIN_TYPE));
		assertEquals(WebSite.WebSiteBoxLocations.Sidebar, read(WebSite.WebSiteBoxLocations.class, "Sidebar", MediaType.TEXT_PLAIN_TYPE));
		// plain strings are left to Jersey's own reader
		assertFalse(new GsonProvider().isReadable(String.class, String.class, null, MediaType.TEXT_PLAIN_TYPE));
	}

	@Test
	public void writesJsonWithPathsAndWithoutTransientFields() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new GsonProvider().writeTo(new Item(), Item.class, Item.class, null, MediaType.valueOf("application/json;charset=iso8859-1"), null, out);
		// Decoded as ISO-8859-1 to match the charset in the media type; "å" takes one byte there.
		assertEquals("{\"id\":3,\"name\":\"å\",\"url\":\"storer/3\"}", out.toString("ISO-8859-1"));
	}
}
