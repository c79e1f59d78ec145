package modules.web.core;

import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import common.Password;
import common.PasswordManager;
import common.context.Context;
import common.context.DeveloperWebContext;
import common.log.ConsoleLoggaHandler;
import common.log.DatabaseLoggaHandler;
import common.log.Logga;
import common.log.MailLoggaHandler;

import db.Database;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Path;
import javax.ws.rs.ext.Provider;

import modules.cup.iface.Cup;
import modules.web.core.impl.WebContext;
import modules.web.core.rest.providers.storer.SideEffectsFilterFactory;
import modules.web.core.rewrite.DomainRewriteRule;
import modules.web.core.rewrite.ExternalDomainRewriteRule;
import modules.web.core.rewrite.PartsRewriteRule;
import modules.web.core.rewrite.Rewriter;
import modules.web.core.rewrite.ServiceRewriteRule;

import org.mortbay.jetty.Handler;
import org.mortbay.jetty.HttpConnection;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.handler.AbstractHandler;
import org.mortbay.jetty.handler.HandlerList;
import org.mortbay.jetty.handler.ResourceHandler;
import org.mortbay.jetty.nio.SelectChannelConnector;
import org.mortbay.jetty.servlet.ServletHolder;

/**
 * Starts the web server: pages, services and websites from the Velocity templates under
 * web/templates, the REST resources of modules.web.core.rest, generated images under /uploads and
 * the static files of web/assets (the static.* host). Its data comes through the task server,
 * which must be running. "WebMain dev" runs with the developer context.
 * Settings: webserver.host and webserver.port (where to listen) in passwords*.xml.
 */
public class WebMain {

	public static final String TEMPLATE_ROOT = "web/templates";
	public static final String ASSETS = "web/assets";
	public static final String REST_PACKAGE = "modules.web.core.rest";

	public static void main(String[] args) throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Stockholm"));
		boolean developer = args.length > 0 && args[0].equals("dev");
		Context.setContext(developer ? new DeveloperWebContext() : new common.context.WebContext());
		Logga.get().addHandler(new ConsoleLoggaHandler());
		Logga.get().addHandler(new MailLoggaHandler());
		Logga.get().addHandler(new DatabaseLoggaHandler());
		Database.open();

