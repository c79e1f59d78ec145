package renterio.dialog;

import com.google.gson.Gson;

import common.Runnable1;
import common.Util;
import common.context.Context;
import common.log.Logga;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import modules.common.iface.User;
import modules.cup.iface.Cup;
import modules.cup.iface.CupAdmin;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.browser.VisibilityWindowListener;
import org.eclipse.swt.browser.WindowEvent;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import renterio.main.ProgramPart;
import renterio.util.BrowserUtil;
import renterio.util.GUI;

/**
 * Non-blocking window that hosts the Intercom page in a browser and pushes user state into it once
 * per page load.
 */
public class IntercomWindow extends Window
{
	/**
	 * Gson serializes these field names as-is into the JSON passed to setState. Renaming a field
	 * changes the key the page receives.
	 */
	public static class IntercomWindowUser {
		public String email;
		public String name;
		public String phone;
		
		public long createdAt;
	}
	public static class IntercomWindowCup {
		public String name;
		public int id;
		
		public long createdAt;
		public long firstPlayDate;
		
		public String modules;
	}
	public static class IntercomWindowState {
		public IntercomWindowUser user;
		public IntercomWindowCup cup;
		public String programPart;
		public String lang;
	}

	private String url;
	private boolean didSetState = false;
	private List<Runnable1<Integer>> unreadCountChangeListeners = new ArrayList<>();

	/*
	 * Unread count changes are cached. While the shell is active the latest
	 * count is passed on; otherwise the highest count seen is kept.
	 */
	private int trueUnreadCount;
	private int visibleUnreadCount;
	private boolean isShellActive;

	private Browser browser;

	public IntercomWindow(Shell shell, String url)
	{
		// The shell argument is not used, so the window is created without a parent.
		super((Shell)null);
		this.url = url;
	}

	@Override
	protected void setShellStyle(int newShellStyle)
	{
		// The requested style is ignored and a fixed style is always used. Not blocking lets
		// open() return at once.
		super.setShellStyle(18512);
		setBlockOnOpen(false);
	}

	@Override
	protected boolean canHandleShellCloseEvent()
	{ return false; }

	@Override
	public boolean close()
	{
		// Hidden first, then disposed by super.close().
		getShell().setVisible(false);
		return super.close();
	}

	public synchronized void addOnUnreadCountChangeListener(Runnable1<Integer> listener)
	{ unreadCountChangeListeners.add(listener); }

	/**
	 * Example: while inactive, counts 3 then 1 keep visible at 3. On activation it is re-sent as
	 * 1.
	 */
	private synchronized void notifyUnreadCountChange(int unreadCount)
	{
		trueUnreadCount = unreadCount;

		if (isShellActive)
			visibleUnreadCount = trueUnreadCount;
		else // If the window is not focused, we want to keep the highest count
			visibleUnreadCount = Math.max(visibleUnreadCount, trueUnreadCount);

		for (Runnable1<Integer> listener : unreadCountChangeListeners)
			listener.run(visibleUnreadCount);
	}

