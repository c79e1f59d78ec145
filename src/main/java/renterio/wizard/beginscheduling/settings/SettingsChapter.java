package renterio.wizard.beginscheduling.settings;

import common.T;

import db.Query;

import java.util.List;

import modules.cup.iface.Edition;

import org.eclipse.swt.graphics.Color;

import renterio.util.GUI;
import renterio.wizard.WizardChapter;
import renterio.wizard.beginscheduling.BeginSchedulingWizard;

/**
 * Inställningskapitlet hanteras av flera olika sidor av två orsaker
 * 
 * Först avgör vi om vi ska kopiera ursprungsinställningarna från någon av utgåvorna med samma
 * ursprung som den aktuella utgåvan och som alltså spelats av samma typ av lag. 
 * 
 * Sen hanteras faktiskt inställningarna som vanligt
 *
 */
public class SettingsChapter extends WizardChapter {

	/**
	 * Finds editions of the same cup and game template that are linked as original to a subcup of
	 * the same sport, newest first by startdate.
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
		"\t\t\tORDER BY e.startdate DESC"
	);
	
	private BeginSchedulingWizard wizard;

	public SettingsChapter(BeginSchedulingWizard wizard) { 
		this.wizard = wizard;
	}
	
	/* ==============================================================
	 * Abstrakta metoder
	 * ============================================================*/
	
	public Color getButtonColor() {
		// Index 1 of the system triad. The category chapter uses index 2.
		return GUI.getSystemTriade()[1];
	}
	
	public String getButtonLabel() { 
		return T.T("Inställningar");
	}
	
	/**
	 * Ladda om sidorna
	 */
	public void refresh() { 
		// Old pages are torn down before rebuilding, so repeated refreshes do not stack pages.
		tearPages();
		List<Edition> originals = 
			getOldOriginals.getEntities(Edition.class, wizard.getSubcup().getSport(), wizard.getEdition().getCup(), wizard.getEdition().getGameTemplate());
		
		// The current edition is removed so that it is never offered as a source for its own
		// settings.
		originals.remove(wizard.getEdition());
		
		// With no earlier edition there is nothing to offer, so the settings pages come straight
		// away. Otherwise UseOldPage decides whether they are added.
		if(originals.isEmpty()) { 
			addSettings();
		}
		else { 
			appendPages(new UseOldPage(wizard, originals));
		}
	}
	
	public void addSettings() { 
		appendPages(new RoundTemplatePage(wizard));
	}
}
