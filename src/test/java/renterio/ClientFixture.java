package renterio;

import algorithm.SampleCup;

import common.client.Client;
import common.context.Context;
import common.server.TestServer;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import modules.cup.iface.Edition;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

import renterio.ImageChooserViewer;
import renterio.main.MainWindow;
import renterio.main.ProgramPart;
import renterio.main.ProgressViewer;
import renterio.providers.ViewerHandler;

/**
 * What the client job tests share: the display of the test thread (as ClientStartTest gets it),
 * a god user logged in to the test server, the sample cup of the client jobs, the main window on
 * one of its parts, and finding and clicking widgets.
 */
public final class ClientFixture {

	/** One of the users that HierarchyGuard counts as god. */
	public static final String GOD = "staff1@company-a.example";
	public static final String PASSWORD = "secret";

	private ClientFixture() {
	}

	private static final Window.IExceptionHandler HANDLER;

	static {
		// As in ClientMain, what fails in a window's event loop is handled by the window's exception
		// handler, which logs it (a late update of a widget that a closed window disposed, say); a
		// failed check of a test step fails the test and closes the open shells, where JFace's own
		// handler would leave the dialog waiting.
		HANDLER = new Window.IExceptionHandler() {
			@Override
			public void handleException(Throwable t) {
				if (!failedCheck(t)) {
					t.printStackTrace();
					return;
				}
				for (Shell s : display().getShells())
					s.dispose();
				if (t instanceof Error)
					throw (Error) t;
				throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
			}
		};
		Window.setExceptionHandler(HANDLER);
		// a dialog that no step of a test answers would block the whole run: one left open for three
		// minutes is closed
		display().timerExec(1000, new Runnable() {
			private final Map<Shell, Long> opened = new WeakHashMap<Shell, Long>();

			@Override
			public void run() {
				long now = System.currentTimeMillis();
				for (Shell s : display().getShells()) {
					if ((s.getStyle() & (SWT.APPLICATION_MODAL | SWT.PRIMARY_MODAL | SWT.SYSTEM_MODAL)) == 0)
						continue;
					Long since = opened.putIfAbsent(s, now);
					if (since != null && now - since > 180000) {
						System.err.println("Closing the dialog \"" + s.getText() + "\", open for three minutes");
						s.dispose();
					}
				}
				display().timerExec(1000, this);
			}
		});
	}

	private static boolean failedCheck(Throwable t) {
		for (; t != null; t = t instanceof SWTException ? ((SWTException) t).throwable : t.getCause())
			if (t instanceof AssertionError)
				return true;
		return false;
	}

	/**
	 * One turn of the event loop, as the program's window loop runs it (see the handler above).
	 *
	 * @return false when there was nothing to do
	 */
	public static boolean dispatch() {
		try {
			return display().readAndDispatch();
		} catch (RuntimeException | AssertionError e) {
			HANDLER.handleException(e);
			return true;
		}
	}

	public static Display display() {
		return Display.getDefault();
	}

	/**
	 * The client jobs' sample cup: two days, three arenas, six teams and two lodgings, built
	 * once per test JVM.
	 */
	public static SampleCup sampleCup() throws Exception {
		display();
		return SampleCup.get(Edition.GameTemplates.conferencePlayoff, 3, 6, 2);
	}

	private static boolean scheduled;

	/**
	 * The sample cup with its groups drawn and their matches scheduled on the first day and saved,
	 * as the lot part and the schedule wizard do it; once per test JVM.
	 */
	public static SampleCup scheduledSampleCup() throws Exception {
		SampleCup s = sampleCup();
		if (!scheduled) {
			new algorithm.conference.StandardConferenceLotter(true).execute(s.category, new common.ProgressAdapter());
			for (modules.cup.iface.Division d : s.category.getDivisions())
				for (modules.cup.iface.Round r : d.getRounds())
					modules.schedule.impl.RoundSchedule.setRoundSchedule(s.category, ((modules.cup.iface.Conference) d).size(), r.rank(), s.edition.getPlayDays().get(0));
			renterio.schedulenew.bundle.cupmanager.ScheduleChanges changes = new renterio.schedulenew.bundle.cupmanager.ScheduleChanges();
			new algorithm.schedule.ConstraintScheduler(changes).execute(s.subCup, s.edition, new common.ProgressAdapter());
			changes.manifestChanges(new common.ProgressAdapter());
			scheduled = true;
		}
		return s;
	}

	/** Logs this client in as the god user, creating the user the first time. */
	public static void loginAsGod() throws Exception {
		display();
		TestServer.connect();
		try (Connection c = TestServer.connect(TestServer.DATABASE)) {
			PreparedStatement ps = c.prepareStatement("SELECT id FROM public.users WHERE email = ?");
			ps.setString(1, GOD);
			ResultSet rs = ps.executeQuery();
			if (!rs.next())
				TestServer.createUser(c, GOD, PASSWORD);
		}
		if (!Client.login(GOD, PASSWORD))
			throw new IllegalStateException("the god user could not log in");
	}

