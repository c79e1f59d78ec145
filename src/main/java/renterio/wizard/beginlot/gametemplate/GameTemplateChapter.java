/*
 * A wizard chapter for the game template. It holds a GameTemplatePage only when one is needed, and
 * its summary shows the label of the current template handler.
 */
package renterio.wizard.beginlot.gametemplate;

import common.T;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Color;

import renterio.ColumnGrid;
import renterio.util.GUI;
import renterio.wizard.WizardChapter;
import renterio.wizard.beginlot.BeginLotWizard;

public class GameTemplateChapter extends WizardChapter {

	private BeginLotWizard wizard;

	/**
	 * Adds the choice page only if the edition has no initial stage yet.
	 */
	public GameTemplateChapter(BeginLotWizard wizard) {
		this.wizard = wizard;
		if(!wizard.getEdition().hasInitialStage())
			appendPages(new GameTemplatePage(wizard));
	}
	
	/**
	 * With reset true, the choice page is added even when the edition already has an initial
	 * stage.
	 */
	public GameTemplateChapter(BeginLotWizard wizard, boolean reset) {
		this.wizard = wizard;
		if(!wizard.getEdition().hasInitialStage() || reset)
			appendPages(new GameTemplatePage(wizard));
	}

	@Override
	public Color getButtonColor() {
		return GUI.getSystemTriade()[0];
	}

	@Override
	public String getButtonLabel() {
		return T.T("Spelmall");
	}
	
	@Override
	public void createSummaryItems(ColumnGrid grid) {
		CLabel label = grid.createControl(CLabel.class, SWT.CENTER, false);
		label.setText(wizard.getGameTemplateHandler().getLabel());
		GUI.highlight(label);
		GUI.setSmall(label);
	}
	
	@Override
	public boolean hasSummary() {
		return true;
	}

}
