/*
 * Builds the wizard chapter for per-class settings. refresh must run whenever the choice of an old
 * edition changes, and UseOldPage calls it for that. With no old edition, one CategoryPage covers
 * every class. With an old edition, only the classes that edition lacks get a page.
 */
package renterio.wizard.beginscheduling.categories;

import common.T;

import java.util.ArrayList;
import java.util.List;

import modules.cup.iface.Category;

import org.eclipse.swt.graphics.Color;

import renterio.util.GUI;
import renterio.wizard.WizardChapter;
import renterio.wizard.beginscheduling.BeginSchedulingWizard;

/**
 * Sidor för att ställa in inställningar för varje klass
 *
 */
public class CategoryChapter extends WizardChapter {

	private BeginSchedulingWizard wizard;
	
	public CategoryChapter(BeginSchedulingWizard wizard) { 
		this.wizard = wizard;
	}

	/* ==============================================================
	 * Abstrakta metoder
	 * ============================================================*/
	
	@Override
	public Color getButtonColor() {
		return GUI.getSystemTriade()[2];
	}

	@Override
	public String getButtonLabel() {
		return T.T("Klasser");
	}
	
	/**
	 * Ladda om sidorna
	 */
	public void refresh() { 
		// Old pages are removed first so that repeated refreshes replace the page rather than add
		// more.
		tearPages();
		if(wizard.getOldEdition() == null) { 
			appendPages(new CategoryPage(wizard));
		}
		else { 
			List<Category> categories = wizard.getCategories();
			// The loop walks a copy so that removing from categories inside it does not disturb
			// the iteration.
			for(Category c : new ArrayList<Category>(categories)) { 
				if(wizard.getOldCategory(c) != null)
					categories.remove(c);
			}
			// If every class already exists in the old edition, the chapter gets no page at all.
			if(!categories.isEmpty())
				appendPages(new CategoryPage(wizard, categories));
		}
	}
		
}
