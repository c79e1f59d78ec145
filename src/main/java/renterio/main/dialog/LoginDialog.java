/*
 * Logs a user in through Client.login. It first tries the credentials kept in static fields from
 * an earlier login in this process, then those LoginFile offers, and shows the dialog only when
 * neither works. The dialog takes a username and password and can save them to LoginFile. It also
 * switches between three languages, relabelling its controls on the fly, and can request a new
 * password through a RecoverPassword task. Once open reports success, loginUser sets the context
 * user and, for a temporary password, asks for a new one.
 */
package renterio.main.dialog;

import common.Util;
import common.client.Client;
import common.context.Context;
import common.log.Logga;
import common.task.TaskManager;
import common.task.login.RecoverPassword;
import common.translation.TranslationManager;

import java.io.IOException;
import java.io.Serializable;
import java.util.Locale;

import modules.common.iface.User;
import modules.common.impl.UserImpl;
import modules.cup.usercup.UserCupManager;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.InputGrid;
import renterio.dialog.QuestionDialog;
import renterio.splitbutton.SplitButton;
import renterio.util.GUI;

public class LoginDialog extends TitleAreaDialog {

	private Text name;
	private Text password;

	private Button save;
	private Hyperlink forgot;

	private SplitButton switchLanguage;

	public static class LoginData implements Serializable {
		private static final long serialVersionUID = 7950437786438156102L;

		public String username;
		public String password;
		public String hd;
	}

	public LoginDialog(final Shell shell) {
		super(shell);
	}

	/**
	 * updateLabels later finds the field labels by their position among the grid's children, so
	 * the order in which the inputs are created matters.
	 */
	@Override
	protected Control createDialogArea(final Composite parent) {
		Image image = new Image(Display.getDefault(), "cupman.ico");
		getShell().setImage(image);

		new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		GridData data = new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_CENTER);
		InputGrid column = new InputGrid(parent, SWT.NONE);
		column.setLayoutData(data);
		name = column.createInputControl(common.T.T("Användarnamn:"), Text.class, SWT.BORDER);
		password = column.createInputControl(common.T.T("Lösenord:"), Text.class, SWT.BORDER | SWT.PASSWORD);

