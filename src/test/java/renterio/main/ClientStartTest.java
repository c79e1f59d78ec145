package renterio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import common.Util;
import common.client.Client;
import common.context.Context;
import common.server.TestServer;
import common.update.Update;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import modules.EntityFactory;
import modules.common.iface.Currency;
import modules.common.iface.Language;
import modules.common.iface.Nation;
import modules.common.iface.User;
import modules.common.impl.CurrencyImpl;
import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.LanguageImpl;
import modules.common.impl.NationImpl;
import modules.common.impl.UserImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.CupAdmin;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.cup.impl.CupImpl;
import modules.cup.impl.SportImpl;
import modules.cup.usercup.UserCupManager;
import modules.cup.util.CupBuilder;
import modules.cup.util.EditionBuilder;
import modules.cup.util.SubCupBuilder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.junit.Test;

import renterio.main.dialog.LoginDialog;

/**
 * The client's start, as ClientMain runs it against the task server (here the test server, under
 * a display): no newer version, the login dialog, the user's one cup, and the main window on its
 * latest edition, with the registrations part open.
 */
public class ClientStartTest {

	@Test
	public void aCupAdminLogsInAndTheMainWindowOpensOnTheCupsLatestEdition() throws Exception {
		// As in ClientMain, the display belongs to this thread before anything else can make it.
		final Display display = Display.getDefault();
		TestServer.connect();
		TestServer.createUser("admin@client.test", "secret");
		Client.login("admin@client.test", "secret");
		Cup cup = cupAdministeredBy(UserImpl.getUser("admin@client.test"));

		assertFalse(Update.shouldUpdate());

		LoginDialog ld = new LoginDialog(null);
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				List<Text> texts = find(Display.getCurrent().getActiveShell(), Text.class);
				texts.get(0).setText("admin@client.test");
				texts.get(1).setText("secret");
				for (Button b : find(Display.getCurrent().getActiveShell(), Button.class)) {
					if (b.getText().equals(common.T.T("Logga in"))) {
						b.notifyListeners(SWT.Selection, new Event());
					}
				}
			}
		});
		assertEquals(0, ld.open());
		ld.loginUser();

		User user = Context.getContext().getUser();
		List<Cup> cups = CupImpl.getVisibleCupsForAdmin(user);
		assertEquals(Arrays.asList(cup), cups);
		assertTrue(cup.hasResource(user, Cup.Resources.cupAdmin));
		Edition edition = cups.get(0).getLatestEdition();
		Context.getContext().setCupId(edition.getCup().getId());

		MainWindow window = new MainWindow(display);
		window.setEdition(edition);
		window.setBlockOnOpen(false);
		window.open();
		Shell shell = window.getShell();
		long end = System.currentTimeMillis() + 60000;
		while (links(shell).isEmpty() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch())
				display.sleep();
		}

		assertEquals("Cup Manager - Testcupen", shell.getText());
		assertTrue(links(shell).contains(common.T.T("Laganmälningar")));
	}

	/**
	 * A user with a generated (temporary) password logs in without saving the login and chooses a
	 * password of his own: no login is saved, and the client's silent login (as after a lost
	 * connection) uses the new password.
	 */
	@Test
	public void aPasswordChosenAtLoginIsTheOneTheClientLogsInWithAgain() throws Exception {
		final Display display = Display.getDefault();
		TestServer.connect();
		final String temporary = Util.generateTemporaryPassword();
		TestServer.createUser("temporary@client.test", temporary);
		File saved = new File(".logindata");
		boolean savedBefore = saved.exists();
		forgetLogin();
		try {
			LoginDialog ld = new LoginDialog(null);
			display.asyncExec(new Runnable() {
				@Override
				public void run() {
					Shell shell = shell(common.T.T("CupManager - Logga in"));
					List<Text> texts = inputs(shell);
					texts.get(0).setText("temporary@client.test");
					texts.get(1).setText(temporary);
					click(shell, common.T.T("Logga in"));
				}
			});
			assertEquals(0, ld.open());
			display.asyncExec(new Runnable() {
				@Override
				public void run() {
					Shell shell = shell(common.T.T("CupManager - Nytt lösenord"));
					for (Text t : inputs(shell))
						t.setText("mitteget");
					click(shell, "OK");
				}
			});
			ld.loginUser();

			assertEquals(savedBefore, saved.exists());
			assertTrue(LoginDialog.hiddenLogin());
		} finally {
			if (!savedBefore)
				saved.delete();
			forgetLogin();
		}
	}

	/** Clears the login that LoginDialog keeps for the client's later silent logins. */
	private static void forgetLogin() throws Exception {
		Field user = LoginDialog.class.getDeclaredField("user");
		user.setAccessible(true);
		user.set(null, null);
	}

	private static Shell shell(String title) {
		for (Shell s : Display.getCurrent().getShells())
			if (title.equals(s.getText()))
				return s;
		throw new AssertionError("no window " + title);
	}

	/** The text fields that take input, in order (a title area's message is read-only). */
	private static List<Text> inputs(Shell shell) {
		List<Text> texts = new ArrayList<Text>();
		for (Text t : find(shell, Text.class))
			if ((t.getStyle() & SWT.READ_ONLY) == 0)
				texts.add(t);
		return texts;
	}

	private static void click(Shell shell, String text) {
		for (Button b : find(shell, Button.class))
			if (b.getText().equals(text))
				b.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * A cup with one edition of today and one sport with its registration form, as CreateCupWizard
	 * leaves it, with the user as its main responsible admin.
	 */
	private static Cup cupAdministeredBy(User user) {
		Language sv = LanguageImpl.svenska();
		if (sv == null)
			sv = EntityFactory.construct(LanguageImpl.class, "sv", "Svenska");
		Currency sek = CurrencyImpl.sek();
		if (sek == null)
			sek = CurrencyImpl.createCurrency("sek", "Svenska kronor");
		Nation sweden = sv.getNation();
		if (sweden == null)
			sweden = EntityFactory.construct(NationImpl.class, "Sverige", "se", sv, sek);
		Cup cup = EntityFactory.construct(CupImpl.class, sv, sek, sv);
		cup.setName("Testcupen");
		Context.getContext().setCupId(cup.getId());
		new EntityAddressWrapper(cup).setNation(sweden);
		Edition edition = new EditionBuilder(cup, "2026").day(Calendar.getInstance().getTime()).build();
		SubCup sc = new SubCupBuilder(cup, EntityFactory.construct(SportImpl.class)).edition(edition).build();
		CupBuilder.createForm(edition, sc);
		CupAdmin admin = UserCupManager.me().addCupAdmin(cup, user);
		UserCupManager.me().editCupAdmin(admin, "Admin", "", Arrays.asList(Cup.Resources.values()),
				Arrays.asList(CupAdmin.CupAdminRole.Admin), "");
		return cup;
	}

	private static List<String> links(Composite parent) {
		List<String> texts = new ArrayList<String>();
		for (Hyperlink link : find(parent, Hyperlink.class))
			texts.add(link.getText());
		return texts;
	}

	private static <T extends Control> List<T> find(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Composite)
				found.addAll(find((Composite) c, type));
		}
		return found;
	}
}
