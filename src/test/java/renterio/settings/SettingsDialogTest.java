package renterio.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static renterio.ClientFixture.*;

import common.ProgressAdapter;

import modules.cup.iface.Cup;
import modules.cup.impl.CupImpl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import algorithm.SampleCup;
import renterio.ImageButton;
import renterio.main.ProgramPart;
import renterio.settings.dialog.holders.regman.RegistrationQuestionsOptionsSettingsHolder;
import renterio.settings.dialog.holders.regman.RegistrationQuestionsSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.discounts.AssociationRegisterDiscountFactoryTemplate;
import renterio.settings.dialog.models.regman.discounts.DiscountFactoryModel;

/**
 * The main window's "Inställningar": SettingsDialog on the edition, where a setting changed and
 * saved with "Spara alla ändringar" is stored.
 */
public class SettingsDialogTest {

	@Test
	public void aSettingChangedInTheDialogIsSaved() throws Exception {
		SampleCup s = sampleCup();
		loginAsGod();
		ProgramPart part = openPart(s.edition, ProgramPart.class);
		later(new Runnable() {
			@Override
			public void run() {
				Shell dialog = activeShell();
				input(dialog, common.T.T("SMS-avsändare:"), Text.class).setText("Algocupen");
				final Button save = button(dialog, common.T.T("   Spara alla ändringar   "));
				pumpUntil(() -> save.isEnabled(), 10000);
				save.setFocus(); // as a click gives it
				click(save);
			}
		});
		for (ImageButton b : find(part.getContent().getShell(), ImageButton.class)) {
			if (common.T.T("Inställningar").equals(b.getToolTipText())) {
				Event up = new Event();
				up.x = 1;
				up.y = 1;
				b.notifyListeners(SWT.MouseUp, up);
			}
		}

		Cup cup = CupImpl.SQL.getEntity(s.cup.getId());
		assertEquals("Algocupen", cup.getSMSName());
	}

	@Test
	public void aPercentDiscountIsReadBackAsSaved() throws Exception {
		SampleCup s = sampleCup();
		SuperModel supermodel = new SuperModel(s.edition, s.subCup);
		AssociationRegisterDiscountFactoryTemplate saved = supermodel.builtModel(DiscountFactoryModel.class)
				.create(AssociationRegisterDiscountFactoryTemplate.class);
		saved.percentual = true;
		saved.amount = 29;
		supermodel.manifest(new ProgressAdapter());

		// as the dialog reads it when opened again
		int read = -1;
		for (DiscountFactoryModel.DiscountFactoryTemplate t : new SuperModel(s.edition, s.subCup).builtModel(DiscountFactoryModel.class).getCurrent())
			if (t.factory.getId() == saved.factory.getId())
				read = t.amount;
		assertEquals(29, read);
	}

	@Test
	public void theQuestionOptionsAreShownWithTheQuestionsInACupWithoutReferees() throws Exception {
		SampleCup s = sampleCup();
		loginAsGod();
		s.cup.dontUseModule(Cup.Modules.referee);
		try {
			SuperModel supermodel = new SuperModel(s.edition, s.subCup);
			// as the dialog builds the holders of "Anmälningar/Anmälningsformulär/Frågor"
			assertTrue(new RegistrationQuestionsSettingsHolder(supermodel).hasPermission());
			assertTrue(new RegistrationQuestionsOptionsSettingsHolder(supermodel).hasPermission());
		} finally {
			s.cup.useModule(Cup.Modules.referee);
		}
	}
}
