/*
 * Starts the test web and server, logs in to its cup, routes HTTP through the local web port, then
 * uploads a generated 300 by 200 PNG to the test edition with WebImageIO and checks the image it
 * gives back and that its hash finds the stored record. The port must come from
 * TestWebServer.start before the proxy properties are set.
 */
package valberio.folder;

import static org.junit.Assert.assertEquals;

import common.Tuple;
import common.Util;
import common.client.Client;
import common.context.Context;
import common.server.TestServer;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import modules.EntityFactory;
import modules.cup.impl.EditionImpl;
import modules.web.core.TestWebServer;
import modules.web.website.impl.WebImageImpl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WebImageIOTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void anImageIsUploadedToTheEditionAndFoundByItsHash() throws Exception {
		int port = TestWebServer.start();
		TestServer.connect();
		Client.login(TestWebServer.EMAIL, TestWebServer.PASSWORD);
		Context.getContext().setCupId(TestWebServer.cup);
		// reg.<domain> is the web server of this machine
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);

		File file = tmp.newFile("goal.png");
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", file);
		String hash = Util.md5(file);

		Tuple<WebImageImpl, BufferedImage> uploaded = WebImageIO.upload(file.getName(), hash, ImageIO.createImageInputStream(file), 17,
				EntityFactory.get(TestWebServer.edition, EditionImpl.class));

		// The file is 300 pixels wide, so expecting 200 means upload returns a resized image, not
		// the file as read.
		assertEquals(200, uploaded.getSecond().getWidth());
		assertEquals(uploaded.getFirst().getId(), WebImageIO.find(hash).getId());
	}
}
