/*
 * Sets up a single-playoff game template. run builds one playoff stage ranked 1 without looking at
 * earlier editions, clears the wizard's transitions and passes the stage to wizard.setStage.
 */
package renterio.wizard.beginlot.template;

import common.T;

import modules.cup.iface.Stage;

import renterio.wizard.beginlot.BeginLotWizard;
import renterio.wizard.beginlot.StageTemplate;

public class PlayoffTemplate extends GameTemplateHandler {
	public PlayoffTemplate(BeginLotWizard wizard) {
		super(wizard);
	}

	@Override
	public void choose() {
		// Do nothing
	}

	@Override
	public String getImage() {
		return "images/playoff.png";
	}

	@Override
	public String getLabel() {
		return T.T("Slutspel");
	}

	@Override
	public void run() {
		// Create stages for the default configuration
		StageTemplate playoff = new StageTemplate();
		playoff.name = T.T("Slutspel");
		playoff.stage = Stage.StageType.playoff;
		playoff.rank = 1;
		
		// Cleared first because a lone stage gets no links from this template.
		wizard.removeTranitions();
		wizard.setStage(playoff);
	}
}
