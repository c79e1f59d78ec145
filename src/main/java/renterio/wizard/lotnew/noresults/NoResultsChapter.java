/*
 * Supplies the wizard chapter for the no-results categories, which shows either a simple or an
 * advanced page, chosen by the advanced flag. refreshPages removes both pages and then appends the
 * chosen one only when the wizard has no-results categories, so the chapter holds at most one of
 * them through these methods. A summary is offered only while a page is present.
 */
package renterio.wizard.lotnew.noresults;

import common.T;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Control;

import renterio.ColumnGrid;
import renterio.util.GUI;
import renterio.wizard.WizardChapter;
import renterio.wizard.lotnew.LotWizardNew;
import renterio.wizard.lotnew.NoResultSummaryComposite;

public class NoResultsChapter extends WizardChapter {
    private NoResultsPage page;
    private NoResultsPageSimple simple;
    
    private LotWizardNew wizard;

    /**
     * Chooses between the advanced page when true and the simple page when false; refreshPages
     * reads it.
     */
    boolean advanced;
    
    public NoResultsChapter(LotWizardNew wizard) {
        page = new NoResultsPage(wizard, this);
        simple = new NoResultsPageSimple(wizard, this);

        this.wizard = wizard;
    }

    public void showAdvanced(boolean advanced, boolean show) {
        this.advanced = advanced;
        refreshPages();
        // The page is shown only when refreshing left one in place; with no no-results categories
        // there is nothing to show.
        if (show && getPageCount() > 0)
            wizard.showPage(this, getPage(0));
    }
    
    @Override
    public Color getButtonColor() {
        return GUI.getSystemTriade()[2];
    }

    @Override
    public String getButtonLabel() {
        return T.T("Kämpande klasser");
    }

    public void hidePage() {
        removePage(page);
        removePage(simple);
    }

    public void showPage() {
        // Only the simple page is appended here, whatever the advanced flag says; refreshPages
        // applies that flag.
        if (getPageCount() == 0)
            appendPages(simple);
    }

    public void refreshPages() {
        // Both pages are removed first, so switching modes never leaves the other page behind.
        removePage(page);
        removePage(simple);
        
        if (!wizard.getNoResultsCategories().isEmpty()) {
            if (advanced)
                appendPages(page);
            else
                appendPages(simple);
        }
    }
    
    @Override
    public Control createSummary(ColumnGrid cg) {
        NoResultSummaryComposite c = cg.createControl(NoResultSummaryComposite.class, SWT.NONE, false);
        c.refresh(wizard);
        return c;
    }

    @Override
    public boolean hasSummary() {
        return getPageCount() > 0;
    }
}
