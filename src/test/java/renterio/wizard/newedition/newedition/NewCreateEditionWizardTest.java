/*
 * NewCreateEditionWizard.run is driven over a cup built for the test, with one handball sub cup, a
 * registration form and an admin user holding every resource. The first test checks the next
 * edition's name and first play day one year on, the carried-over sub cup, the new age class, the
 * form and the handed-over state. The second test unchecks the admins' welcome mail on the
 * hand-over page, switches radios back and forth, and checks the admin got no mail.
 */
package renterio.wizard.newedition.newedition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static renterio.ClientFixture.*;

import common.context.Context;
import common.server.TestServer;

import db.state.TournamentStateFSM;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import modules.common.iface.Nation;
import modules.common.impl.NationImpl;
import modules.common.impl.UserImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.CupAdmin;
import modules.cup.iface.Edition;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.SubCup;
import modules.cup.impl.EditionImpl;
import modules.cup.impl.OrganizerImpl;
import modules.cup.impl.SportImpl;
import modules.cup.impl.TournamentImpl;
import modules.cup.usercup.UserCupManager;
import modules.cup.util.CupBuilder;
import modules.cup.util.EditionBuilder;
import modules.cup.util.SubCupBuilder;
import modules.regman.impl.forms.club.RegClubFormImpl;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

/**
 * The god user's "Ny utgåva" in the open dialog: NewCreateEditionWizard makes the next edition of
 * a cup, one year on, with its sport, a new category and a registration form, and hands it over.
 */
public class NewCreateEditionWizardTest {

	@Test
	public void theNextEditionGetsTheSportsANewCategoryAndIsHandedOver() throws Exception {
		loginAsGod();
		Nation sweden = NationImpl.getByCode.getEntity("se");
		// The clock's last four digits keep the organization number different between runs.
		OrganizerImpl organizer = OrganizerImpl.construct("Utgåveföreningen", "802001-" + System.currentTimeMillis() % 10000, "", sweden);
		organizer.setContactName("Anna Andersson");
		organizer.setContactEmail("anna@utgava.test");
		Cup cup = new CupBuilder("Utgåvecupen", organizer, sweden.getDefaultLanguage()).build();
		// Sets the context's cup id to the new cup before the edition and sub cup are built.
		Context.getContext().setCupId(cup.getId());
		Calendar day = Calendar.getInstance();
		// clear drops the time fields, so the last edition's day starts at midnight and only the
		// set date counts.
		day.clear();
		day.set(2031, Calendar.MAY, 10);
		// The last edition is named by its year; the wizard derives the next edition's name and
		// days from it.
		Edition last = new EditionBuilder(cup, "2031").day(day.getTime()).build();
		SubCup handball = new SubCupBuilder(cup, SportImpl.byAlphaName("Handboll")).edition(last).build();
		CupBuilder.createForm(last, handball);
		TestServer.createUser("ansvarig@utgava.test", "secret");
		// The admin gets every resource and the Admin role, giving the hand-over step an admin.
		CupAdmin admin = UserCupManager.me().addCupAdmin(cup, UserImpl.getUser("ansvarig@utgava.test"));
		UserCupManager.me().editCupAdmin(admin, "Ansvarig", "", Arrays.asList(Cup.Resources.values()),
				Arrays.asList(CupAdmin.CupAdminRole.Admin), "");

		// Handed to later before run opens the wizard, so the runnable finds it as the active
		// shell.
		later(new Runnable() {
			@Override
			public void run() {
				Shell shell = activeShell();
				next(shell); // the name and days, one year on
				next(shell); // the edition is made
				next(shell); // the price agreement
				// A new age class is added on the page reached after the price agreement; its name
				// and abbreviation are typed into the fields that appear.
				click(button(shell, common.T.T("Ny åldersklass")));
				input(shell, common.T.T("Namn:"), Text.class).setText("Pojkar 13");
				input(shell, common.T.T("Förkortning:"), Text.class).setText("P13");
				next(shell);
				// Picks the hand-over radio by its text, then finishes the wizard with the last
				// next.
				for (Button radio : find(shell, Button.class))
					if (radio.getText().equals(common.T.T("Lämna över till kund")))
						click(radio);
				next(shell);
			}
		});
		// as the open dialog's "Ny utgåva" runs it
		Edition edition = NewCreateEditionWizard.run(cup, cup.getOrganizer());

		assertNotNull(edition);
		// Reloaded so the assertions read stored values.
		edition = EditionImpl.SQL.getEntity(edition.getId());
		// The name is one year on from the last edition's name.
		assertEquals("2032", edition.getNameString());
		Calendar first = Calendar.getInstance();
		first.setTime(edition.getPlayDays().get(0).getDate());
		assertEquals(2032, first.get(Calendar.YEAR));
		// Only the handball sub cup is carried over, and nothing else.
		assertEquals(Arrays.asList(handball), edition.getSubCups());
		List<LocalCategory> categories = TournamentImpl.get(edition, handball).getRegistrationCategories();
		assertEquals("Pojkar 13", categories.get(0).getNameString());
		assertNotNull(RegClubFormImpl.getForm(edition, handball));
		// Choosing the hand-over must leave the edition in the HandedOver onboarding state.
		assertEquals(TournamentStateFSM.OnboardingTournamentState.HandedOver, edition.getOnboardingState());
	}

