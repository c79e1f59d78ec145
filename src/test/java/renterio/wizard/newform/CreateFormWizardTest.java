package renterio.wizard.newform;

import static org.junit.Assert.assertEquals;
import static renterio.ClientFixture.*;

import algorithm.SampleCup;

import java.util.ArrayList;
import java.util.Arrays;

import modules.cup.iface.EditionDay;
import modules.regman.impl.forms.referee.LocalRefereeFormImpl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.junit.Test;

import renterio.regman.form.FormDesignerPart;
import renterio.regman.manager.RegmanClient;

/**
 * The form designer's "Skapa nytt formulär" runs CreateFormWizard: a referee form ("Domaranmälan")
 * gets the edition's days that are ticked on its settings page "Tider".
 */
public class CreateFormWizardTest {

	@Test
	public void aRefereeFormMadeInTheWizardKeepsTheDaysTickedOnItsTimesPage() throws Exception {
		// a cup of its own: the shared sample cup gets a referee form in RefereePartTest
		SampleCup s = RegmanClient.cup(12);
		loginAsGod();
		FormDesignerPart part = openPart(s.edition, FormDesignerPart.class);
		later(new Runnable() {
			@Override
			public void run() {
				Shell shell = activeShell();
				clickTile(tiles(shell), 2, 3); // "Domaranmälan"
				for (int page = 0; page < 4; page++) // Kontaktinfo, partner, misc, Tider
					next(shell);
				Table days = dayTable(shell);
				TableItem first = days.getItem(0);
				first.setChecked(true);
				Event check = new Event();
				check.item = first;
				check.detail = SWT.CHECK;
				days.notifyListeners(SWT.Selection, check);
				next(shell); // to the finish page
				next(shell); // Finish
			}
		});
		for (Hyperlink h : find(part.getContent(), Hyperlink.class))
			if (h.getText().equals(common.T.T("Skapa nytt formulär")))
				h.notifyListeners(SWT.MouseUp, new Event()); // ImageLinkButton's selection

		assertEquals(Arrays.asList(s.edition.getEditionDays().get(0)),
				new ArrayList<EditionDay>(LocalRefereeFormImpl.getForm(s.edition, s.subCup).getTimeSubForm().getEditionDays()));
	}

	/** The check table of the days on the page "Tider". */
	private static Table dayTable(Shell wizard) {
		for (Table t : find(wizard, Table.class))
			if ((t.getStyle() & SWT.CHECK) != 0)
				return t;
		throw new AssertionError("no page \"Tider\" with the days: " + wizardMessage(wizard));
	}
}
