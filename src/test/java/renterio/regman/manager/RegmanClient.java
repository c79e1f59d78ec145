package renterio.regman.manager;

import algorithm.SampleCup;

import common.T;
import common.client.Client;
import common.context.Context;
import common.server.TestServer;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import modules.common.iface.User;
import modules.common.impl.UserImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.CupAdmin;
import modules.cup.iface.Edition;
import modules.cup.usercup.UserCupManager;
import modules.web.core.TestWebServer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.ImageLinkButton;
import renterio.SelectionHandler;
import renterio.ClientFixture;
import renterio.main.ProgramPart;

/**
 * The client side of the registration tests: a sample cup (algorithm.SampleCup) administered by
 * a user of these tests with every resource, and a program part shown in a window of its own the
 * way MainWindow shows a tab (selection handler on the edition and sub-cup, content, prepare,
 * show). The display is the one of the test thread, as in ClientStartTest; modal dialogs are
 * answered by actions queued with whenShell before the click that opens them.
 */
public class RegmanClient {

	public static final String USER = "regman@client.test";

	private static boolean userCreated;

	public final Display display = ClientFixture.display();
	public final Shell shell;
	public final ProgramPart part;
	public final SelectionHandler sh;

	/**
	 * A sample cup (conference game template, one arena, the given number of teams), with the test
	 * user logged in as one of its admins with every resource and role Admin.
	 */
	public static SampleCup cup(int teams) throws Exception {
		// as in ClientMain, the display belongs to this thread before anything else can make it
		ClientFixture.display();
		SampleCup s = SampleCup.get(Edition.GameTemplates.conference, 1, teams, 0);
		if (!userCreated) {
			TestServer.createUser(USER, "secret");
			userCreated = true;
		}
		Client.login(USER, "secret");
		Context.getContext().setCupId(s.cup.getId());
		User user = UserImpl.getUser(USER);
		if (!s.cup.hasResource(user, Cup.Resources.regman)) {
			CupAdmin admin = UserCupManager.me().addCupAdmin(s.cup, user);
			UserCupManager.me().editCupAdmin(admin, "Admin", "", Arrays.asList(Cup.Resources.values()),
					Arrays.asList(CupAdmin.CupAdminRole.Admin), "");
		}
		return s;
	}

	public RegmanClient(ProgramPart part, SampleCup s) throws Exception {
		this.part = part;
		// windows that an earlier test left open would answer this client's clicks
		for (Shell left : display.getShells())
			left.dispose();
		shell = new Shell(display, SWT.SHELL_TRIM);
		shell.setLayout(new FillLayout());
		shell.setSize(1400, 900);
		sh = new SelectionHandler(s.edition, s.subCup) {
			@Override
			public void settingsChanged() {
				// as MainWindow's handler tells every built part
				if (RegmanClient.this.part instanceof RegistrationsPart)
					((RegistrationsPart) RegmanClient.this.part).settingsChanged();
			}
		};
		part.setSelectionHandler(sh);
		part.createContent(shell);
		part.getSelectionHandler().set(s.edition);
		part.getSelectionHandler().set(s.subCup);
		part.prepare();
		shell.open();
		part.show();
		shell.layout(true, true);
		// a dialog left open by a failing test would block the test run: after three minutes
		// every window is closed, and so is every window opened after that (a dialog closed this
		// way answers its first button, which may open the next) until the test closes the client
		final long deadline = System.currentTimeMillis() + 180000;
		display.timerExec(1000, new Runnable() {
			@Override
			public void run() {
				if (closed)
					return;
				display.timerExec(1000, this);
				if (System.currentTimeMillis() < deadline)
					return;
				for (Shell s : display.getShells()) {
					if (s.isDisposed())
						continue;
					List<String> texts = new ArrayList<String>();
					for (Control c : all(s, Control.class))
						if (text(c) != null && !text(c).isEmpty())
							texts.add(text(c) + (c.isVisible() ? "" : " (hidden)"));
					System.err.println("RegmanClient: the test ran past three minutes, closing \"" + s.getText() + "\" "
							+ (s.isVisible() ? "" : "(hidden) ") + texts);
					s.dispose();
				}
			}
		});
	}

