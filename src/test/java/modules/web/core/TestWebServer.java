/*
 * Starts, once per JVM, the web server process the tests talk to, and gives them small HTTP and
 * SQL helpers. start() starts TestServer and seeds the database. It then builds a scratch folder
 * of symbolic links to the working directory with its own passwords.xml, launches WebMain there
 * and waits for its start line in the log. request() calls start() first, so a test can send a
 * request without any setup. It writes a raw HTTP/1.0 request over a socket and splits the reply
 * into head and body. The public static ids that seed sets are what other tests use to build paths
 * and rows.
 */
package modules.web.core;

import common.server.TestServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import modules.EntityFactory;
import modules.common.impl.ColorImpl;
import modules.cup.iface.Cup;
import modules.cup.impl.CupImpl;
import modules.cup.impl.EditionDayImpl;
import modules.cup.impl.EditionImpl;
import modules.cup.impl.SportImpl;
import modules.cup.impl.SubCupImpl;
import modules.cup.impl.TournamentImpl;
import modules.web.website.impl.PageContentImpl;
import modules.web.website.impl.PageImpl;
import modules.web.website.impl.WebSiteImpl;
import modules.web.website.impl.menu.MenuItemImpl;

/**
 * The web server of the tests: the task server of TestServer with a small cup in its database (an
 * edition with one sport and two play days, a website "demo" with a start page, a user who may
 * edit the website), and modules.web.core.WebMain started as the program is, in a separate JVM in
 * a scratch folder beside it. Requests go to 127.0.0.1 with the Host header of the site asked for.
 */
public class TestWebServer {

	public static final Cup.Environment ENV = Cup.Environment.se;
	public static final String REG_HOST = "reg." + ENV.baseDomain();
	public static final String WEBSITE_HOST = "demo." + ENV.websiteDomain();
	public static final String EMAIL = "web@web.test";
	public static final String PASSWORD = "secret";
	/** The keys the web server's mail webhooks check their posts' signatures with. */
	public static final String MANDRILL_KEY = "web-mandrill", MAILGUN_KEY = "web-mailgun";
	/** The web server's regman secret, which keys the teams' override codes and overage secrets. */
	public static final String REGMAN_SECRET = "web-regman";

	/**
	 * Ids of the seeded rows, set by seed() inside start(); they stay 0 until start() has run.
	 */
	public static int language, currency, nation, cup, edition, subCup, tournament, website, user;

	/**
	 * Stays 0 until the web server is up; start() uses it as its run-once flag.
	 */
	private static int port;

