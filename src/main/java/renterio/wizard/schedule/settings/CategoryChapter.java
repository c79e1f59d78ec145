/*
 * Wizard chapter for category settings that builds both a simple and an advanced page but appends
 * one of them. The constructor picks the page from wiz.isAdvanced(). showAdvanced later swaps
 * pages through refreshPages.
 */
package renterio.wizard.schedule.settings;

import common.T;

import org.eclipse.swt.graphics.Color;

import renterio.util.GUI;
import renterio.wizard.WizardChapter;
import renterio.wizard.schedule.ScheduleWizard;

public class CategoryChapter extends WizardChapter {
	
	private ScheduleWizard wiz;
	
	public CategoryChapter(ScheduleWizard wiz) {
		super();
		
		this.wiz = wiz;
		
		advancedPage = new CategoryPage(wiz, this);
		simplePage = new SimpleCategoryPage(wiz, this);
		
		if (!wiz.isAdvanced()) {
			appendPages(simplePage);
		} else {
			appendPages(advancedPage);
		}
	}
	
	private CategoryPage advancedPage;
	/**
	 * Starts false and is set only by showAdvanced, never from wiz.isAdvanced() in the
	 * constructor.
	 */
	private boolean advanced;
	private SimpleCategoryPage simplePage;
	
	public void showAdvanced(boolean advanced, boolean show) {
		this.advanced = advanced;
		refreshPages();
		
		if (show && getPageCount() > 0) {
			// With show true, the wizard displays page 0, which after refreshPages is the page
			// just appended.
			wiz.showPage(this, getPage(0));
		}
		
	}

	private void refreshPages() {
		// Both pages are removed before one is appended. For example, showAdvanced(true, true)
		// appends advancedPage and shows it.
		removePage(advancedPage);
		removePage(simplePage);
		if (advanced) {
			appendPages(advancedPage);
		} else {
			appendPages(simplePage);
		}
		
	}

	@Override
	public Color getButtonColor() {
		return GUI.getSystemTriade()[1];
	}
	@Override
	public String getButtonLabel() {
		return T.T("Klasser");
	}

}
