/*
 * Starts the desktop client. It puts the platform-specific SWT jar on the class path, sets locale,
 * time zone and the JFace crash handler, then connects to a server. A local server on port 9001
 * comes first and switches on testing mode; if that fails, remote hosts are tried. After that it
 * opens the database, logs the user in, lets them pick a cup and edition, and runs the main window
 * until it closes. A daemon thread meanwhile reads console commands. Every exit path cancels
 * GUI.timer first.
 */
package renterio.main;

import common.LetsEncryptCA;
import common.Util;
import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.CacheManagerListener;
import common.client.Client;
import common.client.ClientConnector;
import common.client.SWTClientConnector;
import common.context.Context;
import common.context.DeveloperClientContext;
import common.context.StatisticsDatabaseWrapper;
import common.log.Logga;
import common.privileges.HierarchyGuard;
import common.sportway.SportWayManager;
import common.translation.TranslationManager;

import db.Database;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.swing.UIManager;

import modules.common.iface.User;
import modules.common.impl.ClientInstallImpl;
import modules.common.impl.UserImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.impl.CupImpl;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.DeviceData;
import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.widgets.Display;

import renterio.Sleak;
import renterio.main.dialog.ChooseCupDialog;
import renterio.main.dialog.LoginDialog;
import renterio.main.dialog.OpenDialog;
import renterio.util.GUI;

public class SWTMain {
	

	public static boolean isWindows() {
		String osName = System.getProperty("os.name").toLowerCase();
		return osName.contains("win");
	}
	
	/**
	 * Any os.arch containing "64", such as "amd64", gives 64; "x86" gives 32.
	 */
	public static int bitness() {
		String osArch = System.getProperty("os.arch");
		return osArch.contains("64") ? 64 : 32;
	}
	
	public static void loadSwtJar() {
		Logga.Debug("Client", "Loading swt jar...");

		String swtFileName = "";
		try {
			String osName = System.getProperty("os.name").toLowerCase();
			String osArch = System.getProperty("os.arch").toLowerCase();
			// Reduces java.version to its major number: "1.8.0_291" becomes "8.0_291" and then
			// "8", while "17.0.2" becomes "17".
			String javaVersion = System.getProperty("java.version").replaceAll("^1\\.", "");
			if (javaVersion.indexOf('.') >= 0)
				javaVersion = javaVersion.substring(0, javaVersion.indexOf('.'));
			int version = Util.toInt(javaVersion);
			
			URLClassLoader classLoader = (URLClassLoader) SWTMain.class.getClassLoader();
			
			// addURL is protected on URLClassLoader, so it is reached by reflection and made
			// accessible.
			Method addUrlMethod = URLClassLoader.class.getDeclaredMethod("addURL", new Class[] { URL.class });
			addUrlMethod.setAccessible(true);
			
			// Windows with a major Java version above 6 selects the win10 jar and older Windows
			// selects win32. Windows 10 on Java 8 and amd64 gives "swt_win10_x64.jar", resolved
			// under lib/ relative to the working directory.
			String swtFileNameOsPart = osName.contains("windows") && version > 6 ? "win10" :
				osName.contains("win") ? "win32" :
						osName.contains("mac") ? "macosx" : osName.contains("linux") || osName.contains("nix") ? "linux_gtk" : "";
					
			String swtFileNameArchPart = osArch.contains("64") ? "x64" : "x86";
			swtFileName = "swt_" + swtFileNameOsPart + "_" + swtFileNameArchPart + ".jar";
			
			
			File file = new File("lib/" + swtFileName);
			if (!file.exists())
				throw new IOException("Could not find swt jar file. Looked for " + file.getAbsolutePath());
			
			URL swtFileUrl = file.toURL();
			
			addUrlMethod.invoke(classLoader, new Object[] { swtFileUrl });
					
			System.out.println("Might have loaded " + swtFileName);
			Logga.Debug("Client", "Might have loaded " + swtFileName);
		}
		catch (Exception e) {
			Logga.Debug("Client", "Unable to add the swt jar to the class path: " + swtFileName);
			Logga.Crash(e);
		}
	}
	
	public static void main(String[] args) {
		DeveloperClientContext context = new DeveloperClientContext();
		
		
		// Runs before Display or any dialog is used so that the SWT classes below can be found in
		// the added jar.
		loadSwtJar();


		Display.setAppName("CupManager");
		
		try {
			OS.CoInternetSetFeatureEnabled(21, 2, true);
		}
		catch (Exception ex) {
			// Do nothing.
		}
		LetsEncryptCA.init();
	
		Locale.setDefault(new Locale("sv"));
		TranslationManager.init();
		
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Stockholm"));
		
		DeviceData data = new DeviceData();
		data.tracking = true;
		
		Display display = new Display(data);
		
		// JFace passes exceptions thrown in its event loop here, so they are logged instead of
		// ending the client.
		Window.setExceptionHandler(new Window.IExceptionHandler() {
			
			@Override
			public void handleException(Throwable error) {
				Logga.Crash(error);
			}
		});
		
		LoginDialog ld = new LoginDialog(Display.getDefault().getActiveShell());

		
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception innerE) {
			innerE.printStackTrace();
		}
		