	private boolean closed;

	/** The session cookie of the last page opened on the web. */
	public String cookie;

	/**
	 * Closes the window, after the updates that the test left queued have run on it; the updates
	 * that its background work posts after that are handled as ClientMain's window loop handles
	 * them, so that they don't fail the next test. Every other window it left open goes too (JFace's
	 * error dialog, a progress dialog's parent shell): the next test's clicks would find them.
	 */
	public void close() {
		try {
			settle();
		} finally {
			closed = true;
			for (Shell s : display.getShells())
				if (s != shell && !s.isDisposed())
					s.dispose();
			shell.dispose();
		}
		settle();
	}

	/**
	 * Runs the event loop until nothing has come for half a second (at most 30 s); what fails in it
	 * is logged, as ClientMain's exception handler logs it.
	 */
	public static void settle() {
		Display display = ClientFixture.display();
		long end = System.currentTimeMillis() + 30000;
		long idle = System.currentTimeMillis() + 500;
		while (System.currentTimeMillis() < Math.min(idle, end)) {
			try {
				if (display.readAndDispatch()) {
					idle = System.currentTimeMillis() + 500;
					continue;
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
				idle = System.currentTimeMillis() + 500;
				continue;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Runs the event loop until the condition holds, or fails after 60 s. */
	public void until(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			if (!ClientFixture.dispatch())
				Thread.sleep(20);
		}
	}

	/** Runs the event loop for the given time. */
	public void pump(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (!ClientFixture.dispatch())
				Thread.sleep(20);
		}
	}

	/**
	 * Clicks the visible link, link button or button with the text, in any visible window: a
	 * button gets a selection, a link (also the link of an ImageLinkButton, or a stack item) a
	 * mouse-up and an activation.
	 */
	public void click(String text) {
		Control c = find(text);
		if (c instanceof Button) {
			Button b = (Button) c;
			if ((b.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0)
				b.setSelection(!b.getSelection());
			b.notifyListeners(SWT.Selection, new Event());
		} else {
			c.notifyListeners(SWT.MouseUp, new Event());
			Event enter = new Event();
			enter.character = '\r';
			c.notifyListeners(SWT.KeyDown, enter);
		}
	}

	/**
	 * Clicks the action that opens a registration on the web and closes the browser dialog with the
	 * title that it opens; the page that the dialog's browser opened, as the web server of the tests
	 * answers it (its redirects followed with the session's cookie, kept in cookie).
	 */
	public TestWebServer.Answer onTheWeb(String action, String title) throws Exception {
		final String[] url = new String[1];
		whenShell(title, () -> {
			Shell dialog = window(title);
			url[0] = (String) all(dialog, Browser.class).get(0).getData("url");
			dialog.close();
		});
		click(action);
		until("the browser dialog", () -> url[0] != null);
		URL link = new URL(url[0]);
		TestWebServer.Answer page = TestWebServer.get(link.getHost(), link.getFile());
		cookie = page.header("Set-Cookie") == null ? null : page.header("Set-Cookie").split(";")[0];
		while (page.status == 302)
			page = TestWebServer.request("GET", link.getHost(), new URL(link, page.header("Location")).getFile(), null, null, cookie);
		return page;
	}

	/** Clicks the visible image button with the tool tip, in any visible window. */
	public void clickTip(String tip) {
		for (Shell s : display.getShells()) {
			if (!s.isVisible())
				continue;
			for (Control c : all(s, Control.class)) {
				if (c.isVisible() && tip.equals(c.getToolTipText())) {
					// an ImageLinkButton: its image button
					if (c instanceof ImageLinkButton)
						c = ((ImageLinkButton) c).getChildren()[0];
					Event up = new Event();
					up.x = 1;
					up.y = 1;
					c.notifyListeners(SWT.MouseUp, up);
					return;
				}
			}
		}
		throw new AssertionError("no button \"" + tip + "\" is shown");
	}

	/** The visible control (button, link, label) with the text, in any visible window. */
	public Control find(String text) {
		for (Shell s : display.getShells()) {
			if (!s.isVisible())
				continue;
			for (Control c : all(s, Control.class))
				if (c.isVisible() && text.equals(text(c)))
					return c;
		}
		throw new AssertionError("no control \"" + text + "\" is shown");
	}

	/** Whether a visible control shows the text. */
	public boolean shows(String text) {
		try {
			find(text);
			return true;
		} catch (AssertionError e) {
			return false;
		}
	}

	/** The visible window with the title; null when there is none. */
	public Shell window(String title) {
		for (Shell s : display.getShells())
			if (s.isVisible() && title.equals(s.getText()))
				return s;
		return null;
	}

	/**
	 * Queues the action for the moment a window with the title is shown (a modal dialog runs the
	 * event loop of its own, in which the action then runs).
	 */
	public void whenShell(final String title, final Runnable action) {
		display.timerExec(100, new Runnable() {
			@Override
			public void run() {
				if (shell.isDisposed())
					return;
				if (window(title) != null)
					action.run();
				else
					display.timerExec(100, this);
			}
		});
	}

	/**
	 * Answers every window with the title that is shown from now on until this client closes (a
	 * dialog that an import may ask many times).
	 */
	public void always(final String title, final Runnable action) {
		display.timerExec(100, new Runnable() {
			@Override
			public void run() {
				if (shell.isDisposed())
					return;
				if (window(title) != null)
					action.run();
				display.timerExec(200, this);
			}
		});
	}

	/**
	 * Chooses the item in the combo that follows the label (as an InputGrid lays them out) in the
	 * window, as a user would pick it.
	 */
	public static void choose(Shell window, String label, String item) {
		for (Combo combo : all(window, Combo.class)) {
			Control[] siblings = combo.getParent().getChildren();
			int i = Arrays.asList(siblings).indexOf(combo);
			if (i > 0 && label.equals(text(siblings[i - 1]))) {
				int index = Arrays.asList(combo.getItems()).indexOf(item);
				if (index < 0)
					throw new AssertionError("no \"" + item + "\" in " + Arrays.toString(combo.getItems()));
				combo.select(index);
				combo.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		throw new AssertionError("no choice \"" + label + "\"");
	}

	/** Queues the action for the moment a control with the text is shown. */
	public void whenShown(final String text, final Runnable action) {
		display.timerExec(100, new Runnable() {
			@Override
			public void run() {
				if (shell.isDisposed())
					return;
				if (shows(text))
					action.run();
				else
					display.timerExec(100, this);
			}
		});
	}

	/** The rows of the visible tables of the main window, each as its cells joined by " | ". */
	public List<String> rows(Composite parent) {
		List<String> rows = new ArrayList<String>();
		for (Table t : all(parent, Table.class)) {
			if (!t.isVisible())
				continue;
			for (int i = 0; i < t.getItemCount(); i++) {
				StringBuilder sb = new StringBuilder();
				for (int j = 0; j < Math.max(1, t.getColumnCount()); j++)
					sb.append(j > 0 ? " | " : "").append(t.getItem(i).getText(j));
				rows.add(sb.toString());
			}
		}
		return rows;
	}

	public static String text(Control c) {
		if (c instanceof Hyperlink)
			return ((Hyperlink) c).getText();
		if (c instanceof Button)
			return ((Button) c).getText();
		if (c instanceof Label)
			return ((Label) c).getText();
		// the message of a TitleAreaDialog
		if (c instanceof Text && (c.getStyle() & SWT.READ_ONLY) != 0)
			return ((Text) c).getText();
		if (c instanceof CLabel)
			return ((CLabel) c).getText();
		if (c instanceof Shell)
			return ((Shell) c).getText();
		return null;
	}

	public static <T extends Control> List<T> all(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Composite)
				found.addAll(all((Composite) c, type));
		}
		return found;
	}
}
