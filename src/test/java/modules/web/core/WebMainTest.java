/*
 * Starts the test web server once, then checks pages over HTTP with TestWebServer.get and the
 * static ids TestWebServer holds for its cup and edition. It covers the website host's start page,
 * a backup service text, a PDF print, a 404 page, and a QR code image served from the static host
 * and read back with ZXing.
 */
package modules.web.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import common.server.TestServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.sql.Connection;

import javax.imageio.ImageIO;

import modules.common.impl.QrCodeImpl;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web server as WebMain starts it: a customer website page, services, a missing page and a
 * generated image served from the static host.
 */
public class WebMainTest {

	/**
	 * Runs once before any test of the class, so the tests call TestWebServer.get without starting
	 * the server themselves.
	 */
	@BeforeClass
	public static void start() throws Exception {
		TestWebServer.start();
	}

	@Test
	public void websitePageIsRenderedWithTheSkinAndMenu() throws Exception {
		TestWebServer.Answer a = TestWebServer.get(TestWebServer.WEBSITE_HOST, "/");
		assertEquals(200, a.status);
		assertTrue(a.body, a.body.contains("<h2>Welcome</h2>"));
		assertTrue(a.body, a.body.contains("Hello from the web cup"));
		assertTrue(a.body, a.body.contains(">Start</a>"));
	}

	@Test
	public void serviceAnswersWithTheCupStructure() throws Exception {
		int cup = TestWebServer.cup;
		// The cup id appears twice: before ",service" in the path, and again in the cupId query
		// parameter.
		TestWebServer.Answer a = TestWebServer.get(TestWebServer.REG_HOST, "/" + cup + ",service/backup/GetCupStructure?cupId=" + cup);
		assertEquals(200, a.status);
		// These fragments tie the answer to the name of TestWebServer's cup and the id and year of
		// its edition.
		assertTrue(a.body, a.body.contains("cups:" + cup + ",'Web Cup'"));
		assertTrue(a.body, a.body.contains("editions:" + TestWebServer.edition + ",'2026'," + cup));
	}

	@Test
	public void pdfServicePrintsWithTheXsltTemplate() throws Exception {
		int edition = TestWebServer.edition;
		// pw names the print wrapper class, xslt the template and ids the entity to print, here
		// the edition itself.
		TestWebServer.Answer a = TestWebServer.get(TestWebServer.REG_HOST, "/" + TestWebServer.cup + "," + edition
				+ ",service/PdfService?pw=modules.cup.wrap.EditionPostPrintWrapper&xslt=edition_leaders.xslt&ids=" + edition);
		assertEquals(200, a.status);
		assertTrue(a.head, a.header("Content-Type").startsWith("application/pdf"));
		// Every PDF file starts with "%PDF", so this checks the body itself as well as the content
		// type.
		assertTrue(a.body.startsWith("%PDF"));
	}

	@Test
	public void missingPageAnswersTheNotFoundPage() throws Exception {
		TestWebServer.Answer a = TestWebServer.get(TestWebServer.WEBSITE_HOST, "/no-such-page");
		assertEquals(404, a.status);
		assertTrue(a.body, a.body.contains("/no-such-page was not found"));
	}

	@Test
	public void qrImageIsBuiltAndServedFromTheStaticHost() throws Exception {
		int qr;
		try (Connection c = TestServer.connect(TestServer.DATABASE)) {
			// The QR code row is inserted for the edition through the database function, and the
			// connection is closed before the request; qr is the new row's id.
			qr = TestWebServer.create(c, "public.qrcodesCreate(0, ?, 'WEBQR1', ?)", QrCodeImpl.class, TestWebServer.edition);
		}
		// The file name carries the id and the size; 120x120 is checked below as the image width.
		TestWebServer.Answer a = TestWebServer.get("static." + TestWebServer.ENV.baseDomain(), "/uploads/qr," + qr + ",120x120.png");
		assertEquals(200, a.status);
		assertEquals("image/png", a.header("Content-Type"));
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(a.bytes));
		assertEquals(120, image.getWidth());
		// getRGB fills the array row by row with a scan width equal to the image width, the layout
		// RGBLuminanceSource expects.
		int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)));
		assertEquals("cupmanageradmin://qr/WEBQR1", new QRCodeReader().decode(bitmap).getText());
	}
}
