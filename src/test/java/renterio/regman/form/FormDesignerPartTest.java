package renterio.regman.form;

import static org.junit.Assert.assertEquals;
import static renterio.ClientFixture.*;

import algorithm.SampleCup;

import java.util.Arrays;

import modules.regman.iface.RegClubForm;
import modules.regman.iface.StandardForm;
import modules.regman.impl.forms.club.CupFormImpl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.junit.Test;

import renterio.main.MainWindow;
import renterio.regman.manager.RegmanClient;

/**
 * The form designer (job 32), as the main window shows it to a god user: the registration form
 * of the edition is chosen, its club part is opened, and a phone number field is added to the
 * club's contact details, which the form keeps.
 */
public class FormDesignerPartTest {

	@Test
	public void aPhoneFieldIsAddedToTheClubPartAndKept() throws Exception {
		SampleCup s = RegmanClient.cup(8);
		loginAsGod();
		FormDesignerPart part = openPart(s.edition, FormDesignerPart.class);
		try {
			List forms = find(part.getContent(), List.class).get(0);
			pumpUntil(() -> forms.getItemCount() == 1, 30000);
			forms.select(0);
			forms.notifyListeners(SWT.Selection, new Event());
			pump(300);

			FormTaskComposite used = find(part.getContent(), FormTaskComposite.class).get(0);
			used.setSelection(StandardForm.FormParts.ClubInfoPart);
			pump(300);
			Button phone = radio(part, common.T.T("1. E-post\n2. Telefonnummer"));
			click(phone);
			pump(300);

			StandardForm form = (StandardForm) CupFormImpl.getCupForms(s.edition.getId(), s.subCup.getId()).get(0);
			assertEquals(RegClubForm.ContactTypes.EmailAndPhone, form.getContactType().getEnum());
		} finally {
			dispose(MainWindow.me());
			RegmanClient.settle();
		}
	}

	/** The radio button of a field setting, beside its label. */
	private static Button radio(FormDesignerPart part, String label) {
		for (CLabel l : find(part.getContent(), CLabel.class)) {
			if (label.equals(l.getText())) {
				Control[] row = l.getParent().getChildren();
				return (Button) row[Arrays.asList(row).indexOf(l) - 1];
			}
		}
		throw new AssertionError("no field " + label);
	}
}
