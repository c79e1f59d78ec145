/*
 * Supplies the wizard chapter for competing group-stage categories, holding a single results
 * conference page. showPage and hidePage add or remove that page, and the chapter offers a summary
 * only while the page is present.
 */
package renterio.wizard.lotnew.conference;

import common.T;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Control;

import renterio.ColumnGrid;
import renterio.util.GUI;
import renterio.wizard.WizardChapter;
import renterio.wizard.lotnew.ConferenceSummaryComposite;
import renterio.wizard.lotnew.LotWizardNew;

public class ResultsConferenceChapter extends WizardChapter {
    private ResultsConferencePage page;

    private LotWizardNew wizard;
    
    public ResultsConferenceChapter(LotWizardNew wizard) {
        this.wizard = wizard;
        page = new ResultsConferencePage(wizard);
    }

    @Override
    public Color getButtonColor() {
        return GUI.getSystemTriade()[2];
    }

    @Override
    public String getButtonLabel() {
        return T.T("Tävlande Gruppspel");
    }

    public void hidePage() {
        removePage(page);
    }

    /**
     * The page is appended only when the chapter is empty, so repeated calls never add it twice.
     */
    public void showPage() {
        if (getPageCount() == 0) {
            appendPages(page);
        }
    }

    @Override
    public Control createSummary(ColumnGrid cg) {
        ConferenceSummaryComposite c = cg.createControl(ConferenceSummaryComposite.class, 0, false);
        c.refresh(wizard);
        return c;
    }

    @Override
    public boolean hasSummary() {
        // Without the page, no summary is offered; hidePage therefore also drops this chapter's
        // summary.
        return getPageCount() > 0;
    }
}
