/*
 * Wraps a single RoundDayPage as the wizard's first chapter, with the first system colour and a
 * translated button label. hasSummary returns false, yet createSummary still adds a highlighted
 * header composite holding an input grid to the given grid before returning null.
 */
package renterio.wizard.schedule.divide;

import common.T;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Control;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.main.HeaderComposite;
import renterio.util.GUI;
import renterio.wizard.WizardChapter;
import renterio.wizard.schedule.ScheduleWizard;

public class DivideChapter extends WizardChapter {
	
    public DivideChapter(ScheduleWizard wizard) {
    	appendPages(new RoundDayPage(wizard));
    }

	@Override
	public Color getButtonColor() {
		return GUI.getSystemTriade()[0];
	}

	@Override
	public String getButtonLabel() {
		return T.T("Uppdelning");
	}

	@Override
	public Control createSummary(ColumnGrid cg) {
		HeaderComposite hc = cg.createControl(HeaderComposite.class,0, false);
        hc.setHeaderText(T.T("Selected games"));
        InputGrid ig = hc.createBody(InputGrid.class,0);
        GUI.highlight(ig);
		return null;
	}
	
	@Override
	public boolean hasSummary() {return false;}
}
