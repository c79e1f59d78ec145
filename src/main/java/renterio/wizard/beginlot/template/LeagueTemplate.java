/*
 * Sets up a single-league game template. run builds one league stage ranked 1 and ignores any
 * earlier edition, clearing the wizard's transitions before handing the stage to wizard.setStage.
 */
package renterio.wizard.beginlot.template;

import common.T;

import modules.cup.iface.Stage;

import renterio.wizard.beginlot.BeginLotWizard;
import renterio.wizard.beginlot.StageTemplate;

public class LeagueTemplate extends GameTemplateHandler {
	public LeagueTemplate(BeginLotWizard wizard) {
		super(wizard);
	}

	@Override
	public void choose() {
		// Do nothing
	}

	@Override
	public String getImage() {
		return "images/group.png";
	}

	@Override
	public String getLabel() {
		return T.T("Seriespel");
	}

	@Override
	public void run() {
		// Create stages for the default configuration
		StageTemplate league = new StageTemplate();
		league.name = T.T("Seriespel");
		league.stage = Stage.StageType.league;
		league.rank = 1;
		
		// Cleared first because this template defines no links.
		wizard.removeTranitions();
		wizard.setStage(league);
	}
}
