/*
 * Sets up a wizard game template of one conference stage followed by one playoff stage. If there
 * is a latest edition with the same game template and cup, run copies its stages and links.
 * Otherwise it builds the two stages joined by a single ordinary link of rank 2. It then appends a
 * TransitionPage holding both lists to the wizard's GameTemplateChapter and sets the stages on the
 * wizard.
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
import renterio.wizard.beginlot.gametemplate.GameTemplateChapter;
import renterio.wizard.beginlot.gametemplate.TransitionPage;

public class ConferencePlayoffTemplate extends GameTemplateHandler {
	/**
	 * Refreshed by each run with the page that run appends.
	 */
	private TransitionPage page;
	
	public ConferencePlayoffTemplate(BeginLotWizard wizard) {
		super(wizard);
	}

	@Override
	public void choose() {
		// Do nothing
	}

	@Override
	public String getImage() {
		return "images/group_playoff.png";
	}

	@Override
	public String getLabel() {
		return T.T("Gruppspel + Slutspel");
	}

	@Override
	public void run() {
		List<TransitionTemplate> transitions = new ArrayList<TransitionTemplate>();
		List<StageTemplate> stages = new ArrayList<StageTemplate>();
		
		// Reuse stages and transitions from the last edition (if any)
		if (hasLastEdition()) {
			stages = getOldStages();
			// Takes the list just loaded so that link ends resolve by rank to these same stage
			// objects. Unmatched ranks give null ends.
			transitions = getOldLinks(stages);
		} else {
			// Create stages for the default configuration
			StageTemplate conference = new StageTemplate();
			conference.name = T.T("Gruppspel");
			conference.stage = Stage.StageType.conference;
			conference.rank = 1;

			StageTemplate playoff = new StageTemplate();
			playoff.name = T.T("Slutspel");
			playoff.stage = Stage.StageType.playoff;
			playoff.rank = 2;

			stages.add(conference);
			stages.add(playoff);

			// Create transitions for the default configuration
			TransitionTemplate transition1 = new TransitionTemplate();
			transition1.rank = 2;
			transition1.size = 0;
			transition1.type = Transitions.StageLink.TransitionType.ordinary;
			transition1.source = conference;
			transition1.target = playoff;

			transitions.add(transition1);
		}
		
		page = new TransitionPage(wizard, stages, transitions);

		GameTemplateChapter chapter = wizard.getChapter(GameTemplateChapter.class);
		chapter.appendPages(page);
		wizard.setStages(stages);
	}
}
