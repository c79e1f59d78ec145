package renterio.wizard.beginlot.template;

import db.Query;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import modules.cup.iface.Edition;
import modules.cup.iface.Stage;
import modules.cup.impl.Transitions;

import renterio.wizard.beginlot.BeginLotWizard;
import renterio.wizard.beginlot.StageTemplate;
import renterio.wizard.beginlot.TransitionTemplate;

/**
 * Base for the begin-lot templates; subclasses build default stages and links, or copy them from
 * the latest edition with the same cup and template.
 */
public abstract class GameTemplateHandler {
	private Edition.GameTemplates template;
	private Edition edition;
	
	protected BeginLotWizard wizard;
	
	/**
	 * Picks this cup's edition with the same game template and the latest start date; LIMIT 1
	 * keeps only that one.
	 */
	private static final Query getLastEdition = new Query(GameTemplateHandler.class, 1,
		"SELECT * " +
		"FROM cm.entityView_editions " +
		"WHERE gameTemplate = '%s' AND cupId = %d " +
		"ORDER\tBY startDate DESC " +
		"LIMIT 1"
	);

	public abstract void run();
	public abstract void choose();
	
	public abstract String getLabel();
	public abstract String getImage();
	
	public GameTemplateHandler(BeginLotWizard wizard) {
		// Only this constructor sets wizard; the two-argument one leaves it null.
		this(wizard.getGameTemplate(), wizard.getEdition());
		this.wizard = wizard;
	}
	
	public GameTemplateHandler(Edition.GameTemplates template, Edition edition) {
		this.template = template;
		this.edition = edition;
	}
	
	/**
	 * Fetches the last edition, of the same type as this edition. The edition
	 * can be used to grab the preset transations.
	 * 
	 * @return the last edition of the same type
	 */
	protected Edition getLastEdition() {
		// Runs the query on every call, so hasLastEdition, getOldStages and getOldLinks each query
		// anew.
		return (Edition) getLastEdition.getEntity(template, edition.getCup());
	}
	
	/**
	 * If a previous edition exists with the same template, this method will
	 * return true. It could be used to check whether or not the wizard should
	 * set the transtions based on the old values.
	 * 
	 * @return true if an edition is found, false otherwise
	 */
	protected boolean hasLastEdition() {
		return getLastEdition() != null;
	}
	
	/**
	 * Gets a list of all THE LAST EDITION transations.
	 * @return list of all transitions from the last edition
	 */
	protected List<TransitionTemplate> getOldLinks(List<StageTemplate> stages) {
		Edition edition = getLastEdition();
		return getOldLinks(stages, edition);
	}
	
	/**
	 * Source and target are looked up by rank in stages, so the list must hold the same edition's
	 * stages; a rank with no match gives a null end.
	 */
	public static List<TransitionTemplate> getOldLinks(List<StageTemplate> stages, Edition lastEdition) {
		if (lastEdition != null) {
			List<TransitionTemplate> transitions = new ArrayList<TransitionTemplate>();
			Transitions cupTransitions = new Transitions(lastEdition.getInitialStage());
			
			List<Transitions.StageLink> stageLinks = cupTransitions.getAllLinks();
			for (Transitions.StageLink stageLink : stageLinks) {
				TransitionTemplate transition = new TransitionTemplate();
				transition.size = stageLink.getDivisionSize();
				transition.rank = stageLink.getMaxTeamRank();
				transition.type = stageLink.getTransitionType();
				
				transition.source = getByRank(stages, stageLink.getStage().getRank());
				transition.target = getByRank(stages, stageLink.getTargetStage().getRank());
				transitions.add(transition);
			}
			
			return transitions;
		}
		
		// A null edition gives an empty list rather than null.
		return new ArrayList<TransitionTemplate>();
	}
	
	/**
	 * Gets a list of all THE LAST EDITION stages.
	 * @return list of all stages from the last edition
	 */
	public List<StageTemplate> getOldStages() {
		Edition edition = getLastEdition();
		return getOldStages(edition);
	}
	
	public static List<StageTemplate> getOldStages(Edition lastEdition) {
		if (lastEdition != null) {
			List<StageTemplate> templates = new ArrayList<StageTemplate>();
			// Stages come from a Set, so the list follows the set's iteration order, not rank.
			Set<Stage> stages = new Transitions(lastEdition.getInitialStage()).getAllTargets();
			for (Stage stage : stages) {
				StageTemplate template = new StageTemplate();
				template.name = stage.getName().get("name");
				template.rank = stage.getRank();
				template.stage = stage.getType();
				
				templates.add(template);
			}
			
			return templates;
		}
		
		return new ArrayList<StageTemplate>();
	}
	
	private static StageTemplate getByRank(List<StageTemplate> stages, int rank) {
		for (StageTemplate stage : stages) {
			// The first stage with the rank wins; later stages with a duplicate rank are never
			// returned.
			if (stage.rank == rank) {
				return stage;
			}
		}
		return null;
	}
}
