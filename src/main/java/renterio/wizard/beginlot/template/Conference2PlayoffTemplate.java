/*
 * Sets up a wizard game template with two conference stages in sequence followed by a playoff.
 * When a previous edition with the same game template and cup exists, run copies the most recent
 * one's stages and links; otherwise it builds a fixed default chain. Both lists then go into a new
 * TransitionPage, which is appended to the wizard's GameTemplateChapter, and the stages are also
 * set on the wizard.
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

public class Conference2PlayoffTemplate extends GameTemplateHandler {
	/**
	 * Holds the page built by the latest run; each run replaces it and appends another page to the
	 * chapter.
	 */
	private TransitionPage page;
	
	public Conference2PlayoffTemplate(BeginLotWizard wizard) {
		super(wizard);
	}

	@Override
	public void choose() {
		// Do nothing
	}

	@Override
	public String getImage() {
		return "images/group_group_playoff.png";
	}

	@Override
	public String getLabel() {
		return T.T("2 Gruppspel + Slutspel");
	}

	@Override
	public void run() {
		List<TransitionTemplate> transitions = new ArrayList<TransitionTemplate>();
		List<StageTemplate> stages = new ArrayList<StageTemplate>();
		
		// Reuse stages and transitions from the last edition (if any)
		if (hasLastEdition()) {
			stages = getOldStages();
			// Stages must be loaded first, because getOldLinks resolves each link's source and
			// target by matching stage rank against this list. An end is left null when no stage
			// has that rank.
			transitions = getOldLinks(stages);
		} else {
			// Create stages for the default configuration
			StageTemplate groupA = new StageTemplate();
			groupA.name = T.T("Gruppspel A");
			groupA.stage = Stage.StageType.conference;
			groupA.rank = 1;

			StageTemplate groupB = new StageTemplate();
			groupB.name = T.T("Gruppspel B");
			groupB.stage = Stage.StageType.conference;
			groupB.rank = 2;

			StageTemplate playoff = new StageTemplate();
			playoff.name = T.T("Slutspel");
			playoff.stage = Stage.StageType.playoff;
			playoff.rank = 3;

			stages.add(groupA);
			stages.add(groupB);
			stages.add(playoff);

			// Create transitions for the default configuration
			TransitionTemplate transition1 = new TransitionTemplate();
			// rank is the field that getOldLinks fills from a link's getMaxTeamRank. The default
			// is 4 on the link from group A to group B and 2 on the link from group B to the
			// playoff.
			transition1.rank = 4;
			// size is the field that getOldLinks fills from getDivisionSize.
			transition1.size = 0;
			transition1.type = Transitions.StageLink.TransitionType.ordinary;
			transition1.source = groupA;
			transition1.target = groupB;

			TransitionTemplate transition2 = new TransitionTemplate();
			transition2.rank = 2;
			transition2.size = 0;
			transition2.type = Transitions.StageLink.TransitionType.ordinary;
			transition2.source = groupB;
			transition2.target = playoff;

			transitions.add(transition1);
			transitions.add(transition2);
		}
		
		page = new TransitionPage(wizard, stages, transitions);

		GameTemplateChapter chapter = wizard.getChapter(GameTemplateChapter.class);
		chapter.appendPages(page);
		wizard.setStages(stages);
	}
}
