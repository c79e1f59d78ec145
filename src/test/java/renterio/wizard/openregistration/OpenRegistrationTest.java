package renterio.wizard.openregistration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import algorithm.SampleCup;

import common.T;

import modules.EntityFactory;
import modules.common.impl.NationImpl;
import modules.common.impl.UserImpl;
import modules.cup.iface.Edition;
import modules.cup.iface.Organizer;
import modules.cup.impl.EditionImpl;
import modules.cup.impl.OrganizerImpl;
import modules.regman.impl.forms.club.RegClubFormImpl;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

import renterio.regman.manager.RegmanClient;
import renterio.regman.manager.RegistrationsPart;

/**
 * Closing the registration form and opening it again (job 16) from the status bar of the
 * registrations tab: "Change settings..." closes it, the opening wizard opens it in test mode and
 * then for real, for an organizer that has accepted the terms.
 */
public class OpenRegistrationTest {

	@Test
	public void theFormIsClosedThenOpenedInTestModeThenForReal() throws Exception {
		SampleCup s = RegmanClient.cup(2);
		if (s.cup.getOrganizer() == null) {
			// the organizer has accepted the terms on their page, as the web's terms page records it
			Organizer organizer = OrganizerImpl.construct("Arrangörsföreningen", "802000-0000", "", NationImpl.getByCode.getEntity("se"));
			organizer.acceptTos(UserImpl.getUser(RegmanClient.USER), "Admin", "127.0.0.1");
			s.cup.setOrganizer(organizer);
		}
		final RegmanClient client = new RegmanClient(new RegistrationsPart(), s);
		try {
			client.until("the form's status", () -> client.shows(T.T("Change settings...")));
			assertTrue(client.shows(T.T("Registration is open")));

			// close it
			client.whenShell(T.T("Registration-form status"), () -> {
				client.click(T.T("Anmälan är öppen"));
				client.click(IDialogConstants.OK_LABEL);
			});
			client.click(T.T("Change settings..."));
			client.until("closed", () -> client.shows(T.T("The registration i currently CLOSED")));
			assertTrue(edition(s).hasStatusTag(s.subCup, Edition.EditionStatusTags.Application_Stop));

			// open it in test mode
			runWizard(client, T.T("Gå igenom guiden och öppna anmälan i TESTLÄGE"));
			client.click(T.T("Open the registration..."));
			client.until("open in test mode", () -> client.shows(T.T("Open the registration for real...")));
			assertFalse(edition(s).hasStatusTag(s.subCup, Edition.EditionStatusTags.Application_Stop));
			assertTrue(RegClubFormImpl.getForm(s.edition, s.subCup).isTestMode());

			// and for real
			runWizard(client, T.T("Gå igenom guiden och öppna anmälan PÅ RIKTIGT"));
			client.click(T.T("Open the registration for real..."));
			client.until("open", () -> client.shows(T.T("Registration is open")) && !client.shows(T.T("Open the registration for real...")));
			assertTrue(edition(s).hasStatusTag(s.subCup, Edition.EditionStatusTags.Application_Opened));
			assertFalse(RegClubFormImpl.getForm(s.edition, s.subCup).isTestMode());
		} finally {
			client.close();
		}
	}

	private static Edition edition(SampleCup s) {
		return EditionImpl.SQL.getEntity(s.edition.getId());
	}

	/**
	 * Goes through the wizard, once it shows, as a user does: the choice on its first page, a bank
	 * account where it asks for one (the user goes on without), Next while there is a next page, and Finish.
	 */
	private static void runWizard(final RegmanClient client, final String choice) {
		final Display display = client.display;
		display.timerExec(300, new Runnable() {
			private boolean chosen;

			@Override
			public void run() {
				if (client.shell.isDisposed())
					return;
				if (!chosen) {
					if (client.shows(choice)) {
						client.click(choice);
						chosen = true;
					}
					display.timerExec(300, this);
					return;
				}
				Button finish = button(client, IDialogConstants.FINISH_LABEL);
				Button next = button(client, IDialogConstants.NEXT_LABEL);
				if (finish != null && finish.isEnabled() && (next == null || !next.isEnabled())) {
					client.click(IDialogConstants.FINISH_LABEL);
					return;
				}
				if (client.shows(T.T("Continue without bank account"))) {
					Button without = (Button) client.find(T.T("Continue without bank account"));
					if (!without.getSelection())
						client.click(T.T("Continue without bank account"));
				}
				if (next != null && next.isEnabled())
					client.click(IDialogConstants.NEXT_LABEL);
				display.timerExec(300, this);
			}
		});
	}

	private static Button button(RegmanClient client, String text) {
		for (Shell s : client.display.getShells())
			if (s.isVisible())
				for (Button b : RegmanClient.all(s, Button.class))
					if (b.isVisible() && text.equals(b.getText()))
						return b;
		return null;
	}
}
