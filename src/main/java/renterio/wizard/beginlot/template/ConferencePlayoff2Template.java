/*
 * Sets up a wizard game template where one conference stage feeds two playoff stages. run reuses
 * the stages and links of the latest edition with the same game template and cup when one exists.
 * Otherwise it builds a default of three stages and three links, all starting at the conference.
 * Both lists then go to a new TransitionPage appended to the wizard's GameTemplateChapter, and the
 * stages are set on the wizard.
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

public class ConferencePlayoff2Template extends GameTemplateHandler {
	/**
	 * Set by each run to the page that run builds and appends.
	 */
	private TransitionPage page;
	
	public ConferencePlayoff2Template(BeginLotWizard wizard) {
		super(wizard);
	}

	@Override
	public void choose() {
		// Do nothing
	}

	@Override
	public String getImage() {
		return "images/group_2x_playoff.png";
	}

	@Override
	public String getLabel() {
		return T.T("Gruppspel + 2 Slutspel");
	}

	@Override
	public void run() {
		List<TransitionTemplate> transitions = new ArrayList<TransitionTemplate>();
		List<StageTemplate> stages = new ArrayList<StageTemplate>();
		
		// Reuse stages and transitions from the last edition (if any)
		if (hasLastEdition()) {
			stages = getOldStages();
			// Called after getOldStages so each link's ends are looked up by rank in this same
			// list. A rank with no matching stage leaves that end null.
			transitions = getOldLinks(stages);
		} else {
			// Create stages for the default configuration
			StageTemplate conference = new StageTemplate();
			conference.name = T.T("Gruppspel");
			conference.stage = Stage.StageType.conference;
			conference.rank = 1;

			StageTemplate playoff1 = new StageTemplate();
			playoff1.name = T.T("Slutspel A");
			playoff1.stage = Stage.StageType.playoff;
			playoff1.rank = 2;

			StageTemplate playoff2 = new StageTemplate();
			playoff2.name = T.T("Slutspel B");
			playoff2.stage = Stage.StageType.playoff;
			playoff2.rank = 3;

			stages.add(conference);
			stages.add(playoff1);
			stages.add(playoff2);

			// Create transitions for the default configuration
			TransitionTemplate transition1 = new TransitionTemplate();
			transition1.rank = 2;
			transition1.size = 0;
			transition1.type = Transitions.StageLink.TransitionType.ordinary;
			transition1.source = conference;
			transition1.target = playoff1;

			TransitionTemplate transition2 = new TransitionTemplate();
			transition2.rank = 4;
			transition2.size = 0;
			// This is a second link to playoff1, of the elite type with rank 4, alongside the
			// ordinary rank-2 link; both start at the conference.
			transition2.type = Transitions.StageLink.TransitionType.elite;
			transition2.source = conference;
			transition2.target = playoff1;

			TransitionTemplate transition3 = new TransitionTemplate();
			// The ordinary link to playoff2 has rank 0, in contrast to ranks 2 and 4 on the two
			// links to playoff1.
			transition3.rank = 0;
			transition3.size = 0;
			transition3.type = Transitions.StageLink.TransitionType.ordinary;
			transition3.source = conference;
			transition3.target = playoff2;

			transitions.add(transition1);
			transitions.add(transition2);
			transitions.add(transition3);
		}
		
		page = new TransitionPage(wizard, stages, transitions);

		GameTemplateChapter chapter = wizard.getChapter(GameTemplateChapter.class);
		chapter.appendPages(page);
		wizard.setStages(stages);
	}
}
