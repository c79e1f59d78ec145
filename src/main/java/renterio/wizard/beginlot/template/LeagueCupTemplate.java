/*
 * Sets up a wizard game template of a league stage followed by a playoff stage labelled as a cup.
 * run reuses the latest same-template edition's stages and links from the same cup when one
 * exists. Otherwise it builds the two stages joined by one link of type link with rank 0. Unlike
 * the conference templates, it appends no page and passes both lists straight to the wizard.
 */
package renterio.wizard.beginlot.template;

import common.T;

import java.util.ArrayList;
import java.util.List;

import modules.cup.iface.Stage;
import modules.cup.impl.Transitions;

import renterio.wizard.beginlot.BeginLotWizard;
import renterio.wizard.beginlot.StageTemplate;
import renterio.wizard.beginlot.TransitionTemplate;
import renterio.wizard.beginlot.gametemplate.TransitionPage;

public class LeagueCupTemplate extends GameTemplateHandler {
	private TransitionPage page;
	
	public LeagueCupTemplate(BeginLotWizard wizard) {
		super(wizard);
	}

	@Override
	public void choose() {
		// Do nothing
	}

	@Override
	public String getImage() {
		// Shares its image path with ConferencePlayoffTemplate.
		return "images/group_playoff.png";
	}

	@Override
	public String getLabel() {
		return T.T("Seriespel + Cup");
	}

	@Override
	public void run() {
		List<TransitionTemplate> transitions = new ArrayList<TransitionTemplate>();
		List<StageTemplate> stages = new ArrayList<StageTemplate>();
		
		// Reuse stages and transitions from the last edition (if any)
		if (hasLastEdition()) {
			stages = getOldStages();
			// Loaded after the stages so that link ends are found by rank in this list.
			transitions = getOldLinks(stages);
		} else {
			// Create stages for the default configuration
			StageTemplate league = new StageTemplate();
			league.name = T.T("Seriespel");
			league.stage = Stage.StageType.league;
			league.rank = 1;

			StageTemplate playoff = new StageTemplate();
			playoff.name = T.T("Cup");
			playoff.stage = Stage.StageType.playoff;
			playoff.rank = 2;

			stages.add(league);
			stages.add(playoff);

			// Create transitions for the default configuration
			TransitionTemplate transition1 = new TransitionTemplate();
			transition1.rank = 0;
			transition1.size = 0;
			transition1.type = Transitions.StageLink.TransitionType.link;
			transition1.source = league;
			transition1.target = playoff;

			transitions.add(transition1);
		}
		
		wizard.setStages(stages);
		wizard.setTransitions(transitions);
	}
}
