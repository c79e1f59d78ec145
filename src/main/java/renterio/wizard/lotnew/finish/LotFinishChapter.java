/*
 * Supplies the final wizard chapter, whose summary shows the wizard's total summary composite
 * between two empty labels. It always reports that a summary exists.
 */
package renterio.wizard.lotnew.finish;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Control;

import renterio.ColumnGrid;
import renterio.wizard.FinishChapter;
import renterio.wizard.lotnew.LotWizardNew;
import renterio.wizard.lotnew.TotalSummaryComposite;

public class LotFinishChapter extends FinishChapter {
    
    private LotWizardNew wizard;

    public LotFinishChapter(LotWizardNew wizard, Color bg) {
        super(wizard, bg);
        this.wizard = wizard;
    }

    @Override
    public Control createSummary(ColumnGrid cg) {
        // Empty labels are created before and after the composite, on either side of the total
        // summary.
        cg.createControl(CLabel.class, SWT.NONE, true);
        
        TotalSummaryComposite c = cg.createControl(TotalSummaryComposite.class, SWT.NONE, false);
        c.refresh(wizard);
        
        cg.createControl(CLabel.class, SWT.NONE, true);

        return null;
    }

    @Override
    public boolean hasSummary() {
        return true;
    }

}
