/*
 * Chapter that rebuilds its pages on each refresh. Without an old edition, it shows one page for
 * all categories. With one, it shows a page only for categories that have no counterpart in the
 * old edition, and no page at all when every category has one.
 */
package renterio.wizard.beginresults.categories;

import common.T;

import java.util.ArrayList;
import java.util.List;

import modules.cup.iface.Category;

import org.eclipse.swt.graphics.Color;

import renterio.util.GUI;
import renterio.wizard.WizardChapter;
import renterio.wizard.beginresults.BeginResultsWizard;

public class CategoryChapter extends WizardChapter {
	private BeginResultsWizard wizard;
	
	public CategoryChapter(BeginResultsWizard wizard){
		this.wizard=wizard;
	}
	
	@Override
	public Color getButtonColor() {
		return GUI.getSystemTriade()[2];
	}

	@Override
	public String getButtonLabel() {
		return T.T("Klasser");
	}

	public void refresh() {
		tearPages();
		if(wizard.getOldEdition()==null){
			appendPages(new CategoryPage(wizard));
		}else{
			List<Category> categories=wizard.getCategories();
			// Iterates over a copy because removing from the list being iterated would throw
			// ConcurrentModificationException.
			for(Category c : new ArrayList<Category>(categories)){
				if(wizard.getOldCategory(c)!=null){
					categories.remove(c);
				}
			}
			if(!categories.isEmpty()){
				appendPages(new CategoryPage(wizard,categories));
			}
		}
	}	
}
