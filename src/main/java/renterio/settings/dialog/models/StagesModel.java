/*
 * Keeps an editable list of an edition's stages and lets the user switch its game template,
 * reusing existing stages whose types fit. build walks the stages reachable from the initial stage
 * and files each one under the current game template and under its stage type. These two maps are
 * what getTemplates draws on. setGameTemplate reorders current, marks templates removed or
 * visible, renumbers them and notifies listeners. manifest later writes the result back to the
 * edition and its stages.
 */
package renterio.settings.dialog.models;

import common.HashListMap;
import common.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.Stage;
import modules.cup.impl.Transitions;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class StagesModel extends ObjectTemplateModel<StagesModel.StageModelTemplate> {
	
	private Cup cup;
	private Edition edition;
	private Edition.GameTemplates template;
	public static class StageModelTemplate extends ObjectTemplate {
		public Stage stage;
		public Stage.StageType stageType;
		public String name;
		public int rank;
		public boolean initialStage;
		
		public StageModelTemplate(Stage stage) {
			this.stage = stage;
			this.stageType = stage.getType();
			this.name = stage.getName().get("name");
			this.rank = stage.getRank();
		}
		
		public StageModelTemplate() {}
		
		@Override
		public String toString() {
			return name + (this.removed ? " (removed)" : "");
		}
	}
	
	/**
	 * Stage templates per game template, filled by build for the current one and by getTemplates
	 * on first use of any other, so each list is worked out once.
	 */
	private HashListMap<Edition.GameTemplates,StageModelTemplate> templateStages = new HashListMap<Edition.GameTemplates,StageModelTemplate>();
	/**
	 * All stage templates per stage type, including placeholders that getTemplates creates;
	 * getTemplates deep-clones it before taking entries, so these lists are never consumed.
	 */
	private HashListMap<Stage.StageType,StageModelTemplate> templateTypes = new HashListMap<Stage.StageType, StageModelTemplate>();
	
	public StagesModel(SuperModel superModel) {
		super(superModel, StageModelTemplate.class, new StageModelTemplate[0]);
		this.cup = superModel.getCup();
		this.edition = superModel.getEdition();
	}

	@Override
	public void build(SuperModel supermodel) {
		int i = 0; // rank
		for(Stage s : new Transitions(edition.getInitialStage()).getAllTargets()) {
			i++;
			StageModelTemplate t = new StageModelTemplate(s);
			add(t);
			templateStages.add(edition.getGameTemplate(), t);
			templateTypes.add(t.stageType, t);
			// Rank counts from 1 in getAllTargets order and replaces the rank the constructor read
			// from the stage.
			t.rank = i;
		}
		this.template = edition.getGameTemplate();
	}

	@Override
	public boolean canManifest() {
		return true;
	}
	
	public void setGameTemplate(Edition.GameTemplates template) {
		this.template = template;
		List<StageModelTemplate> templates = getTemplates(template);
		// existingBefore holds the templates visible before the switch (the converter rejects
		// removed ones by returning null), so added events below go only to templates that become
		// visible.
		ArrayList<StageModelTemplate> copyOfCurrent = new ArrayList<StageModelTemplate>(current);
		List<StageModelTemplate> existingBefore = Util.filterList(copyOfCurrent, new Util.Converter<StageModelTemplate, StageModelTemplate>() {
			@Override
			public StageModelTemplate convert(StageModelTemplate s) {
				return s.removed ? null : s;
			}
		});
		// Templates the new game template wants are struck off the local copy and unmarked; any
		// other visible one is marked removed and announced to listeners once, and one already
		// removed raises no second event.
		for(StageModelTemplate t : copyOfCurrent) {
			if(templates.contains(t)) {
				templates.remove(t);
				t.removed = false;
			} else {
				if(!t.removed) {
					t.removed = true;
					for(ModelChangeListener<? super StageModelTemplate> l : listeners)
						l.removed(t);
				}
			}
		}
		// Moves the new template's stages to the front in stage-type order, ahead of removed ones.
		// Example: current [A conference, B playoff] with new types [league, playoff] creates
		// placeholder L and gives [L, B, A], with A removed.
		current.removeAll(getTemplates(template));
		current.addAll(0, getTemplates(template));
		// Only visible templates are renumbered, and only the first becomes the initial stage. In
		// the example, L gets rank 1 and an added event, B gets rank 2, and A keeps its old rank.
		int i = 1;
		for(StageModelTemplate t : current) {
			if(!t.isRemoved()) {
				t.initialStage = i == 1;
				t.rank = i++;
				if(!existingBefore.contains(t))
					for(ModelChangeListener<? super StageModelTemplate> l : listeners)
						l.added(t);
			}
		}
		handleModelChange();
	}
	
	private List<StageModelTemplate> getTemplates(Edition.GameTemplates template) {
		// Each stage type of the game template takes the next unused template of that type from a
		// clone, so one stage serves a game template at most once. When a type runs out, a
		// stageless placeholder with a generated label is recorded in the real type map.
		if(!templateStages.containsKey(template)) {
			HashListMap<Stage.StageType, StageModelTemplate> templateTypes = this.templateTypes.deepClone();
			for(Stage.StageType st : template.getStageTypes()) {
				if(!templateTypes.get(st).isEmpty()) {
					StageModelTemplate t = templateTypes.get(st).remove(0);
					templateStages.add(template, t);
				} else {
					StageModelTemplate t = new StageModelTemplate();
					t.stageType = st;
					t.name = getLabel(t);
					this.templateTypes.add(st, t);
					templateStages.add(template, t);
				}
			}
		}
		return new ArrayList<StageModelTemplate>(templateStages.get(template));
	}
	
	public String getLabel(StageModelTemplate t) {
		switch(t.stageType) {
		case conference:    return common.T.T("Gruppspel");
		case league:        return common.T.T("Seriespel");
		case playoff:       return common.T.T("Slutspel");
		default:            return null;
		}

	}

	@Override
	public void register(SuperModel supermodel) {
	}

	@Override
	protected void manifest(StageModelTemplate template, StageModelTemplate original, ObjectProgressListener pl) {
		if(!Util.equals(edition.getGameTemplate(), this.template))
			edition.setGameTemplate(this.template);
		if(template.removed && template.stage != null) {
			template.stage.remove();
		} else {
			if(template.stage == null) {
				template.stage = template.stageType.construct(cup);
			}
			Stage stage = template.stage;
			
			if(isChanged(template, "name"))
				stage.setName(template.name);
			if(isChanged(template, "rank"))
				stage.setRank(template.rank);
			
			// Only the template that setGameTemplate ranked first is flagged, and the edition is
			// changed only when its initial stage differs.
			if(template.initialStage)
				if(!Util.equals(edition.getInitialStage(), stage))
					edition.setInitialStage(stage);
			
			
		}
	}
	
	
	public StageModelTemplate getStageModel(Stage stage) {
		if(stage == null)
			return null;
		for(StageModelTemplate t : current)
			if(Util.equals(t.stage, stage))
				return t;
		return null;
	}
	
	public boolean contains(StageModelTemplate template) {
		return getCurrent(true).contains(template);
	}

	/**
	 * A template without a stage also matches when the list holds null, and null itself is then
	 * added, which a HashSet accepts.
	 */
	public Set<StageModelTemplate> getStageTemplates(List<Stage> stages) {
		Set<StageModelTemplate> templates = new HashSet<StageModelTemplate>();
		for(StageModelTemplate template : getCurrent(true))
			if(stages.contains(template.stage))
				templates.add(template);
		if(stages.contains(null))
			templates.add(null);
		return templates;
	}

	
	
}
