/*
 * Builds the settings chapter of the begin-results wizard. Each refresh clears its pages and
 * queries earlier editions of the same cup, sport and game template that are marked original for a
 * subcup. It then either goes straight to the settings path or adds one page offering to reuse one
 * of those editions.
 */
package renterio.wizard.beginresults.settings;

import common.T;

import db.Query;

import java.util.List;

import modules.cup.iface.Edition;

import org.eclipse.swt.graphics.Color;

import renterio.util.GUI;
import renterio.wizard.WizardChapter;
import renterio.wizard.beginresults.BeginResultsWizard;

public class SettingsChapter extends WizardChapter {
	
	/**
	 * The three format arguments are filled in order: sport, cup, then game template. Results are
	 * sorted newest start date first, so index 0 is the most recent earlier edition.
	 */
	private static final Query getOldOriginals = new Query(SettingsChapter.class, 0, 
			"SELECT DISTINCT e.* " +
			"FROM cm.entityView_editions e, " +
			"\t\t\t\t cm.rel_editionsubcups AS esc," +
			"\t\t\t\t cm.subcups AS sc" +
			"\tWHERE esc.original > 0 AND " +
			"\t\t  esc.editionId = e.id AND " +
			"\t\t  esc.subcupId = sc.id AND" +
			"\t\t  sc.sportId = %d AND" +
			"\t\t  e.cupId = %d AND" +
			"\t\t  e.gameTemplate = '%s'" +
			"\t\t\tORDER BY e.startdate DESC");



	private BeginResultsWizard wizard;

	public SettingsChapter(BeginResultsWizard wizard) {
		this.wizard = wizard;
	}
	
	@Override
	public Color getButtonColor() {
		return GUI.getSystemTriade()[1];
	}
	
	@Override
	public String getButtonLabel() {
		return T.T("Inställningar");
	}

	public void refresh() {
		tearPages();
	
		List<Edition> originals = getOldOriginals.getEntities(
				Edition.class, 
				wizard.getSubcup().getSport(), 
				wizard.getEdition().getCup(),
				wizard.getEdition().getGameTemplate());
		
		// The current edition is dropped so it is never offered as its own source; this relies on
		// Edition.equals.
		originals.remove(wizard.getEdition());
		
		// With no other edition left to reuse, no choice page is shown and the settings are set up
		// directly.
		if (originals.isEmpty()) {
			addSettings();
		}
		else {
			appendPages(
					new UseOldPage(wizard, originals));
		}
	}
	
	public void addSettings() {
	}
}