		Password pwd = PasswordManager.get(PasswordManager.PasswordDomain.webserver);
		Server server = start(pwd.getData("host"), Integer.parseInt(pwd.getData("port")));
		Logga.Debug("WebMain", "Web server started on " + pwd.getData("host") + ":" + pwd.getData("port"));
		server.join();
	}

	/**
	 * Builds and starts the Jetty server. Handlers are tried in order until one answers: the
	 * image builder (never answers itself), the butler (every host but static.*), the static files.
	 */
	public static Server start(String host, int port) throws Exception {
		final WebContext wc = new WebContext(TEMPLATE_ROOT);
		wc.setRewriter(createRewriter());
		// Velocity is set up (velocity.properties) with the application context, which must happen
		// before the first template is looked up.
		wc.getVelocityContext();

		Server server = new Server();
		SelectChannelConnector connector = new SelectChannelConnector();
		connector.setHost(host);
		connector.setPort(port);
		server.addConnector(connector);

		// The REST handler is not in the handler list: WebButler hands REST requests to it.
		org.mortbay.jetty.servlet.Context rest = new org.mortbay.jetty.servlet.Context(null, "/", org.mortbay.jetty.servlet.Context.NO_SESSIONS);
		rest.addServlet(new ServletHolder(new ServletContainer(createRestConfig())), "/*");
		rest.setServer(server);
		server.addLifeCycle(rest);

		final WebButler butler = new WebButler(wc, rest);

		ResourceHandler assets = new ResourceHandler();
		assets.setResourceBase(ASSETS);

		HandlerList handlers = new HandlerList();
		handlers.setHandlers(new Handler[] { new WebImageHandler(), new AbstractHandler() {
			@Override
			public void handle(String target, HttpServletRequest req, HttpServletResponse resp, int dispatch) throws IOException, ServletException {
				if (req.getServerName().startsWith("static."))
					return;
				long start = System.currentTimeMillis();
				butler.serve(req, resp);
				HttpConnection.getCurrentConnection().getRequest().setHandled(true);
				wc.getStatistics().observeRequest(target, System.currentTimeMillis() - start);
			}
		}, assets });
		server.setHandler(handlers);
		server.start();
		return server;
	}

	/**
	 * Roots by host: results.*, reg.*, login.*, parts.* of the base domain, the customer
	 * websites (code.websiteDomain), the cups' own domains, and /pages for any other host. The
	 * parts and services ids override the host's root.
	 */
	public static Rewriter createRewriter() {
		Cup.Environment env = Cup.Environment.getCurrent();
		Rewriter rewriter = new Rewriter();
		rewriter.addRule(new DomainRewriteRule("results." + env.baseDomain(), "/pages/result"));
		rewriter.addRule(new DomainRewriteRule("reg." + env.baseDomain(), "/pages/regman"));
		rewriter.addRule(new DomainRewriteRule("login." + env.baseDomain(), "/login"));
		rewriter.addRule(new DomainRewriteRule("parts." + env.baseDomain(), "/parts"));
		rewriter.addRule(new DomainRewriteRule("." + env.websiteDomain(), "/websites"));
		rewriter.addRule(new ExternalDomainRewriteRule());
		rewriter.addRule(new DomainRewriteRule("", "/pages"));
		rewriter.addRule(new PartsRewriteRule("/parts"));
		rewriter.addRule(new ServiceRewriteRule("/services"));
		return rewriter;
	}

	public static ResourceConfig createRestConfig() throws IOException {
		ResourceConfig config = new DefaultResourceConfig(findRestClasses());
		config.getProperties().put(ResourceConfig.PROPERTY_RESOURCE_FILTER_FACTORIES, SideEffectsFilterFactory.class.getName());
		// the WADL description needs a JAXB implementation, and nothing reads it
		config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
		return config;
	}

	/**
	 * The root resources and providers of the REST package. Jersey's own package scanning cannot
	 * read class files of this Java version, so the classes are listed here.
	 */
	public static Set<Class<?>> findRestClasses() throws IOException {
		Set<String> names = new HashSet<String>();
		String dir = REST_PACKAGE.replace('.', '/');
		Enumeration<URL> urls = WebMain.class.getClassLoader().getResources(dir);
		while (urls.hasMoreElements()) {
			URL url = urls.nextElement();
			if (url.getProtocol().equals("jar")) {
				JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
				for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
					String name = e.nextElement().getName();
					if (name.startsWith(dir + "/") && name.endsWith(".class"))
						names.add(name);
				}
			} else {
				File root = new File(URLDecoder.decode(url.getPath(), "UTF-8"));
				listClassFiles(root, dir, names);
			}
		}
		Set<Class<?>> classes = new HashSet<Class<?>>();
		for (String name : names) {
			try {
				Class<?> c = Class.forName(name.substring(0, name.length() - ".class".length()).replace('/', '.'), false, WebMain.class.getClassLoader());
				if (c.isAnnotationPresent(Path.class) || c.isAnnotationPresent(Provider.class))
					classes.add(c);
			} catch (Throwable e) {
				Logga.Crash(e);
			}
		}
		return classes;
	}

	private static void listClassFiles(File dir, String path, Set<String> names) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			if (f.isDirectory())
				listClassFiles(f, path + "/" + f.getName(), names);
			else if (f.getName().endsWith(".class"))
				names.add(path + "/" + f.getName());
		}
	}

	/**
	 * This machine's host name, for the mails of MailLoggaHandler.
	 */
	public static String getLocalHostname() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (IOException e) {
			return "unknown";
		}
	}
}