	protected Control createContents(Composite parent)
	{
		browser = GUI.createBrowser(parent, 0);

		if (url != null)
			GUI.setBrowserUrl(browser, url);

		GridData gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		gd.horizontalAlignment = SWT.FILL;
		gd.verticalAlignment = SWT.FILL;
		browser.setLayoutData(gd);

		browser.addVisibilityWindowListener(new VisibilityWindowListener() {
			@Override
			public void show(WindowEvent event) {
				System.out.println("VisibilityListener.show() : " + event);
			}
			@Override
			public void hide(WindowEvent event) {
				System.out.println("VisibilityListener.hide() : " + event);
			}
		});

		browser.addProgressListener(new ProgressListener()
		{
			@Override
			public void changed(ProgressEvent event) {}

			@Override
			public void completed(ProgressEvent event)
			{
				// completed fires on every load, including the refresh in hide(). The flag limits
				// setState to once per opening.
				if (didSetState)
					return;

				if (currentProgramPart != null)
					browser.execute(String.format("setProgramPart('%s')", currentProgramPart.getClass().getSimpleName()));

				User user = Context.getContext().getUser();
				Cup cup = Context.getContext().getCup();
				CupAdmin admin = cup.getAdminInfo(user);

				IntercomWindowState windowState = new IntercomWindowState();
				windowState.user = new IntercomWindowUser();
				windowState.user.email = user.getEmail();
				windowState.user.phone = admin.getPhone();
				windowState.user.name = admin.getNameString();
				// cup and programPart stay null here, and Gson leaves null fields out of the JSON
				// by default.
				windowState.user.createdAt = 0;

				// Language of the Intercom content
				windowState.lang = cup.getDefaultLanguage().getCode();

				String state = new Gson().toJson(windowState);
				String exec = String.format("setState(%s)", state);
				didSetState = true;
				System.out.println("Setting IntercomWindow state: " + exec);
				Logga.Debug("Browser execute", exec);
				browser.execute(exec);
				// If show() ran before the page finished loading, the messenger is opened once
				// Intercom is ready.
				if (show)
				{
					Logga.Debug("Browser execute", "waitUntilIntercomReady(function() { Intercom('show'); })");
					browser.execute("waitUntilIntercomReady(function() { Intercom('show'); })");
				}
			}
		});

		// Add Browser functions that allow javascript to send messages to the
		// client
		new BrowserUtil.CupManBrowserFunction(browser, "cm_unreadCountChanged", new BrowserUtil.BrowserCallback() {
			@Override
			public Object run(Object[] arguments) {
				System.err.println("cm_unreadCountChanged" + arguments[0]);
				// Numbers from JavaScript arrive as Double. The cast truncates, e.g. 2.0 becomes
				// 2.
				double unreadCountDouble = (Double) arguments[0];
				int unreadCount = (int) unreadCountDouble;
				notifyUnreadCountChange(unreadCount);
				return null;
			}
		});
		new BrowserUtil.CupManBrowserFunction(browser, "cm_openUrl", new BrowserUtil.BrowserCallback() {
			@Override
			public Object run(Object[] arguments) {
				System.err.println("cm_openUrl" + arguments[0]);
				String url = (String) arguments[0];
				try {
					Desktop.getDesktop().browse(URI.create(url));
				} catch (IOException exception) {
					Logga.Crash(exception);
				}
				return null;
			}
		});
		new BrowserUtil.CupManBrowserFunction(browser, "cm_debug", new BrowserUtil.BrowserCallback() {
			@Override
			public Object run(Object[] arguments) {
				System.err.println("cm_debug: " + Util.join(arguments, ","));
				return null;
			}
		});

		// On other platforms focus changes also toggle activity. Either path re-sends the true
		// count, dropping any higher kept count.
		if (!GUI.isWindows())
		{
			getShell().addFocusListener(new FocusListener()
			{
				@Override
				public void focusGained(FocusEvent event)
				{
					isShellActive = true;
					notifyUnreadCountChange(trueUnreadCount);
				}

				@Override
				public void focusLost(FocusEvent event)
				{
					isShellActive = false;
				}
			});
		}

		getShell().addShellListener(new ShellListener() {
			@Override
			public void shellIconified(ShellEvent e) {
			}

			@Override
			public void shellDeiconified(ShellEvent e) {
			}

			@Override
			public void shellClosed(ShellEvent e) {
			}

			@Override
			public void shellDeactivated(ShellEvent e) {
				isShellActive = false;
			}

			@Override
			public void shellActivated(ShellEvent e) {
				isShellActive = true;
				notifyUnreadCountChange(trueUnreadCount);
			}
		});

		getShell().setText("Tourney Desk support");
		if (GUI.isWindows()) {
			Image img = GUI.loadImage("images/intercom.png", false);
			getShell().setImage(img);
		}
		getShell().setSize(1280, 600);
		return null;
	}

	private boolean show;
	private ProgramPart currentProgramPart;

	public void show()
	{
		System.out.println("IntercomWindow.show()");
		// Also makes the next completed load open the messenger after setting state.
		show = true;
		Logga.Debug("Browser execute", "setTimeout(function() { Intercom('show'); }, 100);");
		browser.execute("setTimeout(function() { Intercom('show'); }, 100);");
		getShell().setVisible(true);
	}

	public void hide()
	{
		System.out.println("IntercomWindow.hide()");
		show = false;
		Logga.Debug("Browser execute", "Intercom('hide')");
		browser.execute("Intercom('hide')");
		
		// Make sure the next time the window is opened, Intercom re-initializes
		didSetState = false;
		// The reload fires completed again, and with didSetState cleared the state is sent anew.
		browser.refresh();
		
		getShell().setVisible(false);
	}

	public void setProgramPart(ProgramPart programPart) {
		this.currentProgramPart = programPart;
		// Needs createContents to have run, since browser is null before that. The part is kept so
		// a later load can re-send it.
		browser.execute(String.format("setProgramPart('%s')", programPart.getClass().getSimpleName()));
	}
}
