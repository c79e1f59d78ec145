/*
 * A new cup is made by driving CreateCupWizard page by page, then checked in the database. The
 * runnable picks the sport, chooses a website for the cup and gives it a code. The test then
 * reloads the cup and checks its organizer, its website and the site's pages, the sport of its
 * first sub cup and its registration form.
 */
package renterio.wizard.newcup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static renterio.ClientFixture.*;

import modules.common.impl.NationImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.Organizer;
import modules.cup.iface.SubCup;
import modules.cup.impl.CupImpl;
import modules.cup.impl.OrganizerImpl;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.web.website.iface.WebSite;
import modules.web.website.impl.PageImpl;
import modules.web.website.impl.WebSiteImpl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import renterio.wizard.WizardDialog;

/**
 * The god user's "Skapa ny cup" in the organizers dialog: CreateCupWizard with a sport and a
 * website of the environment's own domain.
 */
public class CreateCupWizardTest {

	@Test
	public void aNewCupGetsItsSportWithARegistrationFormAndAWebsite() throws Exception {
		loginAsGod();
		// The last five digits of the clock make each run's site code differ, e.g. a time ending
		// in 12345 gives "wizardcup12345".
		final String code = "wizardcup" + System.currentTimeMillis() % 100000;
		// The organization number gets a four-digit suffix from the clock in the same way.
		Organizer organizer = OrganizerImpl.construct("Wizardföreningen", "802000-" + System.currentTimeMillis() % 10000, "",
				NationImpl.getByCode.getEntity("se"));

		// as the organizers dialog's "Skapa ny cup" opens it
		WizardDialog dialog = new WizardDialog(display().getActiveShell());
		CreateCupWizard wizard = new CreateCupWizard(organizer);
		dialog.setWizard(wizard);
		later(new Runnable() {
			@Override
			public void run() {
				Shell shell = activeShell();
				// The sport list fills in after the page opens, so the test waits until the sport
				// is listed before selecting it.
				final List sports = find(shell, List.class).get(0);
				pumpUntil(() -> sports.indexOf("Handboll") >= 0, 20000);
				sports.setSelection(sports.indexOf("Handboll"));
				// setSelection sends no Selection event in SWT, so the event is sent by hand for
				// the page to register the choice.
				sports.notifyListeners(SWT.Selection, new Event());
				next(shell);
				next(shell);
				for (Button radio : find(shell, Button.class))
					if (radio.getText().equals(common.T.T("Cup Manager-hemsida")))
						click(radio);
				// The first text field on the website page takes the site code checked later.
				find(shell, Text.class).get(0).setText(code);
				next(shell);
				next(shell);
			}
		});
		// open blocks until the runnable has stepped through the wizard; 0 is the code expected
		// when it finishes.
		assertEquals(0, dialog.open());

		// Read back from the database by the id the wizard reports.
		Cup cup = CupImpl.SQL.getEntity(wizard.getCup().getId());
		assertEquals(organizer, cup.getOrganizer());
		assertEquals(Cup.LinkTo.WebSite, cup.getLinkTo());
		WebSite site = WebSiteImpl.byCup(cup);
		assertEquals(code, site.getCode());
		assertFalse(PageImpl.byWebsite(site).isEmpty());
		Edition edition = cup.getLatestEdition();
		SubCup subCup = edition.getSubCups().get(0);
		assertEquals("Handboll", subCup.getSport().getNameString());
		assertNotNull(RegClubFormImpl.getForm(edition, subCup));
	}
}