	/**
	 * Synchronized, so concurrent callers start only one server; later calls just return the
	 * stored port.
	 */
	public static synchronized int start() throws Exception {
		if (port != 0)
			return port;
		int serverPort = TestServer.start();
		try (Connection c = TestServer.connect(TestServer.DATABASE)) {
			// Seeding happens before WebMain starts, so the cup is in the database before the
			// first request.
			seed(c);
		}
		// The port number is handed to WebMain through the webserver entry of passwords.xml.
		int webPort = freePort();
		Path root = Paths.get("").toAbsolutePath();
		Path dir = Files.createTempDirectory("cupman-testweb");
		// These three names get their own contents in the scratch folder; every other entry of the
		// working directory is linked, so WebMain finds the program's files by relative path.
		List<String> ownFiles = Arrays.asList("passwords.xml", "web", "images");
		for (File f : root.toFile().listFiles()) {
			if (!ownFiles.contains(f.getName()))
				Files.createSymbolicLink(dir.resolve(f.getName()), f.toPath());
		}
		// web/assets/uploads and the generated images (images/rendered, images/circles) are written
		// at run time, so web/ and images/ are folders of their own
		Files.createDirectories(dir.resolve("web/assets"));
		// Inside web/ everything except assets is linked; assets is a real folder, so files
		// written under it land in the scratch folder and not in the working copy.
		for (File f : root.resolve("web").toFile().listFiles()) {
			if (!f.getName().equals("assets"))
				Files.createSymbolicLink(dir.resolve("web").resolve(f.getName()), f.toPath());
		}
		Files.createDirectories(dir.resolve("images"));
		for (File f : root.resolve("images").toFile().listFiles()) {
			if (!f.getName().equals("rendered") && !f.getName().equals("circles"))
				Files.createSymbolicLink(dir.resolve("images").resolve(f.getName()), f.toPath());
		}
		// The system entry points WebMain at TestServer's port, and the webserver entry gives the
		// port it listens on. The regman and mail values match the public constants tests use to
		// derive codes or sign webhook posts.
		Files.write(dir.resolve("passwords.xml"), ("<passwords>\n"
				+ "\t<system><password><host>127.0.0.1</host><port>" + serverPort + "</port></password></system>\n"
				+ "\t<webserver><password><host>127.0.0.1</host><port>" + webPort + "</port></password></webserver>\n"
				+ "\t<master><password password=\"" + TestServer.MASTER + "\"/></master>\n"
				+ "\t<regman><password password=\"" + REGMAN_SECRET + "\"/></regman>\n"
				+ "\t<stripe><password><webhook_payouts_secret>whsec_web</webhook_payouts_secret></password></stripe>\n"
				+ "\t<intercom><password><client-secret>intercom_web</client-secret></password></intercom>\n"
				+ "\t<mail><password><mandrill-webhookkey>" + MANDRILL_KEY + "</mandrill-webhookkey><mandrill-webhookUrl>https://" + REG_HOST
				+ "/rest/mandrill</mandrill-webhookUrl><mailgun-signingkey>" + MAILGUN_KEY + "</mailgun-signingkey></password></mail>\n"
				+ "</passwords>\n").getBytes(StandardCharsets.UTF_8));

		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		// The child uses the same Java installation and class path as the test JVM. Its output and
		// errors go together into web.log, which the loop below polls.
		final Process web = new ProcessBuilder(java, "--add-exports", "java.desktop/sun.awt.image=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
				"modules.web.core.WebMain").directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("web.log").toFile()).start();
		// The hook destroys the child process when the test JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				web.destroy();
			}
		});
		// Rereads web.log every 200 ms for up to 60 seconds. A child that exits early, or a
		// timeout, ends the wait with an exception naming the log.
		long deadline = System.currentTimeMillis() + 60000;
		while (!new String(Files.readAllBytes(dir.resolve("web.log")), StandardCharsets.UTF_8).contains("Web server started")) {
			if (!web.isAlive() || System.currentTimeMillis() > deadline)
				throw new IllegalStateException("The web server did not start; see " + dir.resolve("web.log"));
			Thread.sleep(200);
		}
		// port is set only after the server is up, so a failed start leaves it 0.
		port = webPort;
		return port;
	}

	private static void seed(Connection c) throws SQLException {
		// reference rows of the built database
		language = intValue(c, "SELECT id FROM public.languages WHERE code = 'en'");
		currency = intValue(c, "SELECT id FROM public.currencies WHERE code = 'SEK'");
		nation = intValue(c, "SELECT id FROM public.nations WHERE code = 'se'");
		int color = create(c, "public.colorsCreate(0, ?)", ColorImpl.class);
		execute(c, "UPDATE public.colors SET name = 'Web red', red = 255 WHERE id = ?", color);
		cup = create(c, "cm.cupsCreate(0, ?, ?, ?, ?)", CupImpl.class, language, currency, language);
		execute(c, "UPDATE cm.cups SET name = 'Web Cup', alphaName = 'webcup', linkTo = 'WebSite', resultPresentation = 'Standard' WHERE id = ?", cup);
		edition = create(c, "cm.editionsCreate(0, ?, ?)", EditionImpl.class, cup);
		execute(c, "UPDATE cm.editions SET name = '2026', alphaName = '2026' WHERE id = ?", edition);
		int sport = create(c, "cm.sportsCreate(0, ?)", SportImpl.class);
		execute(c, "UPDATE cm.sports SET name = 'Football', alphaName = 'webfootball' WHERE id = ?", sport);
		subCup = create(c, "cm.subCupsCreate(0, ?, ?, ?)", SubCupImpl.class, cup, sport);
		execute(c, "INSERT INTO cm.rel_editionSubCups (editionId, subCupId) VALUES (?, ?)", edition, subCup);
		tournament = create(c, "cm.tournamentsCreate(0, ?, ?, ?)", TournamentImpl.class, edition, subCup);
		// Two edition days, day numbers 10 and 11, become play days with indexes 1 and 2 (day −
		// 9).
		for (int day = 10; day <= 11; day++) {
			int d = create(c, "cm.editionDaysCreate(0, ?, ?, ?, 7, 2026)", EditionDayImpl.class, edition, day);
			execute(c, "UPDATE cm.editionDays SET playDay = 1, index = ? WHERE id = ?", day - 9, d);
		}

		website = create(c, "web.webSitesCreate(0, ?, ?)", WebSiteImpl.class, cup);
		execute(c, "UPDATE web.webSites SET code = 'demo', title = 'Web Cup site', skin = 'clean' WHERE id = ?", website);
		int page = create(c, "web.pagesCreate(0, ?)", PageImpl.class);
		execute(c, "UPDATE web.pages SET siteId = ? WHERE id = ?", website, page);
		int content = create(c, "web.pageContentsCreate(0, ?, ?, ?)", PageContentImpl.class, page, language);
		execute(c, "UPDATE web.pageContents SET title = 'Welcome', menuTitle = 'Start', text = 'Hello from the web cup', url = 'start' WHERE id = ?", content);
		int menuItem = create(c, "web.menuItemsCreate(0, ?, ?, ?)", MenuItemImpl.class, website, page);
		execute(c, "UPDATE web.menuItems SET type = 'Start' WHERE id = ?", menuItem);

		user = TestServer.createUser(c, EMAIL, PASSWORD);
		// The admin row refers to the cup by commonId, not by id, hence the INSERT … SELECT.
		execute(c, "INSERT INTO cm.rel_cupAdmins (cupCommonId, email, resources) SELECT commonId, ?, 'webAdmin' FROM cm.cups WHERE id = ?", EMAIL, cup);
	}

	/** Runs a create routine with the class id of the entity class as its first parameter. */
	public static int create(Connection c, String call, Class<? extends modules.common.impl.EntityImpl> entityClass, Object... params) throws SQLException {
		// The class id goes in front of the caller's parameters. For cupsCreate(0, ?, ?, ?, ?)
		// with language, currency, language, the four placeholders get the class id, language,
		// currency and language.
		Object[] all = new Object[params.length + 1];
		all[0] = EntityFactory.lookupClassId(entityClass);
		System.arraycopy(params, 0, all, 1, params.length);
		try (PreparedStatement ps = prepare(c, "SELECT " + call, all); ResultSet rs = ps.executeQuery()) {
			// Only the first column of the first row is read: the id the routine returns.
			rs.next();
			return rs.getInt(1);
		}
	}

	private static int intValue(Connection c, String sql) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
			rs.next();
			return rs.getInt(1);
		}
	}

	public static void execute(Connection c, String sql, Object... params) throws SQLException {
		try (PreparedStatement ps = prepare(c, sql, params)) {
			ps.execute();
		}
	}

	/** The first column of the first row, or null. */
	public static Object value(String sql, Object... params) throws SQLException {
		// Each call opens and closes its own database connection.
		try (Connection c = TestServer.connect(TestServer.DATABASE); PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	private static PreparedStatement prepare(Connection c, String sql, Object... params) throws SQLException {
		PreparedStatement ps = c.prepareStatement(sql);
		// JDBC parameters are 1-based, hence i + 1.
		for (int i = 0; i < params.length; i++)
			ps.setObject(i + 1, params[i]);
		return ps;
	}

	/**
	 * status comes from the status line, head is the raw header block, bytes is the body, and body
	 * is those bytes decoded as UTF-8.
	 */
	public static class Answer {
		public int status;
		public String head;
		public String body;
		public byte[] bytes;

		/** The value of the first header of that name, or null. */
		public String header(String name) {
			// Names match without case; the value is everything after the colon, trimmed, so
			// "Set-Cookie: a=1; Path=/" gives "a=1; Path=/".
			for (String line : head.split("\r\n"))
				if (line.toLowerCase().startsWith(name.toLowerCase() + ":"))
					return line.substring(name.length() + 1).trim();
			return null;
		}
	}

	/**
	 * One HTTP/1.0 request to the web server for the given host; body and cookie may be null, and
	 * headers are further header lines ("Name: value").
	 */
	public static Answer request(String method, String host, String path, String contentType, String body, String cookie, String... headers) throws Exception {
		start();
		byte[] content = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		// An HTTP/1.0 request without keep-alive lets the reply be read up to the end of the
		// stream.
		StringBuilder req = new StringBuilder(method + " " + path + " HTTP/1.0\r\nHost: " + host + "\r\n");
		if (contentType != null)
			req.append("Content-Type: " + contentType + "\r\n");
		if (cookie != null)
			req.append("Cookie: " + cookie + "\r\n");
		for (String header : headers)
			req.append(header + "\r\n");
		// Content-Length is always sent, 0 for a null body, and the blank line ends the headers.
		req.append("Content-Length: " + content.length + "\r\n\r\n");
		try (Socket s = new Socket("127.0.0.1", port)) {
			OutputStream out = s.getOutputStream();
			out.write(req.toString().getBytes(StandardCharsets.UTF_8));
			out.write(content);
			out.flush();
			byte[] all = readAll(s.getInputStream());
			Answer a = new Answer();
			int split = 0;
			// Scans for the first CRLFCRLF. If none is found, split stops three bytes short of the
			// end, and the body start is clamped to the array's end, so the body is empty.
			while (split + 3 < all.length && !(all[split] == '\r' && all[split + 1] == '\n' && all[split + 2] == '\r' && all[split + 3] == '\n'))
				split++;
			a.head = new String(all, 0, split, StandardCharsets.UTF_8);
			a.bytes = Arrays.copyOfRange(all, Math.min(split + 4, all.length), all.length);
			a.body = new String(a.bytes, StandardCharsets.UTF_8);
			// The status is the second space-separated token, e.g. 302 from "HTTP/1.1 302 Found".
			a.status = Integer.parseInt(a.head.split(" ")[1]);
			return a;
		}
	}

	public static Answer get(String host, String path) throws Exception {
		return request("GET", host, path, null, null, null);
	}

	/** Logs the test user in on the host and returns the session cookie ("name=value"). */
	public static String login(String host) throws Exception {
		Answer a = request("POST", host, "/" + cup + ",rest/auth/login", "application/json", "{\"email\":\"" + EMAIL + "\",\"password\":\"" + PASSWORD + "\"}", null);
		// Only name=value is kept from Set-Cookie.
		return a.header("Set-Cookie").split(";")[0];
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		// read returns -1 at end of stream, which here comes when the server closes the
		// connection.
		while ((n = in.read(buf)) > 0)
			bytes.write(buf, 0, n);
		return bytes.toByteArray();
	}

	private static int freePort() throws IOException {
		// Port 0 makes the operating system choose a free port; the socket is closed before the
		// number is returned.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