	/**
	 * Unchecking the welcome mail to the admins on the hand-over page holds, also after the other
	 * radio is tried and the hand-over is picked again: the admin gets no welcome mail.
	 */
	@Test
	public void anUncheckedAdminWelcomeMailIsNotSent() throws Exception {
		loginAsGod();
		Nation sweden = NationImpl.getByCode.getEntity("se");
		// Built the same way as the first test, with its own organization and admin, so the mail
		// flag starts unsent.
		OrganizerImpl organizer = OrganizerImpl.construct("Välkomstföreningen", "802002-" + System.currentTimeMillis() % 10000, "", sweden);
		organizer.setContactName("Berit Berg");
		organizer.setContactEmail("berit@valkomst.test");
		Cup cup = new CupBuilder("Välkomstcupen", organizer, sweden.getDefaultLanguage()).build();
		Context.getContext().setCupId(cup.getId());
		Calendar day = Calendar.getInstance();
		day.clear();
		day.set(2031, Calendar.MAY, 10);
		Edition last = new EditionBuilder(cup, "2031").day(day.getTime()).build();
		SubCup handball = new SubCupBuilder(cup, SportImpl.byAlphaName("Handboll")).edition(last).build();
		CupBuilder.createForm(last, handball);
		TestServer.createUser("admin@valkomst.test", "secret");
		CupAdmin admin = UserCupManager.me().addCupAdmin(cup, UserImpl.getUser("admin@valkomst.test"));
		UserCupManager.me().editCupAdmin(admin, "Admin", "", Arrays.asList(Cup.Resources.values()),
				Arrays.asList(CupAdmin.CupAdminRole.Admin), "");

		later(new Runnable() {
			@Override
			public void run() {
				Shell shell = activeShell();
				next(shell);
				next(shell);
				next(shell);
				click(button(shell, common.T.T("Ny åldersklass")));
				input(shell, common.T.T("Namn:"), Text.class).setText("Flickor 13");
				input(shell, common.T.T("Förkortning:"), Text.class).setText("F13");
				next(shell);
				// Hand-over is chosen first, then each box starting with the welcome-mail text is
				// clicked to uncheck it, then the reminder radio is tried, then hand-over is
				// picked again, so the unchecked box must survive the radio switch.
				click(button(shell, common.T.T("Lämna över till kund")));
				for (Button box : find(shell, Button.class))
					if (box.getText().startsWith(common.T.T("Skicka välkomstmail till admins som inte fått")))
						click(box);
				click(button(shell, common.T.T("Ställ in påminnelse för lämna över i framtiden")));
				click(button(shell, common.T.T("Lämna över till kund")));
				next(shell);
			}
		});
		Edition edition = NewCreateEditionWizard.run(cup, cup.getOrganizer());

		assertNotNull(edition);
		// The admin must have no welcome mail sent, since the box stayed unchecked.
		assertFalse(admin.hasSentAdminMail());
	}
}
