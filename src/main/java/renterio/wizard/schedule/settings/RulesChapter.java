/*
 * Wizard chapter that holds a single RulesPage built from the given wizard, and supplies the
 * chapter's button label and colour.
 */
package renterio.wizard.schedule.settings;

import common.T;

import org.eclipse.swt.graphics.Color;

import renterio.util.GUI;
import renterio.wizard.WizardChapter;
import renterio.wizard.schedule.ScheduleWizard;

public class RulesChapter extends WizardChapter {
	
	private ScheduleWizard wiz;
	
	public RulesChapter(ScheduleWizard wiz) {
		super();
		
		this.wiz = wiz;
		
		appendPages(new RulesPage(wiz));
	}
	
	@Override
	public Color getButtonColor() {
		// Uses index 1 of GUI.getSystemTriade(), the same entry as the other chapters here.
		return GUI.getSystemTriade()[1];
	}
	@Override
	public String getButtonLabel() {
		return T.T("Regler");
	}

}