	/**
	 * Opens the main window on the edition, as ClientMain does after the cup choice, and shows
	 * the part of the given class.
	 */
	public static <T extends ProgramPart> T openPart(Edition edition, Class<T> type) throws Exception {
		Context.getContext().setCupId(edition.getCup().getId());
		// as in a new client, no part chosen in an earlier window of this JVM is restored (ViewerHandler
		// keeps the last choices in memory): a part's prepare may open a dialog for this edition
		for (String choices : new String[] { "entity_choices", "serial_choices", "string_choices" }) {
			Field f = ViewerHandler.class.getDeclaredField(choices);
			f.setAccessible(true);
			((Map<?, ?>) f.get(null)).clear();
		}
		// windows that an earlier test left open would answer this test's finds and clicks
		for (Shell s : display().getShells())
			s.dispose();
		MainWindow window = new MainWindow(display());
		window.setEdition(edition);
		window.setBlockOnOpen(false);
		window.open();
		final Shell shell = window.getShell();
		pumpUntil(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return !find(shell, ProgressViewer.class).isEmpty() && find(shell, ProgressViewer.class).get(0).getSelection() != null;
			}
		}, 60000);
		ProgressViewer viewer = find(shell, ProgressViewer.class).get(0);
		for (Object part : (Object[]) viewer.realViewer.getInput()) {
			if (type.isInstance(part)) {
				viewer.setSelection(part);
				pump(500);
				return type.cast(part);
			}
		}
		throw new IllegalStateException("no part " + type.getSimpleName());
	}

	/** Closes the main window's shell without MainWindow.close, which ends the process. */
	public static void dispose(MainWindow window) {
		if (window != null && window.getShell() != null && !window.getShell().isDisposed())
			window.getShell().dispose();
	}

	/** Runs the display's events until the condition holds; fails after the timeout. */
	public static void pumpUntil(BooleanSupplier condition, long timeoutMillis) {
		Display display = display();
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			if (!dispatch())
				display.sleep();
		}
	}

	/** Runs the display's events for a while. */
	public static void pump(long millis) {
		Display display = display();
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (!dispatch()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	/**
	 * Runs the step on the display once the next modal loop has started, that is after a dialog
	 * that the test opens next is showing.
	 */
	public static void later(Runnable step) {
		display().asyncExec(step);
	}

	/** The active shell, after the display has handled what is waiting. */
	public static Shell activeShell() {
		return display().getActiveShell();
	}

	/** Every control of the type under the parent, depth first. */
	public static <T extends Control> List<T> find(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Composite)
				found.addAll(find((Composite) c, type));
		}
		return found;
	}

	/** The button with the text under the parent. */
	public static Button button(Composite parent, String text) {
		for (Button b : find(parent, Button.class))
			if (b.getText().equals(text))
				return b;
		throw new AssertionError("no button " + text);
	}

	/**
	 * The control of the type beside the label of an input grid (the first one after a label with
	 * the text), under the parent.
	 */
	public static <T extends Control> T input(Composite parent, String label, Class<T> type) {
		Control[] children = parent.getChildren();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof CLabel && label.equals(((CLabel) children[i]).getText())) {
				for (int j = i + 1; j < children.length; j++) {
					if (type.isInstance(children[j]))
						return type.cast(children[j]);
					if (children[j] instanceof Composite && !find((Composite) children[j], type).isEmpty())
						return find((Composite) children[j], type).get(0);
				}
			}
		}
		for (Control c : children) {
			if (c instanceof Composite) {
				T found = inputOrNull((Composite) c, label, type);
				if (found != null)
					return found;
			}
		}
		throw new AssertionError("no input " + label);
	}

	private static <T extends Control> T inputOrNull(Composite parent, String label, Class<T> type) {
		try {
			return input(parent, label, type);
		} catch (AssertionError e) {
			return null;
		}
	}

	/**
	 * Clicks the wizard's Next (or Finish) button once it is enabled; returns when the next page
	 * shows.
	 */
	public static void next(Shell wizard) {
		for (Button b : find(wizard, Button.class)) {
			if (b.getText().equals(IDialogConstants.NEXT_LABEL) || b.getText().equals(IDialogConstants.FINISH_LABEL)) {
				// a page's checks may run in the background for a moment
				long end = System.currentTimeMillis() + 10000;
				while (!b.isEnabled() && System.currentTimeMillis() < end)
					pump(100);
				if (!b.isEnabled())
					throw new AssertionError("the wizard cannot go on: " + wizardMessage(wizard));
				click(b);
				return;
			}
		}
		throw new AssertionError("no next button");
	}

	/** The wizard's error or warning message, as it shows it. */
	public static String wizardMessage(Shell wizard) {
		StringBuilder text = new StringBuilder();
		for (Label l : find(wizard, Label.class))
			if (l.isVisible() && !l.getText().isEmpty())
				text.append(l.getText()).append(' ');
		return text.toString();
	}

	/** Clicks the image button: it acts when the mouse is released inside it. */
	public static void clickImage(renterio.ImageButton b) {
		Event e = new Event();
		e.x = 1;
		e.y = 1;
		b.notifyListeners(SWT.MouseUp, e);
	}

	/** Selects the widget, as a click does: a check box or radio button changes its state first. */
	public static void click(Widget w) {
		if (w instanceof Button && (((Button) w).getStyle() & (SWT.CHECK | SWT.RADIO | SWT.TOGGLE)) != 0)
			((Button) w).setSelection(!((Button) w).getSelection() || (((Button) w).getStyle() & SWT.RADIO) != 0);
		w.notifyListeners(SWT.Selection, new Event());
	}

	/** The tiles of the image chooser under the parent (the wizard's chapter bar is a canvas too). */
	public static Canvas tiles(Shell parent) {
		for (Canvas c : find(parent, Canvas.class))
			if (c.getClass().getEnclosingClass() == ImageChooserViewer.class)
				return c;
		throw new AssertionError("no image chooser");
	}

	/** Clicks a tile of an image chooser, whose tiles of equal width run from the left. */
	public static void clickTile(Canvas tiles, int index, int count) {
		Point size = tiles.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		Event e = new Event();
		e.button = 1;
		e.x = 10 + index * (size.x - 10) / count + 20;
		e.y = 20;
		tiles.notifyListeners(SWT.MouseDown, e);
	}
}
