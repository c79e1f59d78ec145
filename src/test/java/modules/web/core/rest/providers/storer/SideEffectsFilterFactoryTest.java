/*
 * Starts Jetty on a free port with the REST configuration WebMain builds, sends JSON requests to
 * storer resources, and checks the header SideEffectsFilterFactory adds to list the paths a
 * request affected. The server is shared by both tests and stopped after them. send() waits for
 * the response before returning, so the headers can be read at once.
 */
package modules.web.core.rest.providers.storer;

import static org.junit.Assert.assertEquals;

import com.sun.jersey.spi.container.servlet.ServletContainer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import modules.web.core.WebMain;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ServletHolder;

public class SideEffectsFilterFactoryTest {
	private static Server server;
	private static int port;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port, which is read back from the connector after
		// start.
		server = new Server(0);
		Context ctx = new Context(server, "/", Context.NO_SESSIONS);
		// Every path goes to the Jersey servlet, so the storer paths reach the resources directly.
		ctx.addServlet(new ServletHolder(new ServletContainer(WebMain.createRestConfig())), "/*");
		server.start();
		port = server.getConnectors()[0].getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private static HttpURLConnection send(String method, String path, String json) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("Content-Type", "application/json");
		c.setDoOutput(true);
		OutputStream os = c.getOutputStream();
		os.write(json.getBytes("UTF-8"));
		os.close();
		// Reading the response code sends the request and waits for the answer before the headers
		// are read.
		c.getResponseCode();
		return c;
	}

	@Test
	public void relativePathsResolveAgainstTheRequest() throws Exception {
		HttpURLConnection c = send("POST", "/storer/players", "{\"name\":\"New Player\"}");
		assertEquals(204, c.getResponseCode());
		// The affected paths are resolved against the request path /storer/players, so they come
		// back as absolute paths.
		assertEquals("/storer/players, /storer/warnings", c.getHeaderField(SideEffectsFilterFactory.HEADER));
	}

	@Test
	public void placeholdersComeFromPathAndAnswer() throws Exception {
		HttpURLConnection c = send("PUT", "/storer/players/122/friend", "123");
		assertEquals(200, c.getResponseCode());
		// 122 is the id in the request path and 123 the value sent as the body; each fills a
		// different affected path.
		assertEquals("/storer/players, /storer/players/122, /storer/players/123", c.getHeaderField(SideEffectsFilterFactory.HEADER));
	}
}
