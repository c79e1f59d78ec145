/*
 * Rebuilds this chapter's pages from the wizard's state each time refresh is called. Pages are
 * added only when the wizard's game template contains a league stage, and an old edition narrows
 * them to the categories it lacks.
 */
package renterio.wizard.beginlot.categories;

import common.T;

import java.util.ArrayList;
import java.util.List;

import modules.cup.iface.Category;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Stage;

import org.eclipse.swt.graphics.Color;

import renterio.util.GUI;
import renterio.wizard.WizardChapter;
import renterio.wizard.beginlot.BeginLotWizard;

public class CategoryChapter extends WizardChapter {

	private BeginLotWizard wizard;
	
	public CategoryChapter(BeginLotWizard wizard) {
		this.wizard = wizard;
	}

	@Override
	public Color getButtonColor() {
		return GUI.getSystemTriade()[2];
	}

	@Override
	public String getButtonLabel() {
		return T.T("Klasser");
	}

	/**
	 * Old pages are torn down first, so repeated calls never stack up duplicate category pages.
	 */
	public void refresh() {
		tearPages();
		if(wizard.getGameTemplate().contains(Stage.StageType.league)) {
			if(wizard.getOldEdition() == null) {
				appendPages(new CategoryPage(wizard));
			} else {
				// Only categories that did not exist in the old edition need settings
				List<LocalCategory> categories = wizard.getCategories();
				// Iterates over a copy so that removing from categories does not disturb the loop.
				// An empty result adds no page at all.
				for(Category c : new ArrayList<LocalCategory>(categories))
					if(wizard.getOldCategory(c) != null)
						categories.remove(c);
				if(!categories.isEmpty())
					appendPages(new CategoryPage(wizard, categories));
			}
		}
	}

}
