/*
 * Wraps a single ConferenceTabuDayPage as a wizard chapter with the second system colour and a
 * translated button label; it offers no summary, since hasSummary returns false and createSummary
 * returns null.
 */
package renterio.wizard.schedule.divide;

import common.T;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Control;

import renterio.ColumnGrid;
import renterio.util.GUI;
import renterio.wizard.WizardChapter;
import renterio.wizard.schedule.ScheduleWizard;

public class ConferenceTabuDayChapter extends WizardChapter {

	public ConferenceTabuDayChapter(ScheduleWizard wizard) {			
		appendPages(new ConferenceTabuDayPage(wizard));
	}

	public Color getButtonColor() {
		return GUI.getSystemTriade()[1];
	}

	public String getButtonLabel() {
		return T.T("Grupper");
	}
	
	public Control createSummary(ColumnGrid cg) {
		return null;
	}
	public boolean hasSummary() {return false;}
}
