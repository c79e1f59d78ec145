package renterio.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static renterio.ClientFixture.*;

import common.ProgressAdapter;

import modules.cup.iface.Cup;
import modules.cup.iface.Organizer;
import modules.cup.impl.CupImpl;
import modules.cup.impl.OrganizerImpl;
import modules.regman.iface.RegistrationQuestion;
import modules.regman.impl.economy.AssociationRegisterDiscountFactory.AssociationRegisterDiscountFactoryEntry;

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
import renterio.settings.dialog.models.OrganizerStripeSettingsModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.AssociationsModel;
import renterio.settings.dialog.models.regman.RegistrationQuestionOptionsModel;
import renterio.settings.dialog.models.regman.RegistrationQuestionsModel;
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
	public void anOrganizerWithoutAStripeAccountIsSavedWithoutAnError() throws Exception {
		SampleCup s = sampleCup();
		final String[] shown = { null };
		later(new Runnable() {
			@Override
			public void run() {
				Shell dialog = activeShell();
				if (dialog != null && (dialog.getStyle() & SWT.APPLICATION_MODAL) != 0) {
					shown[0] = dialog.getText();
					dialog.dispose();
				}
			}
		});
		// an organizer that has no Stripe settings
		Organizer organizer = OrganizerImpl.construct("Lillby IF", "802001-0001", "", s.cup.getNation());
		SuperModel supermodel = new SuperModel(null, null, null, organizer);
		OrganizerStripeSettingsModel model = supermodel.builtModel(OrganizerStripeSettingsModel.class);
		OrganizerStripeSettingsModel.OrganizerStripeSettingsTemplate t = model.getCurrent().get(0);
		t.businessTaxId = "556000-0000";
		model.handleSingleChange(t);
		supermodel.manifest(new ProgressAdapter());
		pump(200);

		assertNull(shown[0]);
	}

	@Test
	public void anOptionIsAddedOnlyUnderAChoiceQuestion() throws Exception {
		SampleCup s = sampleCup();
		SuperModel supermodel = new SuperModel(s.edition, s.subCup);
		RegistrationQuestionsModel.RegistrationQuestionTemplate q = supermodel.builtModel(RegistrationQuestionsModel.class).create();
		RegistrationQuestionOptionsModel options = supermodel.builtModel(RegistrationQuestionOptionsModel.class);
		q.questionType = RegistrationQuestion.RegistrationQuestionType.text;
		assertFalse(options.allowAdd(q));
		q.questionType = RegistrationQuestion.RegistrationQuestionType.choice;
		assertTrue(options.allowAdd(q));
	}

	@Test
	public void aRemovedAssociationLeavesItsDiscount() throws Exception {
		SampleCup s = sampleCup();
		SuperModel supermodel = new SuperModel(s.edition, s.subCup);
		AssociationsModel.AssociationsTemplate association = supermodel.builtModel(AssociationsModel.class).create();
		association.nation = s.cup.getNation();
		association.name = "IFK Lillby";
		AssociationRegisterDiscountFactoryTemplate saved = supermodel.builtModel(DiscountFactoryModel.class)
				.create(AssociationRegisterDiscountFactoryTemplate.class);
		saved.associations.add(new AssociationRegisterDiscountFactoryEntry(association.nation.getId(), association.name));
		supermodel.manifest(new ProgressAdapter());

		// the association is removed in the dialog opened again
		supermodel = new SuperModel(s.edition, s.subCup);
		supermodel.builtModel(DiscountFactoryModel.class);
		AssociationsModel associations = supermodel.builtModel(AssociationsModel.class);
		for (AssociationsModel.AssociationsTemplate t : associations.getCurrent())
			if ("IFK Lillby".equals(t.name))
				associations.removeObject(t);
		supermodel.manifest(new ProgressAdapter());

		int read = -1;
		for (DiscountFactoryModel.DiscountFactoryTemplate t : new SuperModel(s.edition, s.subCup).builtModel(DiscountFactoryModel.class).getCurrent())
			if (t.factory.getId() == saved.factory.getId())
				read = ((AssociationRegisterDiscountFactoryTemplate) t).associations.size();
		assertEquals(0, read);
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