		String osName = System.getProperty("os.name").toLowerCase();
		String osArch = System.getProperty("os.arch").toLowerCase();
		String javaVersion = System.getProperty("java.version");
		Logga.Debug("Client", String.format("Running java version %s on %s %s", javaVersion, osName, osArch));
		
		Map<String, String> enviroment = System.getenv();
		Logga.Debug("Client", "" + enviroment.keySet());

		DeveloperClientContext.setContext(context);
		
		// For the local attempt, the connector only calls client.open and reports false on any
		// exception, which lets the code fall through to the remote hosts.
		context.setClientConnector(new ClientConnector() {
			@Override public boolean connect(Client client) {
				try {
					client.open();
					return true;
				}
				catch (Exception e) {
					return false;
				}
			}
		});
		
		boolean connected = context.open("localhost", 9001);
		if (!connected) {
			// The remote hosts use SWTClientConnector instead of the plain local one.
			context.setClientConnector(new SWTClientConnector());
			connected = context.open("app-server.example", 9001);

			if (!connected)
				connected = context.open("203.0.113.10", 80);
		}
		else {
			// Vi redigerar koden!
			context.setIsTesting(true);
		}
		// With no server reachable the client exits with status 1.
		if (!connected) {
			GUI.timer.cancel();
			System.exit(1);
		}
		
		// Opened only after a connection exists and before the login dialog.
		Database.open();
		
		System.setProperty("sun.awt.noerasebackground", "true");
		
		// Any result other than OK, such as a cancelled login, ends the process with that result
		// as exit code.
		int res = ld.open();
		if (res != Window.OK) {
			GUI.timer.cancel();
			System.exit(res);
		}
		
		
		Sleak sleak = new Sleak();
		sleak.open();
		
		ld.loginUser();
		
		
		CacheManager.me().register(new CacheManagerListener() {
			@Override public void reset() {}
			private int i = 0;
			@Override public void handle(CacheKey key) {
			}
		}, CacheManager.CacheListenerPriorities.search);
		
		// A daemon thread, so it never keeps the JVM alive after the window closes.
		new CommandThread().start();


		Edition openEdition = null;
		User user = Context.getContext().getUser();
		Context.getContext().setLanguage(TranslationManager.getLanguage());

		ChooseCupDialog cd = new ChooseCupDialog();
		if (cd.open() == Window.OK) {
			Cup cup = cd.getCup();
			// A cup from another environment is fetched again, along with the user by email, after
			// switching environments, so later calls use objects from that environment.
			if (cup.getEnvironment() != Cup.Environment.se) {
				Cup.Environment.connectToEnvironment(cup.getEnvironment());

				cup = CupImpl.byCommonId(cup.getCommonId());
				user = UserImpl.getUser(user.getEmail());
			}
			
			ClientInstallImpl.start();
			SportWayManager.me();
			openEdition = cup.getLatestEdition();
			
			cup.hasResource(user, Cup.Resources.cupAdmin);
			cup.hasResource(user, Cup.Resources.results);
			
			boolean limited = user.getUserArenaStrategy() == User.UserArenaStrategy.Limited;
			
			// Users passing isGod choose an edition in OpenDialog. Cancelling it sets openEdition
			// to null, so no main window opens.
			if (HierarchyGuard.isGod(user)) {
				OpenDialog od = new OpenDialog(cup);
				if (od.open() == Window.OK)
					openEdition = od.getSelectedEdition();
				else
					openEdition = null;
			}
		}
		
		// Stays null when the cup dialog is cancelled; the method then skips the window and only
		// cancels the timer.
		if (openEdition != null) {
			user.logAccess(User.LoginContext.Application, openEdition);
			Display.getCurrent().setWarnings(false);
			
			Context.getContext().setCupId(openEdition.getCup().getId());
			
			MainWindow window = new MainWindow(display);
			window.setEdition(openEdition);

			// open() blocks until the window closes, and only then is the display disposed.
			window.setBlockOnOpen(true);
			window.open();

			display.dispose();
		}
		
		GUI.timer.cancel();
	}
	
	
	private static class CommandThread extends Thread {

		public CommandThread() {
			setDaemon(true);
		}
		
		@Override
		public void run() {
			try {
				BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
				String cmd = "";
				// Reads lines until stdin ends. Each command runs in its own try so one failure
				// doesn't stop the loop.
				while ((cmd = r.readLine()) != null) {
					try {
						exec(cmd);
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		private void exec(String cmd) {
			System.out.println("CMD: " + cmd);
			if (cmd.equalsIgnoreCase("stats")) {
				ArrayList<Map.Entry<String, Integer>> list = new ArrayList<>(StatisticsDatabaseWrapper.durations.entrySet());
				Collections.<Map.Entry<String, Integer>>sort(list, new Comparator<Map.Entry<String, Integer>>() {

					@Override
					public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
						// Negated to sort by descending duration: {a=5, b=12} prints "b = 12" and
						// then "a = 5".
						return -Integer.compare(o1.getValue(), o2.getValue());
					}
				});
				
				for (Map.Entry<String, Integer> e : list)
					System.err.println(e.getKey() + " = " + e.getValue());
			}
		}
	}

}
