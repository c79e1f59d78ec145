/*
 * Builds the list of pages for the settings chapter of the begin-lot wizard. refresh first removes
 * the existing pages. It then looks up earlier editions of the same cup that match this sport and
 * game template. If any exist, only UseOldPage is added, and that page decides later whether the
 * settings pages follow. If none exist, addSettings appends the settings pages straight away.
 * SortPage and UseOldPage later edit the same chapter through removePage, appendPages and
 * tearPages.
 */
package renterio.wizard.beginlot.settings;

import common.T;

import db.Query;

import java.util.List;

import modules.cup.iface.Edition;
import modules.cup.iface.Stage.StageType;

import org.eclipse.swt.graphics.Color;

import renterio.util.GUI;
import renterio.wizard.WizardChapter;
import renterio.wizard.beginlot.BeginLotWizard;

public class SettingsChapter extends WizardChapter {
	
	/**
	 * The three format slots are filled from getEntities' trailing arguments in order: sport, cup,
	 * then game template. Rows come newest start date first, so UseOldPage treats the first entry
	 * as the most recent. DISTINCT folds an edition that has several matching subcups into one
	 * row.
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
	
	private BeginLotWizard wizard;
	public SettingsChapter(BeginLotWizard wizard) {
		this.wizard = wizard;
	}
	@Override
	public Color getButtonColor() {
		// The chapter button uses the second colour of the system triad.
		return GUI.getSystemTriade()[1];
	}

	@Override
	public String getButtonLabel() {
		return T.T("Inställningar");
	}
	
	public void refresh() {
		// Existing pages are torn down before anything is appended, so calling refresh again does
		// not stack duplicate pages.
		tearPages();
		List<Edition> originals = getOldOriginals.getEntities(Edition.class, wizard.getSubcup().getSport(), wizard.getEdition().getCup(), wizard.getGameTemplate());
		// The current edition can match its own query and is dropped by equals, so it is never
		// offered as a source of old settings.
		originals.remove(wizard.getEdition());
		
		if (originals.isEmpty()) {
			addSettings();
		} else {
			appendPages(new UseOldPage(wizard, originals));
		}
	}
	
	public void addSettings() {
		// League templates also get the round template page. SortPage.save appends the deal page
		// after these pages when a non-random sort order is chosen.
		if (wizard.getGameTemplate().contains(StageType.league)) {
			appendPages(new ConflictPage(wizard), new RoundTemplatePage(wizard), new SortPage(wizard));
		} else {
			appendPages(new ConflictPage(wizard), new SortPage(wizard));
		}
	} 
}
