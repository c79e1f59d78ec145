/*
 * Sets up a single-conference game template. run builds one conference stage ranked 1 each time,
 * without consulting any previous edition, clears the wizard's transitions and hands the stage to
 * wizard.setStage.
 */
package renterio.wizard.beginlot.template;

import common.T;

import modules.cup.iface.Stage;

import renterio.wizard.beginlot.BeginLotWizard;
import renterio.wizard.beginlot.StageTemplate;

public class ConferenceTemplate extends GameTemplateHandler {
	public ConferenceTemplate(BeginLotWizard wizard) {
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
		return T.T("Gruppspel");
	}

	@Override
	public void run() {
		// Create stages for the default configuration
		StageTemplate conference = new StageTemplate();
		conference.name = T.T("Gruppspel");
		conference.stage = Stage.StageType.conference;
		conference.rank = 1;
		
		// Cleared before the stage is set, since this template adds no links of its own.
		wizard.removeTranitions();
		wizard.setStage(conference);
	}
}
