/*
 * Lets the official choose whether registrations, and the groups and playoffs in the lot, are
 * cleared from the new edition. Two check boxes copy their state into shouldClearRegistrations and
 * shouldClearLot, which both start as true. run writes the two flags onto the only template of the
 * supermodel's CupModel, where they are kept. refreshUI counts non-removed form posts and teams
 * over all of the wizard's sub-cups and puts the numbers into the registrations box label. It
 * needs createPage to have created that button first.
 */
package renterio.wizard.newedition.newedition;

import common.T;

import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.regman.iface.RegClubForm;
import modules.regman.impl.forms.club.RegClubFormImpl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import renterio.ColumnGrid;
import renterio.settings.dialog.models.CupModel;
import renterio.util.GUI;
import renterio.wizard.IWizardPage;
import renterio.wizard.organizer.WizardWithSuperModel;

/**
 * <p>
 * Sidan där funktionären väljer om anmälningar respektive grupper och slutspel
 * i lottningen ska rensas ur tävlingen.
 * 
 */
public class EditionClearDemoDataPage implements IWizardPage {

	private WizardWithSuperModel wizard;

	private Button clearRegistrationsButton;
	private Button clearLotButton;

	/**
	 * createPage reads these to set each box's starting state, so values set before the page is
	 * built show up in the boxes.
	 */
	protected boolean shouldClearRegistrations = true;
	protected boolean shouldClearLot = true;

	public EditionClearDemoDataPage(WizardWithSuperModel wizard) {
		this.wizard = wizard;
	}

	@Override
	public Control createPage(Composite parent) {
		ColumnGrid grid = new ColumnGrid(parent, 0);

		// Rubrik
		CLabel label = grid.createControl(CLabel.class, SWT.CENTER, false);
		GUI.setLarge(label);
		label.setText(T.T("Rensa demo-data"));

		label = grid.createControl(CLabel.class, SWT.WRAP, false);
		GUI.setGray(label);
		label.setText(T.T("OBS! Även om du väljer att inte rensa data kommer alla testanmälningar\n"
				+ "att omvandlas till riktiga anmälningar.\n"
				+ "Dessutom kommer alla eventuella fakturor och betalningar att rensas oavsett"));

		clearRegistrationsButton = grid.createControl(Button.class, SWT.CHECK, false);
		clearRegistrationsButton.setText(T.T("Rensa anmälningar"));
		clearRegistrationsButton.setSelection(shouldClearRegistrations);
		clearRegistrationsButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Copied on every toggle, so run only reads the field and never touches the
				// widget.
				shouldClearRegistrations = clearRegistrationsButton.getSelection();
			}
		});

		clearLotButton = grid.createControl(Button.class, SWT.CHECK, false);
		clearLotButton.setText(T.T("Rensa grupper och slutspel i lottningen"));
		clearLotButton.setSelection(shouldClearLot);
		clearLotButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shouldClearLot = clearLotButton.getSelection();
			}
		});

		return grid;
	}

	@Override
	public void init() {
	}

	public void refreshUI() {
		// Hämta antal anmälningar
		int nrRegs = 0, nrTeams = 0;
		Edition edition = wizard.getSupermodel().getEdition();
		for (SubCup sc : wizard.getSubCups()) {
			RegClubForm<?> form = RegClubFormImpl.getForm(edition, sc);
			// Posts marked "removed" are left out, and teams come from the team sub-form's count.
			// For example, two sub-cups with 10 and 5 live posts and 3 and 2 teams fill the label
			// with 15 registrations and 5 teams.
			nrRegs += form.getFormPosts().without("removed").size();
			nrTeams += form.getTeamSubForm().count().count;
		}
		clearRegistrationsButton.setText(T.T("Rensa X anmälningar (Y lag)", nrRegs, nrTeams));
	}

	@Override
	public boolean leave() {
		return true;
	}

	/**
	 * @return alltid true
	 */
	@Override
	public boolean run() {
		// Skapa cup-modellen och sätt att dessa flaggor sparas där...
		CupModel cupModel = wizard.getSupermodel().builtModel(CupModel.class);
		// Always returns true, because nothing on this page can stop the wizard from moving on.
		cupModel.getOnlyTemplate().shouldClearRegistrations = shouldClearRegistrations;
		cupModel.getOnlyTemplate().shouldClearLot = shouldClearLot;
		return true;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

}
