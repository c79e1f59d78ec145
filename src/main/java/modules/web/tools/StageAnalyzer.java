/*
 * Arranges an edition's stages into depth levels reached from the initial stage and works out
 * which divisions a team belongs to, or could end up in, at each stage. build walks the stage
 * transitions recursively and keeps each stage only at the deepest level found. Unless
 * notOnlyPublished was called, it hides unpublished stages from non-admin requests.
 * getUniqueStageDivisions uses those levels to pick one set of divisions per level.
 * getStageDivisions walks all transitions instead, without the publication filter.
 */
package modules.web.tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import modules.cup.iface.Category;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Stage;
import modules.cup.iface.Team;
import modules.cup.impl.LocalCategoryImpl;
import modules.cup.impl.Transitions;
import modules.web.core.WebRequest;

public class StageAnalyzer {

	private WebRequest wr;
	/**
	 * When true, build skips target stages that are not published; notOnlyPublished turns this off
	 * for later calls.
	 */
	private boolean onlyPublished = true;
	private LocalCategory category;

	public StageAnalyzer(WebRequest wr, Category category) {
		this.wr = wr;
		// The category is resolved against the request's sub-cup and edition once, at
		// construction.
		this.category = category.getLocal(wr.getSubCup(), wr.getEdition());
	}

	public StageAnalyzer notOnlyPublished() {
		onlyPublished = false;
		return this;
	}

	/**
	 * Levels come back in ascending order because the map is a TreeMap, with level 0 holding the
	 * initial stage.
	 */
	public Map<Integer, List<Stage>> build() {
		Map<Integer, List<Stage>> levels = new TreeMap<Integer, List<Stage>>();

		build(levels, wr.getEdition().getInitialStage(), 0);

		return levels;
	}

	private void build(Map<Integer, List<Stage>> levelStages, Stage stage,
			int level) {
		if (!levelStages.containsKey(level)) {
			levelStages.put(level, new ArrayList<Stage>());
		}

		if (!levelStages.get(level).contains(stage))
			levelStages.get(level).add(stage);

		List<Stage> stages = new Transitions(stage).getTargets();
		for (Stage s : stages) {
			// A target is skipped only when all three conditions hold: the filter is on, the
			// request is not an admin request, and either the edition lacks Lot_published for the
			// sub-cup or the category has not published that stage.
			if (onlyPublished
					&& (!wr.getEdition().hasStatusTag(wr.getSubCup(), Edition.EditionStatusTags.Lot_published) || !category
							.isStagePublished(s)) && !wr.isAdmin())
				continue;
			build(levelStages, s, level + 1);
		}

		// Remover las que hay algo mayor
		if (levelStages.containsKey(level + 1))
			levelStages.get(level).removeAll(levelStages.get(level + 1));
	}

	/**
	 * The LinkedHashMap keeps stages in depth-first discovery order, starting with the initial
	 * stage and the team's division there.
	 */
	public Map<Stage, List<Division>> getStageDivisions(Team team) {
		Map<Stage, List<Division>> targets = new LinkedHashMap<Stage, List<Division>>();

		Division div = wr.getEdition().getInitialStage().getDivision(team);
		targets.put(wr.getEdition().getInitialStage(),
				new ArrayList<Division>());
		targets.get(wr.getEdition().getInitialStage()).add(div);

		fillTargets(targets, team, wr.getEdition().getInitialStage());

		return targets;
	}

	private void fillTargets(Map<Stage, List<Division>> targets, Team team,
			Stage stage) {
		for (Stage target : stage.getTransition().getTargets()) {
			Division div = target.getDivision(team);

			// A stage where the team is placed maps to just that division. Otherwise it maps to
			// every division the team's category has at that stage, which are the team's potential
			// divisions.
			if (div != null) {
				List<Division> divList = new ArrayList<Division>();
				divList.add(div);
				// A stage reachable by several paths is put again each time it is visited, so the
				// last visit's list wins.
				targets.put(target, divList);
			} else {
				LocalCategory cat = team.getLocalCategory();
				cat = new LocalCategoryImpl(cat.getCategory(),
						cat.getSubCup(), cat.getEdition(), target);
				targets.put(target, cat.getDivisions());
			}

			fillTargets(targets, team, target);
		}
	}

	public List<Division> getUniqueStageDivisions(Team team,
			boolean includePotential) {
		Map<Integer, List<Stage>> levelStages = build();
		List<Division> divs = new ArrayList<Division>();

		for (int level : levelStages.keySet()) {
			List<Division> realDivisions = new ArrayList<Division>();
			List<Division> potentialDivisions = new ArrayList<Division>();

			for (Stage stage : levelStages.get(level)) {
				if (stage == null)
					continue;

				// The team's divisions at this stage are added in reverse order. Stages where the
				// team has none contribute all of the category's divisions at that stage as
				// potential ones instead.
				List<Division> ds = stage.getDivisions(team);

				if (!ds.isEmpty()) {
					Collections.reverse(ds);
					realDivisions.addAll(ds);
				} else {
					LocalCategory cat = team.getLocalCategory();
					cat = new LocalCategoryImpl(cat.getCategory(),
							cat.getSubCup(), cat.getEdition(), stage);
					potentialDivisions.addAll(cat.getDivisions());
				}
			}

			// Potential divisions are used for a level only when no stage on it has a real
			// division for the team. Otherwise only the real divisions of that level are added.
			if (realDivisions.isEmpty() && includePotential) {
				divs.addAll(potentialDivisions);
			} else {
				divs.addAll(realDivisions);
			}
		}

		return divs;
	}

	public List<Division> getUniqueStageDivisions(Team team) {
		return getUniqueStageDivisions(team, true);
	}

}
