/*
 * Wizard chapter that holds a single ArrivalPage built from the given wizard, and supplies that
 * chapter's button label and colour.
 */
package renterio.wizard.schedule.settings;

import common.T;

import org.eclipse.swt.graphics.Color;

import renterio.util.GUI;
import renterio.wizard.WizardChapter;
import renterio.wizard.schedule.ScheduleWizard;

public class ArrivalChapter extends WizardChapter {
	
	private ScheduleWizard wiz;
	
	public ArrivalChapter(ScheduleWizard wiz) {
		super();
		
		this.wiz = wiz;
		
		appendPages(new ArrivalPage(wiz));
	}
	
	@Override
	public Color getButtonColor() {
		// Uses index 1 of GUI.getSystemTriade(), the same entry every other chapter in this
		// package uses.
		return GUI.getSystemTriade()[1];
	}
	@Override
	public String getButtonLabel() {
		return T.T("Ankomstinfo");
	}

}
