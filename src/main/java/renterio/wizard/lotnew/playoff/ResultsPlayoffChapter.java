/*
 * Wizard chapter for the competitive playoffs that decides which pages it holds: one detailed
 * ResultsPlayoffPage per initial playoff, or the single PlayoffSimplePage. refreshPages picks the
 * set from the playoff categories, the playoff count and the advanced flag, and showAdvanced sets
 * that flag, rebuilds the set and jumps to its first page.
 */
package renterio.wizard.lotnew.playoff;

import common.T;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Control;

import renterio.ColumnGrid;
import renterio.util.GUI;
import renterio.wizard.WizardChapter;
import renterio.wizard.lotnew.LotWizardNew;
import renterio.wizard.lotnew.PlayoffSummaryComposite;

public class ResultsPlayoffChapter extends WizardChapter {
    private PlayoffSimplePage simplePage;
    /**
     * One page per initial playoff index, built once in the constructor and re-added or removed by
     * refreshPages.
     */
    private List<ResultsPlayoffPage> pages = new ArrayList<>();
    private LotWizardNew wizard;
    /**
     * When false and there are at most two playoffs, the simple page is used.
     */
    boolean advanced;


    public void showAdvanced(boolean advanced) {
        this.advanced = advanced;
        refreshPages();
        // Runs after refreshPages so page 0 is the first page of the rebuilt set.
        this.wizard.showPage(this, this.getPage(0));
    }

    public ResultsPlayoffChapter(LotWizardNew wizard) {
        this.wizard = wizard;

        for(int i=0; i<wizard.getInitialPlayoffCount(); ++i){
            // The last page is flagged by passing true when i is the final index.
            pages.add(new ResultsPlayoffPage(wizard, this, i, i==wizard.getInitialPlayoffCount()-1));
        }
        simplePage = new PlayoffSimplePage(wizard, this);
    }

    @Override
    public Color getButtonColor() {
        return GUI.getSystemTriade()[0];
    }

    @Override
    public String getButtonLabel() {
        return T.T("Tävlande Slutspel");
    }


    /**
     * Each branch first removes every page so appending never adds a page twice. The simple page
     * only covers playoffs 0 and 1, hence the limit of two; no playoff categories leaves the
     * chapter empty.
     */
    public void refreshPages() {

        if(wizard.getPlayoffCategories().isEmpty()) {
            for(ResultsPlayoffPage page : pages) {
                removePage(page);
            }
            removePage(simplePage);

        }
        else if(!advanced && wizard.getPlayoffCount() <= 2) {
            for(ResultsPlayoffPage page : pages) {
                removePage(page);
            }
            removePage(simplePage);

            appendPages(simplePage);
        }
        else {
            for(ResultsPlayoffPage page : pages) {
                removePage(page);
            }
            removePage(simplePage);

            for(int i=0; i<wizard.getInitialPlayoffCount(); ++i){
                // Skips playoffs whose active category list is empty, so indexes in pages and in
                // the chapter may differ.
                if(!wizard.getActivePlayoffCategories(i).isEmpty()) appendPages(pages.get(i));
            }
        }
    }

    @Override
    public Control createSummary(ColumnGrid cg) {

        for(int i=0; i<wizard.getInitialPlayoffCount(); ++i){
            if(!wizard.getPlayoffCategories(i).isEmpty()) {
                PlayoffSummaryComposite c = cg.createControl(PlayoffSummaryComposite.class, SWT.NONE, false);
                c.setPlayoffRank(wizard, i);
                c.refresh(wizard);
            }
        }

        return null;
    }


    @Override
    public boolean hasSummary() {
        // A chapter with no pages after refreshPages shows no summary.
        return getPageCount() > 0;
    }
}
