/*
 * Builds a page with a choice viewer over every EconomySettings value and gives each value a short
 * label and a longer description. Details and SendEconomy are passed as the initial selection. The
 * page keeps no state beyond the viewer.
 */
package renterio.wizard.forms.cup.economy;

import common.T;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;

import renterio.ChoiceViewer;
import renterio.Group;
import renterio.wizard.WizardPage;
import renterio.wizard.forms.cup.CupFormWizard;
import renterio.wizard.forms.cup.CupFormWizard.EconomySettings;

public class EconomySettingsPage extends WizardPage {

	private ChoiceViewer viewer;

	public EconomySettingsPage() {
	}

	public Control createControl(Group parent) {
		viewer = parent.createBody(ChoiceViewer.class, SWT.BORDER);
		viewer
				.setChoiceHandler(new ChoiceViewer.ChoiceHandler<CupFormWizard.EconomySettings>() {
					public EconomySettings[] getChoices() {
						// The choices come straight from the enum, so any new constant is listed
						// automatically but shows an empty label and description until both
						// switches below handle it.
						return EconomySettings.values();
					}

					public String getDescription(EconomySettings object) {
						switch (object) {
						case AccountInfo:
							return T.T("Be administratören om kontoinformation för att hantera återbetalningar.");
						case Details:
							return T.T("Visa mer än bara totalbeloppet på administratörens konto.");
						case PromiseLodging:
							return T.T("Tillåt att man lovar att boka boende (för att kunna applicera ev. boenderabatter).");
						case SendEconomy:
							return T.T("Skicka betalningsinformationen med bekräftelsemejlet.");
						}
						return "";
					}

					public String getImage(EconomySettings object) {
						return null;
					}

					public String getLabel(EconomySettings object) {
						switch (object) {
						case AccountInfo:
							return T.T("Be om kontoinformation");
						case Details:
							return T.T("Visa detaljerade poster");
						case PromiseLodging:
							return T.T("Tillåt boendereservation");
						case SendEconomy:
							return T.T("Skicka betalningsinformation");
						}
						return "";
					}
				});
		// Only Details and SendEconomy are passed as the initial selection.
		viewer.setSelection(new EconomySettings[] { EconomySettings.Details,
				EconomySettings.SendEconomy });
		return viewer;
	}

	public String getLabel() {
		return T.T("Ekonomiinst\u00e4llningar");
	}

	public String getTipText() {
		return "";
	}

	public void init() {
	}

	public boolean leave() {
		// Unlike the other economy pages, both leave and run return true here.
		return true;
	}

	public boolean run() {
		return true;
	}

	public boolean isHidden() {
		return false;
	}

}
