/*
 * Starts the desktop client in two stages. With no arguments the process is only a launcher: it
 * forks a child JVM with a bundled or system Java, the right SWT jar and a chosen heap size. The
 * child runs with an argument ("run", "update" or "debug") and does the real work. It sets locale
 * and timezone, opens the server connection and database, and may hand off to a self-update. It
 * then logs the user in, lets them pick a cup and edition, and opens the main window until it
 * closes. The "run" and "update" modes relaunch each other through runUpdate, and each relaunch
 * ends the current process.
 */
package renterio.main;

import common.LetsEncryptCA;
import common.LocalTask;
import common.ProgressListener;
import common.T;
import common.Util;
import common.client.ClientInstallPinger;
import common.client.SWTClientConnector;
import common.context.ClientContext;
import common.context.Context;
import common.log.Logga;
import common.privileges.HierarchyGuard;
import common.translation.TranslationManager;
import common.update.Update;

import db.Database;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.swing.UIManager;

import modules.common.iface.ClientInstall;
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

import renterio.dialog.MessageDialog;
import renterio.dialog.ProgressDialog;
import renterio.main.dialog.ChooseCupDialog;
import renterio.main.dialog.LoginDialog;
import renterio.main.dialog.NoCupsDialog;
import renterio.main.dialog.OpenDialog;
import renterio.util.GUI;

public class ClientMain {

	/**
	 * Listens on standard input in debug mode so a developer can type commands into the running
	 * client; "threads" is the only command that does anything.
	 */
	private static class CommandThread extends Thread {
		public CommandThread() {
			// As a daemon, the blocked readLine never keeps the JVM alive after the main window
			// closes.
			setDaemon(true);
		}

