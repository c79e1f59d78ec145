package common;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.MediaType;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.multipart.FormDataMultiPart;
import com.sun.jersey.multipart.file.StreamDataBodyPart;

/**
 * A multipart/form-data POST: file parameters and cookies are collected, then post() sends them
 * and returns the answer's body.
 */
public class ClientHttpRequest {

	private WebResource.Builder request;
	private Map<String, String> cookies = new LinkedHashMap<String, String>();
	private FormDataMultiPart form = new FormDataMultiPart();

	public ClientHttpRequest(String url) {
		request = Client.create().resource(url).type(MediaType.MULTIPART_FORM_DATA_TYPE);
	}

	public void setCookie(String name, String value) {
		cookies.put(name, value);
	}

	/**
	 * Adds the cookies set so far to the request.
	 */
	public void postCookies() {
		for (Map.Entry<String, String> cookie : cookies.entrySet()) {
			request = request.cookie(new Cookie(cookie.getKey(), cookie.getValue()));
		}
		cookies.clear();
	}

	public void setParameter(String name, String filename, InputStream is) {
		form.bodyPart(new StreamDataBodyPart(name, is, filename));
	}

	/**
	 * The image is sent in the format that the file name's extension names (png if it has none).
	 */
	public void setParameter(String name, String filename, BufferedImage image) throws IOException {
		String format = filename.contains(".") ? filename.substring(filename.lastIndexOf('.') + 1) : "png";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (!ImageIO.write(image, format, out)) {
			throw new IOException("No image writer for " + filename);
		}
		setParameter(name, filename, new ByteArrayInputStream(out.toByteArray()));
	}

	public InputStream post() throws IOException {
		try {
			return request.post(InputStream.class, form);
		} catch (UniformInterfaceException e) {
			throw new IOException(e);
		}
	}
}