		data = new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_BEGINNING);
		data.horizontalIndent = 24;
		save = new Button(parent, SWT.CHECK);
		save.setText(common.T.T("Spara inloggning till nästa gång programmet startas"));
		save.setLayoutData(data);

		new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		getShell().setText(common.T.T("CupManager - Logga in"));
		setTitle(common.T.T("Logga in till CupManager"));
		setMessage(common.T.T("Logga in till CupManager med din e-postadress och ditt lösenord"));

		return null;
	}

	/**
	 * Re-applies every visible text after a language switch. It expects grid children 0 and 2 to
	 * be CLabels, and throws ClassCastException if createInputControl lays out its children
	 * differently.
	 */
	private void updateLabels() {
		((CLabel)name.getParent().getChildren()[0]).setText(common.T.T("Användarnamn:"));
		((CLabel)password.getParent().getChildren()[2]).setText(common.T.T("Lösenord:"));
		save.setText(common.T.T("Spara inloggning till nästa gång programmet startas"));
		getShell().setText(common.T.T("CupManager - Logga in"));
		setTitle(common.T.T("Logga in till CupManager"));
		setMessage("");
		forgot.setText(common.T.T("Glömt ditt lösenord?"));

		// Index 0 is the OK button and index 1 the Cancel button, because IDialogConstants.OK_ID
		// is 0 and CANCEL_ID is 1.
		getButton(0).setText(common.T.T("Logga in"));
		getButton(1).setText(common.T.T("Avbryt"));

		// The language name is taken in its own language (sv_SE gives "svenska") and then passed
		// through Util.Ullllll and Util.cutString with 10. The flag file name is the lower-cased
		// country code, so SE gives images/flags/se.png.
		String lang = TranslationManager.getLocale().getDisplayLanguage(TranslationManager.getLocale());
		lang = Util.Ullllll(lang);
		lang = Util.cutString(lang, 10);
		switchLanguage.setText(lang);
		GUI.setImage(switchLanguage, "images/flags/" + TranslationManager.getLocale().getCountry().toLowerCase() + ".png");
	}

	@Override
	protected void createButtonsForButtonBar(final Composite parent) {
		Color c = GUI.SWTColor(SWT.COLOR_TITLE_BACKGROUND);

		switchLanguage = new SplitButton(parent, SWT.DROP_DOWN);
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		data.grabExcessHorizontalSpace = true;
		switchLanguage.setLayoutData(data);

		String lang = TranslationManager.getLocale().getDisplayLanguage(TranslationManager.getLocale());
		lang = Util.Ullllll(lang);
		lang = Util.cutString(lang, 10);
		switchLanguage.setText(lang);
		GUI.setImage(switchLanguage, "images/flags/" + TranslationManager.getLocale().getCountry().toLowerCase() + ".png");

		MenuItem sweItem = new MenuItem(switchLanguage.getMenu(), SWT.NONE);
		sweItem.setText("Svenska");
		GUI.setImage(sweItem, "images/flags/se.png");

		// Saves the choice, loads the language, relabels and re-lays out the composite three
		// levels above the button bar so the new texts get room. If saveLocaleChoice throws
		// IOException, loading and relabelling are skipped and the old language stays on screen.
		sweItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				Locale locale = new Locale("sv", "SE");
				try {
					TranslationManager.saveLocaleChoice(locale);
					TranslationManager.setAndLoadLang(locale);
					updateLabels();
					parent.getParent().getParent().layout();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		});

		MenuItem engItem = new MenuItem(switchLanguage.getMenu(), SWT.NONE);
		engItem.setText("English (beta)");
		GUI.setImage(engItem, "images/flags/us.png");

		// Same steps as the Swedish item, with locale en_US.
		engItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				Locale locale = new Locale("en", "US");
				try {
					TranslationManager.saveLocaleChoice(locale);
					TranslationManager.setAndLoadLang(locale);
					updateLabels();
					parent.getParent().getParent().layout();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		});

		MenuItem nbItem = new MenuItem(switchLanguage.getMenu(), SWT.NONE);
		nbItem.setText("Norska (in progress)");
		GUI.setImage(nbItem, "images/flags/no.png");

		// Same steps again, with locale nb_NO.
		nbItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				Locale locale = new Locale("nb", "NO");
				try {
					TranslationManager.saveLocaleChoice(locale);
					TranslationManager.setAndLoadLang(locale);
					updateLabels();
					parent.getParent().getParent().layout();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		});

		forgot = new Hyperlink(parent, SWT.NONE);
		forgot.setText(common.T.T("Glömt ditt lösenord?"));
		forgot.setUnderlined(true);
		forgot.setForeground(c);
		GUI.disposer(forgot, c);
		forgot.addHyperlinkListener(new HyperlinkAdapter() {
			@Override
			public void linkActivated(final HyperlinkEvent event) {
				// A username is required before a new password can be requested.
				if (name.getText().equals("")) {
					setErrorMessage(common.T.T("Du måste skriva in en e-postadress!"));
					return;
				}

				int response = QuestionDialog.openQuestion(common.T.T("Nytt lösenord"), common.T.T("Ett nytt lösenord kommer att skapas och skickas till din e-postadress."), common.T.T("Skicka"), IDialogConstants.CANCEL_LABEL);

				// Only the first button, "Skicka" (response 0), goes on to start the
				// RecoverPassword task.
				if (response != 0) {
					return;
				}

				// An IllegalArgumentException message is shown as it is. Any other exception is
				// shown and also logged through Logga.Crash.
				try {
					TaskManager.me().runUnhandled(new RecoverPassword(name.getText(), response));
				} catch (IllegalArgumentException e) {
					setErrorMessage(e.getMessage());
				} catch (Exception e) {
					setErrorMessage(e.getMessage());
					Logga.Crash(e);
				}
			}
		});

		// Dialog.createButton increments the bar's column count, so it is reset to 4 afterwards:
		// language button, link, OK and Cancel.
		createButton(parent, IDialogConstants.OK_ID, common.T.T("Logga in"), true);
		createButton(parent, IDialogConstants.CANCEL_ID, common.T.T("Avbryt"), false);
		((GridLayout) parent.getLayout()).numColumns = 4;
		((GridData) parent.getLayoutData()).horizontalAlignment = GridData.FILL;
	}

	/**
	 * Shared by every LoginDialog instance and by hiddenLogin. They are set only after
	 * Client.login has succeeded, in buttonPressed or in the stored-credential callback in open.
	 */
	private static String user;
	private static String pass;
	/**
	 * Tells loginUser whether to write a changed password back through LoginFile. It is true when
	 * the credentials came from LoginFile or the save checkbox was ticked.
	 */
	private static boolean saveLogin;

	@Override
	public int open() {
		boolean ran = false;

		// A remembered user counts only if the client login works, the user exists and
		// testPassword accepts the password.
		if (user != null) {
			boolean b = Client.login(user, pass);
			if (b) {
				User u = UserImpl.getUser(user);
				ran = u != null && UserCupManager.me().testPassword(user, pass);
			}
		}

		// Fall back to stored credentials before showing the dialog
		if (!ran) {
			// ran takes whatever LoginFile.ifExists returns. The callback stores the credentials
			// as soon as Client.login succeeds, before the user lookup and password test.
			ran = LoginFile.ifExists(new LoginFile.Action2<String, String>() {
				@Override
				public boolean run(final String username, final String password) {
					boolean b = Client.login(username, password);
					if (b) {
						user = username;
						pass = password;
						saveLogin = true;
						User u = UserImpl.getUser(user);
						return u != null && UserCupManager.me().testPassword(user, pass);
					}
					return false;
				}
			});
		}

		// 0 equals Window.OK, so callers see a successful open without the dialog ever appearing.
		return ran ? 0 : super.open();
	}

	/**
	 * Same check as the first step of open, but it never reads LoginFile and shows nothing. It
	 * returns false when no user has been remembered in this process.
	 */
	public static boolean hiddenLogin() {
		if (user != null) {
			boolean b = Client.login(user, pass);
			if (b) {
				User u = UserImpl.getUser(user);
				return u != null && UserCupManager.me().testPassword(user, pass);
			}
			return false;
		}

		return false;
	}

	@Override
	protected void buttonPressed(final int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			// Only Client.login is checked here; the user lookup and testPassword happen later in
			// loginUser.
			boolean b = Client.login(name.getText(), password.getText());
			if (!b) {
				setErrorMessage(common.T.T("Det finns ingen användare med det användarnamnet och lösenordet!"));
				return;
			}

			setErrorMessage(null);
			user = name.getText();
			pass = password.getText();

			// The checkbox also decides whether loginUser saves a replacement for a temporary
			// password.
			saveLogin = save.getSelection();
			if (saveLogin) {
				LoginFile.save(name.getText(), password.getText());
			}

			setReturnCode(OK);
			okPressed();

		} else {
			setReturnCode(CANCEL);
			close();
		}
	}

	/**
	 * Reads the static credentials, so it belongs after a successful open. The context user id is
	 * set and the login is logged only when testPassword passes. The temporary-password check runs
	 * in either case, and the new password is adopted only if ChangePasswordDialog returns OK.
	 */
	public void loginUser() {
		User u = UserImpl.getUser(user);
		if (UserCupManager.me().testPassword(user, pass)) {
			Context.getContext().setUserId(u.getId());
			u.logLogin(User.LoginContext.Application, "");
		}

		if (Util.isTemporaryPassword(pass)) {
			ChangePasswordDialog dialog = new ChangePasswordDialog(null);
			if (dialog.open() == Window.OK) {
				pass = dialog.getPassword();
				if (saveLogin) {
					LoginFile.save(user, pass);
				}
			}
		}
	}
}
