/*
 * Builds a cup whose only edition lies in 2020, opens the main window's program part and clicks
 * the button carrying the translated personal-data tooltip. A queued handler checks the first
 * checkbox in the dialog that opens and confirms with OK. The test then reads back from
 * EditionErasure that contact persons' personal data is planned for erasure.
 */
package renterio.dialog;

import static org.junit.Assert.assertTrue;
import static renterio.ClientFixture.*;

import java.util.Calendar;

import modules.common.iface.Nation;
import modules.common.impl.NationImpl;
import modules.cup.editionerasure.EditionErasure;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.impl.SportImpl;
import modules.cup.util.CupBuilder;
import modules.cup.util.EditionBuilder;
import modules.cup.util.SubCupBuilder;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

import common.context.Context;

import renterio.ImageButton;
import renterio.main.ProgramPart;

/**
 * The main window's "GDPR" button, shown for a cup with an edition whose personal data is
 * overdue: EditionErasureDialog plans the erasure of the data checked.
 */
public class EditionErasureDialogTest {

	@Test
	public void theErasureCheckedForAnOldEditionIsPlanned() throws Exception {
		loginAsGod();
		Nation sweden = NationImpl.getByCode.getEntity("se");
		Cup cup = new CupBuilder("Gdprcupen", null, sweden.getDefaultLanguage()).address("Storgatan 1", "411 05", "Göteborg", sweden).build();
		Context.getContext().setCupId(cup.getId());
		// clear() drops the current time fields, so the edition day is exactly 1 June 2020 with no
		// time of day; a day this old makes the edition's personal data overdue.
		Calendar day = Calendar.getInstance();
		day.clear();
		day.set(2020, Calendar.JUNE, 1);
		Edition edition = new EditionBuilder(cup, "2020").day(day.getTime()).build();
		new SubCupBuilder(cup, SportImpl.byAlphaName("Handboll")).edition(edition).build();

		ProgramPart part = openPart(edition, ProgramPart.class);
		final Shell main = part.getContent().getShell();
		final String tip = common.T.T("Handle personal data from previous editions");
		// Looks the button up anew on each check and waits up to 30 seconds, since it must both
		// exist and sit in a visible parent before a click can reach it.
		pumpUntil(() -> gdpr(main, tip) != null && gdpr(main, tip).getParent().isVisible(), 30000);
		// Queued before the click so it can answer the dialog that the click opens.
		later(new Runnable() {
			@Override
			public void run() {
				Shell dialog = activeShell();
				for (Button b : find(dialog, Button.class)) {
					// The style bitmask tells checkboxes apart from push buttons such as OK.
					if ((b.getStyle() & SWT.CHECK) != 0) {
						click(b); // the contact persons' sensitive data, the first row
						break;
					}
				}
				click(button(dialog, IDialogConstants.OK_LABEL));
			}
		});
		Event up = new Event();
		up.x = 1;
		up.y = 1;
		gdpr(main, tip).notifyListeners(SWT.MouseUp, up);

		assertTrue(new EditionErasure(edition).isDataPlanned(EditionErasure.EditionErasureData.personalDataContacts));
	}

	private static ImageButton gdpr(Shell main, String tip) {
		for (ImageButton b : find(main, ImageButton.class))
			if (tip.equals(b.getToolTipText()))
				return b;
		// Null tells the wait at the start that the button is not built yet.
		return null;
	}
}