		/**
		 * Reads lines until standard input ends; an exception from one command is printed and the
		 * loop goes on with the next line.
		 */
		@Override
		public void run() {
			BufferedReader r;
			try {
				r = new BufferedReader(new InputStreamReader(System.in));
				String cmd = "";
				while ((cmd = r.readLine()) != null) {
					try {
						exec(cmd);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * For "threads" (any case), writes every live thread with its state and stack to
		 * threads.log in the working directory, replacing the file each time; other commands are
		 * ignored.
		 */
		private void exec(String cmd) {
			if (cmd.equalsIgnoreCase("threads")) {
				Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();
				try {
					PrintWriter pw = new PrintWriter("threads.log");
					for (Thread t : threads.keySet()) {
						pw.println();
						pw.println("===========================");
						pw.println(t + " (" + t.getState() + ")");
						StackTraceElement[] stack = threads.get(t);
						for (StackTraceElement el : stack) {
							pw.println("\t" + el);
						}
					}
					pw.flush();
					pw.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * JVM flag added to every forked java command line: macOS needs SWT on the first thread, other
	 * systems get IPv4 preferred.
	 */
	private static String extraArgs;

	static {
		if (Util.isMac()) {
			extraArgs = "-XstartOnFirstThread";
		}
		else {
			extraArgs = "-Djava.net.preferIPv4Stack=true";
		}
	}


	/**
	 * Prefers a bundled JRE under jre/bin, relative to the working directory, and otherwise relies
	 * on "java" being on the PATH.
	 */
	private static String java() {
		File file = new File("jre/bin");
		if (file.exists()) {
			return "jre/bin/java";
		}
		return "java";
	}

	/**
	 * Builds the child's class path from the main jar and the SWT jar that fits the OS, Java
	 * version and architecture.
	 */
	private static String classpath() {

		String osName = System.getProperty("os.name").toLowerCase();
		String osArch = System.getProperty("os.arch").toLowerCase();
		// Normalises both version styles to the major number, e.g. "1.8.0_201" becomes "8.0_201"
		// and then "8", while "11.0.2" becomes "11".
		String javaVersion = System.getProperty("java.version").replaceAll("^1\\.", "");
		if (javaVersion.indexOf('.') >= 0) {
			javaVersion = javaVersion.substring(0, javaVersion.indexOf('.'));
		}
		int version = Util.toInt(javaVersion);

		String swtFileNameOsPart = "";
		// Windows with Java 7 or later gets the win10 SWT jar, and older Java gets win32. An
		// unrecognised OS leaves the part empty, giving a name like "swt__x64.jar".
		if (osName.contains("windows") && version > 6) {
			swtFileNameOsPart = "win10";
		}
		else if (osName.contains("win")) {
			swtFileNameOsPart = "win32";
		}
		else if (osName.contains("mac")) {
			swtFileNameOsPart = "macosx";
		}
		else if (osName.contains("linux") || osName.contains("nix")) {
			swtFileNameOsPart = "linux_gtk";
		}

		boolean is64 = osArch.contains("64");
		File file = new File("jre/bin");
		// With a bundled JRE, the bitness comes from Util.is64() instead of the os.arch text.
		if (file.exists()) {
			is64 = Util.is64();
		}
		String swtFileNameArchPart = is64 ? "x64" : "x86";
		String swtFileName = "swt_" + swtFileNameOsPart + "_" + swtFileNameArchPart + ".jar";

		// Example: Windows, Java 8, 64-bit gives "cupman.jar;lib/swt_win10_x64.jar".
		String classPath = "cupman.jar";
		// Uses the platform's path separator: ';' on Windows, ':' elsewhere.
		classPath += File.pathSeparator;
		classPath += "lib/" + swtFileName;

		return classPath;
	}

	public static void main(String[] args) {
		// No arguments means launcher mode: fork the real client and never reach the GUI code
		// below in this process.
		if (args.length == 0) {
			ClientContext.initLogga(true);

			try {
				// Heap sizes in MB tried in order. Each non-zero child exit moves to the next
				// size, and after 768 fails the launcher just returns.
				int[] memories = new int[] { 1024, 1024, 768 };

				for (int i = 0; i < memories.length; i++) {
					// A successful child makes fork call System.exit(0), so the return below is
					// only a fallback.
					if (fork_restart(java(), extraArgs, "-Xmx" + memories[i] + "m", "-Xms256m", "-Xss3m", "-Dfile.encoding=UTF8",
							"-Djava.util.Arrays.useLegacyMergeSort=true",
							"-cp", classpath(),
							"-Dswt.autoScale=exact",
							"renterio.main.ClientMain"
							,"run"
					) == 0) {
						return;
					}
				}
				return;
			}
			catch (Exception e) {
				System.out.println("Launch failed!");
				e.printStackTrace();
				System.exit(2);
			}
		}
		else if (args[0].equals("debug")) {
			ClientContext.initLogga(false);
			// Debug mode also accepts console commands through CommandThread.
			new CommandThread().start();
		}
		else {
			ClientContext.initLogga(false);
		}

		LetsEncryptCA.init();

		Display.setAppName("CupManager");

		try {
			// Uses a Windows-only SWT call; on other platforms the class is missing and the
			// NoClassDefFoundError is only logged.
			OS.CoInternetSetFeatureEnabled(OS.FEATURE_DISABLE_NAVIGATION_SOUNDS, OS.SET_FEATURE_ON_PROCESS, true);
		}
		catch (NoClassDefFoundError e) {
			Logga.Debug("Client", "Failed disabling clicksound " + e.getMessage());
		}
		catch (Exception e) {
			Logga.Debug("Client", "Failed disabling clicksound " + e.getMessage());
		}

		ClientContext context = new ClientContext();
		ClientContext.setContext(context);

		// Sends error output to stdout, so the launcher, which copies only the child's stdout
		// while it runs, shows errors as they happen.
		System.setErr(System.out);

		Locale.setDefault(new Locale("sv"));
		TranslationManager.init();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Stockholm"));

		Logga.Debug("Client", "Default encoding: " + Charset.defaultCharset());

		String osName = System.getProperty("os.name").toLowerCase();
		String osArch = System.getProperty("os.arch").toLowerCase();
		String javaVersion = System.getProperty("java.version");
		Logga.Debug("Client", String.format("Running java version %s on %s %s", javaVersion, osName, osArch));
		// Divides by 1000 twice for decimal megabytes, e.g. 268435456 bytes is logged as 268.
		Logga.Debug("Client", String.format("Runtime with %s", Runtime.getRuntime().totalMemory() / 1000 / 1000));

		Map<String, String> enviroment = System.getenv();
		if (enviroment.containsKey("_JAVA_OPTIONS")) {
			Logga.Debug("Client", String.format("_JAVA_OPTIONS: %s", enviroment.get("_JAVA_OPTIONS")));
		}
		Logga.Debug("Client", "Complete enviroment=" + enviroment);

		DeviceData data = new DeviceData();
		// Turns on SWT resource tracking for this display.
		data.tracking = true;
		Display display = new Display(data);

		// Routes exceptions that JFace windows do not handle to the crash log instead of losing
		// them.
		Window.setExceptionHandler(new Window.IExceptionHandler() {
			@Override
			public void handleException(Throwable error) {
				Logga.Crash(error);
			}
		});

		LoginDialog ld = new LoginDialog(Display.getDefault().getActiveShell());

		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		context.setClientConnector(new SWTClientConnector());
		// Tries the primary environment host on port 8080 first, then a fixed fallback host on
		// port 80; if both fail the client cancels the GUI timer and exits with status 1.
		boolean connected = context.open(Cup.Environment.se.doff(), 8080);
		if (!connected) {
			connected = context.open("203.0.113.10", 80);
		}
		if (!connected) {
			GUI.timer.cancel();
			System.exit(1);
		}
		Database.open();

		System.setProperty("sun.awt.noerasebackground", "true");

		Logga.Debug("Update", "Running update...");

		// Must run before login: in "run" or "update" mode it may relaunch the client and exit
		// this process.
		runUpdate(args);

		// Any result other than 0 from the login dialog quits the application.
		int res = ld.open();
		if (res != 0) {
			GUI.timer.cancel();
			System.exit(0);
		}
		ld.loginUser();

		Edition openEdition = null;

		User user = Context.getContext().getUser();

		List<Cup> userCups = CupImpl.getVisibleCupsForAdmin(user);
		// Zero cups only shows a notice; openEdition stays null, so no main window opens.
		if (userCups.size() == 0) {
			NoCupsDialog cd = new NoCupsDialog();
			cd.setBlockOnOpen(true);
			cd.open();
		}
		else if (userCups.size() == 1) {
			Cup cup = userCups.get(0);

			// A cup in another environment means reconnecting there and reloading both the cup and
			// the user from that server by common id and email.
			if (cup.getEnvironment() != Cup.Environment.se) {
				Cup.Environment.connectToEnvironment(cup.getEnvironment());
				cup = CupImpl.byCommonId(cup.getCommonId());
				user = UserImpl.getUser(user.getEmail());
			}
			ClientInstallImpl.start();
			Edition edition = cup.getLatestEdition();
			boolean cupAdmin = cup.hasResource(user, Cup.Resources.cupAdmin);
			boolean results = cup.hasResource(user, Cup.Resources.results);
			boolean limited = user.getUserArenaStrategy() == User.UserArenaStrategy.Limited;
			// Without the cupAdmin or results resource the single-cup path opens nothing.
			if (!(cupAdmin || results)) {
				edition = null;
			}

			// Users who pass HierarchyGuard.isGod choose the edition themselves; cancelling the
			// dialog opens nothing.
			if (HierarchyGuard.isGod(user)) {
				OpenDialog od = new OpenDialog(cup);
				if (od.open() == 0) {
					edition = od.getSelectedEdition();
				}
				else
					edition = null;
			}
			openEdition = edition;
		}
		else {
			ChooseCupDialog cd = new ChooseCupDialog();

			if (cd.open() == 0) {
				Cup cup = cd.getCup();
				if (cup.getEnvironment() != Cup.Environment.se) {
					Cup.Environment.connectToEnvironment(cup.getEnvironment());
					cup = CupImpl.byCommonId(cup.getCommonId());
					user = UserImpl.getUser(user.getEmail());
				}
				// Unlike the single-cup path, this branch records the login on the client install
				// and starts a pinger, and it applies no resource check before taking the latest
				// edition.
				ClientInstall install = ClientInstallImpl.getClient();
				install.logUserLogin(user);
				new ClientInstallPinger(GUI.isWindows(), install).start();
				openEdition = cup.getLatestEdition();

				if (HierarchyGuard.isGod(user)) {
					OpenDialog od = new OpenDialog(cup);
					if (od.open() == 0) {
						openEdition = od.getSelectedEdition();
					}
					else
						openEdition = null;
				}

			}
		}
		// Cup id and language are set on the context before the main window opens.
		if (openEdition != null) {
			Context.getContext().setCupId(openEdition.getCup().getId());
			Context.getContext().setLanguage(TranslationManager.getLanguage());

			user.logAccess(User.LoginContext.Application, openEdition);


			MainWindow window = new MainWindow(display);

			window.setEdition(openEdition);
			// Blocks here until the main window closes, after which the display is disposed.
			window.setBlockOnOpen(true);
			window.open();

			display.dispose();
		}
		GUI.timer.cancel();

	}

	/**
	 * Runs only for the launch modes given in args[0].
	 */
	private static void runUpdate(String[] args) {
		try {
			// "run" removes any old temporary jar. If an update is due, it copies cupman.jar to
			// cupman_tmp.jar and restarts in "update" mode.
			if (args[0].equals("run")) {
				File tmp = new File("cupman_tmp.jar");
				if (tmp.exists())
					tmp.delete();

				if (Update.shouldUpdate()) {
					Util.copyFile(new File("cupman.jar"), new File("cupman_tmp.jar"));
					System.out.println("Closing down, launching update...");

					Runtime.getRuntime().exec(java() + " " + extraArgs + " -cp " + classpath() + " renterio.main.ClientMain update");
					GUI.timer.cancel();
					System.exit(0);
				}
			}
			else if (args[0].equals("update")) {
				// "update" runs the update inside a progress dialog. The task's stored exception
				// is rethrown so the catch below reports it; on success the client restarts with
				// no arguments, which goes back through the launcher.
				ProgressDialog pd = new ProgressDialog(new LocalTask() {

					@Override
					public void run(ProgressListener pl) {
						try {
							new Update().execute(pl);
						}
						catch (SocketException e) {
							e.printStackTrace();
						}
						catch (IOException e) {
							e.printStackTrace();
						}
						catch (Error error) {
							error.printStackTrace();
						}
					}
				});
				pd.open();
				pd.run();
				RuntimeException e = pd.getTask().getException();
				if (e != null)
					throw e;
				Runtime.getRuntime().exec(java() + " " + extraArgs + " -cp " + classpath() + " renterio.main.ClientMain");
				GUI.timer.cancel();
				System.exit(0);
			}
			else if (!args[0].equals("debug")) {
				// Any other argument except "debug" is rejected with a message and a normal exit.
				MessageDialog.openMessage(T.T("Felaktig parameter!"), T.T("Du öppnade Cupmanager med en felaktig parameter"));
				GUI.timer.cancel();
				System.exit(0);
			}

		}
		catch (Exception e) {
			// Any failure in either mode is shown to the user and written to the crash log, and
			// the process exits with status 0.
			MessageDialog.openMessage(T.T("Misslyckades med uppdatering"),
					T.T("Uppdatering av Cup Manager misslyckades. Felmeddelande: X", e.getMessage()));
			Logga.Crash(e);
			GUI.timer.cancel();
			System.exit(0);
		}
	}

	/**
	 * Exit code 8 from the child makes it launch again with the same command; any other code is
	 * returned.
	 */
	private static int fork_restart(String... command) throws IOException {
		int i = 0;
		do {
			i = fork(command);
		}
		while (i == 8);
		return i;
	}

	/**
	 * Runs the command with _JAVA_OPTIONS removed from its environment, so those options do not
	 * override the heap and other flags given here.
	 */
	private static int fork(String... command) throws IOException {
		ProcessBuilder builder = new ProcessBuilder(command);
		if (builder.environment().containsKey("_JAVA_OPTIONS")) {
			builder.environment().remove("_JAVA_OPTIONS");
			Logga.Debug("Client", "Found _JAVA_OPTIONS, trying to remove in process");
		}
		Process p = builder.start();
		Logga.Debug("Client", "Launching: " + Arrays.toString(command) + " ...");
		// Copies the child's stdout to ours in 1024-byte chunks until it closes, which normally
		// means the child has ended.
		OutputStream out = System.out;
		InputStream in = p.getInputStream();
		byte[] buffer = new byte[1024];
		int len = in.read(buffer);

		while (len != -1) {
			out.write(buffer, 0, len);
			len = in.read(buffer);
		}
		try {
			p.waitFor();
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
		// A clean child exit ends the launcher too, so the return after System.exit is never
		// reached.
		if (p.exitValue() == 0) {
			System.exit(0);
			return 0;
		}
		// For a failed exit, prints the child's stderr once the child has finished, then returns
		// its code to the caller.
		Logga.Debug("Client", "Launch exited with value " + p.exitValue());
		System.err.println(Util.readStream(p.getErrorStream()));
		return p.exitValue();
	}
}
