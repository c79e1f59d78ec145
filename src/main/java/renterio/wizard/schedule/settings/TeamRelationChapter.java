/*
 * Wizard chapter that holds a single TeamRelationPage built from the given wizard, and supplies
 * its button label and colour.
 */
package renterio.wizard.schedule.settings;

import common.T;

import org.eclipse.swt.graphics.Color;

import renterio.util.GUI;
import renterio.wizard.WizardChapter;
import renterio.wizard.schedule.ScheduleWizard;

public class TeamRelationChapter extends WizardChapter {

	private ScheduleWizard wiz;

	public TeamRelationChapter(ScheduleWizard wiz) {
		super();

		this.wiz = wiz;

		appendPages(new TeamRelationPage(wiz));
	}

	@Override
	public Color getButtonColor() {
		// Uses index 1 of GUI.getSystemTriade(), the same entry as the other chapters here.
		return GUI.getSystemTriade()[1];
	}

	@Override
	public String getButtonLabel() {
		return T.T("Lagrelationer");
	}

}
