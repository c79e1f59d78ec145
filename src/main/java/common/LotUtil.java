/*
 * Computes match and slot counts for round-robin conferences, single-elimination playoffs,
 * placement games and end games, and applies a lot to a category by creating, resizing, filling
 * and removing its conferences and playoffs. The counting methods are pure arithmetic, and
 * conference sizes always come from getDivisions via GroupCalc. filterSlots, getPlayoffCounts and
 * createPlayoffs share one slot rule: take the selected places in order, then, if fill is set and
 * useBest agrees, top up from the first remaining slot. dealTeams switches off AutoRefresh on the
 * category's playoffs and turns it back on, with a refresh, in a finally block.
 */
package common;

import algorithm.conference.ConferenceWrapper;
import algorithm.conflict.Relation;
import algorithm.conflict.TeamConflictStrategy;
import algorithm.deal.DealerStrategy;
import algorithm.groupcalc.GroupCalc;
import algorithm.playoff.StandardPlayoffLotter;
import algorithm.seed.TeamSeedStrategy;

import common.cache.Taint;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import modules.EntityFactory;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Conference;
import modules.cup.iface.ConferenceStage;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Playoff;
import modules.cup.iface.PseudoStageTeam;
import modules.cup.iface.PseudoTeam;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.cup.iface.ruletemplate.StageSpecificValues;
import modules.cup.impl.ConferenceImpl;
import modules.cup.impl.DivisionImpl;
import modules.cup.impl.PlayoffImpl;
import modules.cup.impl.PseudoStageTeamImpl;
import modules.cup.impl.PseudoTeamImpl;
import modules.cup.util.UpdateConferenceMatchesTask;
import modules.web.api.ApiConsumerImpl;

public class LotUtil {

	@Taint
	private static final Query removeUnlockedTeams;

	static {
		// The four %d placeholders are filled by dealTeams with the category, stage, edition and
		// sub-cup, in that order.
		removeUnlockedTeams = new Query(LotUtil.class, 1, "SELECT cm.delete_unlockedTeams(0, %d,%d,%d,%d)");
	}

	private static final Query getTeams;

	static {
		// Selects the teams of one category, stage, edition and sub-cup that have no division row
		// in cm.view_teamDivisions, so already placed teams are not dealt again.
		getTeams = new Query(LotUtil.class, 2, "SELECT cm.view_teams.* FROM cm.view_teams\n" + "   WHERE id NOT IN ( SELECT teamId FROM cm.view_teamDivisions WHERE divisionId IS NOT NULL AND teamId = view_teams.id)\n"
			+ "   AND categoryId = %d\n" + "   AND stageId = %d\n" + "   AND editionId = %d\n" + "   AND subCupId = %d\n");
	}

	private static final Query isLocked;

	static {
		// Reads the locked flag of one team's conference membership; the private isLocked method
		// uses it.
		isLocked = new Query(LotUtil.class, 4, "SELECT locked FROM cm.rel_conferenceTeams WHERE teamId=%d");
	}

	public static int getConferenceMatchCount(final int teams) {
		// Full round robin: every pair meets once, so 5 teams give 5*4/2 = 10 matches.
		return teams * (teams - 1) / 2;
	}

	public static int getConferenceMatchCount(final int teams, final int matchLimit) {
		// Each team plays matchLimit games and each match holds two teams, so the count is
		// teams*matchLimit/2, plus one when both values are odd. For example, 5 teams with limit 3
		// give 15/2 = 7, plus 1, for 8.
		return teams * matchLimit / 2 + (teams % 2) * (matchLimit % 2);
	}

	/**
	 * Splits the teams into conference sizes with getDivisions and sums a full round robin for
	 * each size.
	 */
	public static int getConferenceMatchCount(final int teams, final List < Integer > divisionSizes, boolean extra) {
		List < Integer > divisions = getDivisions(teams, divisionSizes, extra);
		int count = 0;
		for (final int size : divisions) {
			count += getConferenceMatchCount(size);
		}
		return count;
	}

	/**
	 * Same as the overload above, but each conference is counted with the match limit.
	 */
	public static int getConferenceMatchCount(final int teams, int matchLimit, final List < Integer > divisionSizes, boolean extra) {
		List < Integer > divisions = getDivisions(teams, divisionSizes, extra);
		int count = 0;
		for (final int size : divisions) {
			count += getConferenceMatchCount(size, matchLimit);
		}
		return count;
	}

	public static int getPlayoffMatchCount(final int teams) {
		// A single-elimination bracket removes one team per match; the result is clamped to 0, so
		// an empty bracket gives no matches.
		return Math.max(0, teams - 1);
	}

	public static int getEndGameCount(final int teams) {
		// Pairs the teams, and an odd leftover counts as one more game, so 5 teams give 3.
		return teams / 2 + teams % 2;
	}

	/**
	 * Returns only the extra placement matches beyond the main bracket. Level 0, or fewer than 4
	 * teams, gives none.
	 */
	public static int getPlacementMatchCount(final int teams, final int placementLevel) {
		if (placementLevel == 0) {
			return 0;
		}
		if (teams < 4) {
			return 0;
		}
		// Caps the field at 2^(level+1) teams, so level 1 uses at most 4 and level 3 at most 16.
		// With 10 teams at level 3 (as in main), all 10 are used and the result is the private
		// total minus 9 bracket matches.
		int teamsToUse = Math.min(teams, (int) Math.pow(2, placementLevel + 1));
		return getPlacementMatchCount(teamsToUse) - getPlayoffMatchCount(teamsToUse);
	}

	/**
	 * Recursive total: teams-1 bracket matches, plus, for each level below Util.log2(teams), the
	 * full count for the group of min(2^(level+1), teams) - 2^level teams. If Util.log2(4) is 2,
	 * then 4 teams give 3 + count(2) = 3 + 1 = 4.
	 */
	private static int getPlacementMatchCount(final int teams) {
		int matches = teams - 1;
		for (int level = 1; level < Util.log2(teams); level++) {
			matches += getPlacementMatchCount(Math.min((int) Math.pow(2, level + 1), teams) - (int) Math.pow(2, level));
		}
		return matches;

	}

	/**
	 * The extra flag picks GroupCalc's forceCalculateUp instead of forceCalculateDown, and the
	 * resulting group sizes are returned as the conference sizes.
	 */
	public static List < Integer > getDivisions(final int teams, final List < Integer > divisionSizes, boolean extra) {
		GroupCalc groupCalc = new GroupCalc();
		if (extra) {
			groupCalc.forceCalculateUp(teams, divisionSizes);
		} else {
			groupCalc.forceCalculateDown(teams, divisionSizes);
		}
		return groupCalc.getGroupCounts();
	}

	/**
	 * The sum of the computed conference sizes, which is what the conferences hold and is not
	 * necessarily equal to teams.
	 */
	public static int getSlotCount(final int teams, final List < Integer > divisionSizes, boolean extra) {
		List < Integer > divisions = getDivisions(teams, divisionSizes, extra);
		int slots = 0;
		for (final int size : divisions) {
			slots += size;
		}
		return slots;
	}

	/**
	 * One rank of the initial stage offered to a playoff: how many teams at that rank are
	 * available, and whether they are taken as PseudoStageTeams (best) instead of PseudoTeams.
	 */
	public static class PseudoSlot {
		public int availiable, rank;
		public boolean best;

		public PseudoSlot(int rank, int availiable, boolean best) {
			this.availiable = availiable;
			this.rank = rank;
			this.best = best;
		}

		@Override
		public PseudoSlot clone() {
			// Copies all three fields, so filterSlots can change availiable and best without
			// touching the caller's slot.
			return new PseudoSlot(rank, availiable, best);
		}
	}

	/**
	 * Accumulated playoff totals; add sums field by field, so counts for several categories can be
	 * combined.
	 */
	public static class PlayoffCounts {
		public int nbrTeams;
		public int nbrMatches;
		public int nbrPlacementMatches;
		public int nbrEndMatches;

		public int totalNbrMatches() {
			return nbrMatches + nbrPlacementMatches + nbrEndMatches;
		}

		public void add(PlayoffCounts other) {
			nbrTeams += other.nbrTeams;
			nbrMatches += other.nbrMatches;
			nbrEndMatches += other.nbrEndMatches;
			nbrPlacementMatches += other.nbrPlacementMatches;
		}
	}

	public static boolean useBest(int count, int availiable) {
		// True when the first remaining slot cannot be taken whole: count is below
		// 2^(Util.log2(count)+1) and adding availiable would pass it. If that target is 8 for
		// count 6, then availiable 4 gives 10 > 8, which is true, while availiable 2 gives exactly
		// 8, which is false.
		return count < (int) Math.pow(2, (int) Util.log2(count) + 1) && count + availiable > (int) Math.pow(2, ((int) Util.log2(count) + 1));
	}

	public static List < PseudoSlot > filterSlots(Map < Integer, PseudoSlot > slots, List < Integer > places,
												  final boolean fill) {
		List < PseudoSlot > result = new ArrayList < PseudoSlot >();
		// Works on a copy of the map, so removals leave the caller's map intact; the first
		// leftover slot is the copy's first in iteration order.
		slots = new LinkedHashMap < Integer, PseudoSlot >(slots);
		int count = 0;
		for (int place : places) {
			PseudoSlot slot = slots.remove(place);
			if (slot == null) {
				continue;
			}
			result.add(slot);
			count += slot.availiable;
		}
		if (!slots.isEmpty()) {
			// Only the first slot not named in places is considered for topping up.
			PseudoSlot slot = slots.values().iterator().next().clone();
			if (useBest(count, slot.availiable)) {
				// needed is the gap to the target, for example 8 - 6 = 2 teams, and it becomes the
				// cloned slot's availiable.
				int needed = (int) Math.pow(2, (int) Util.log2(count) + 1) - count;
				if (fill) {
					count += needed;
					slot.availiable = needed;
					slot.best = true;
					result.add(slot);
				}
			}
		}
		return result;
	}

	/**
	 * Mirrors the slot selection of filterSlots and createPlayoffs, but only counts, so the
	 * numbers match what createPlayoffs builds for the same arguments.
	 */
	public static PlayoffCounts getPlayoffCounts(Map < Integer, PseudoSlot > slots, final List < Integer > selected,
												 final int placementLevel, final int teams, boolean fill, boolean endGames) {
		int count = 0;
		PlayoffCounts counts = new PlayoffCounts();
		slots = new LinkedHashMap < Integer, PseudoSlot >(slots);
		for (int place : selected) {
			PseudoSlot slot = slots.remove(place);
			if (slot == null) {
				continue;
			}
			count += slot.availiable;
		}
		if (!slots.isEmpty()) {
			PseudoSlot slot = slots.values().iterator().next();
			if (useBest(count, slot.availiable)) {
				int needed = (int) Math.pow(2, (int) Util.log2(count) + 1) - count;
				if (fill) {
					count += needed;
				}
			}
		}
		counts.nbrTeams += count;
		counts.nbrMatches += LotUtil.getPlayoffMatchCount(count);
		counts.nbrPlacementMatches += LotUtil.getPlacementMatchCount(count, placementLevel);
		if (endGames) {
			// Teams left outside the bracket are paired into end games; for example, 12 teams with
			// a bracket of 8 leave 4 teams and 2 end matches.
			int _teams = teams - count;
			counts.nbrTeams += _teams;
			if (teams > 1) {
				counts.nbrEndMatches += _teams / 2 + _teams % 2;
			}
		}
		return counts;
	}

	/**
	 * Reuses existing divisions by index, casting them to Conference, and constructs any that are
	 * missing; each gets its computed size and regenerated matches.
	 */
	public static void createAndRemoveConferences(LocalCategory category, int teamCount, List < Integer > conferenceSizes, boolean useExtraConference) {
		ProgressListener pl = new ProgressAdapter();
		List < Division > conferences = category.getDivisions();
		List < Integer > sizes = getDivisions(teamCount, conferenceSizes, useExtraConference);
		for (int i = 0; i < sizes.size(); i++) {
			Conference c = null;
			if (i >= conferences.size()) {
				c = EntityFactory.construct(ConferenceImpl.class, category, category.getStage(), category.getEdition(),
									        category.getSubCup());
			} else {
				c = (Conference) conferences.get(i);
				//set matchlimit to 0, wont update matches..
				c.setMatchLimit(0);
			}
			//update matches
			c.setSize(sizes.get(i));
			UpdateConferenceMatchesTask.updateMatches(c, pl);

		}
		// Divisions past the computed count are removed.
		for (int i = sizes.size(); i < conferences.size(); i++) {
			conferences.get(i).remove();
		}
	}

	/**
	 * Keeps or creates exactly one conference holding every team and removes any other divisions.
	 */
	public static void createTheConference(LocalCategory category, int teamCount) {
		List < Division > conferences = category.getDivisions();
		Conference c = null;
		if (conferences.isEmpty()) {
			c = EntityFactory.construct(ConferenceImpl.class, category, category.getStage(), category.getEdition(),
								        category.getSubCup());
		} else {
			c = (Conference) conferences.get(0);
		}
		c.setSize(teamCount, false);
		for (int i = 1; i < conferences.size(); i++) {
			conferences.get(i).remove();
		}
	}

	/**
	 * Order matters: unlocked teams are cleared before the unassigned teams are read, seeded,
	 * dealt and conflict-checked, and the conference wrappers are written back only at the end.
	 */
	public static void dealTeams(LocalCategory category) {
		List < ConferenceWrapper > series = new ArrayList < ConferenceWrapper >();
		List < Playoff > playoffs = PlayoffImpl.getCategoryPlayoffs.getEntities(Playoff.class, category,
				category.getEdition(), category.getSubCup());
		try {
			for (Playoff playoff : playoffs) {
				playoff.getSetting("AutoRefresh").set("off");
			}
			//remove obsolete teams
			removeUnlockedTeams.runQuery(category, category.getStage(), category.getEdition(), category.getSubCup());
			//add the groups
			for (Division g : category.getDivisions()) {
				ConferenceWrapper s = new ConferenceWrapper((Conference) g);
				series.add(s);
			}
			//nothing to do if no series exist
			if (series.size() < 1) {
				// This early return still runs the finally block, so AutoRefresh is restored.
				return;
			}
			//get the teams
			final List < BaseTeam > teams = getTeams.getEntities(BaseTeam.class, category, category.getStage(),
					category.getEdition(), category.getSubCup());

			//sort
			TeamSeedStrategy sort = TeamSeedStrategy.create(category);
			sort.execute(teams);
			//deal
			DealerStrategy d = DealerStrategy.create(category);
			d.execute(series, teams);
			//try to guard conflicts
			TeamConflictStrategy conf = TeamConflictStrategy.create(category);
			// Conflicts are measured by seed distance between two unlocked teams; if either is
			// locked, -1 is returned. Each call runs two isLocked queries and two linear indexOf
			// scans.
			conf.execute(series, new Relation < BaseTeam >() {
				public int compare(BaseTeam adam, BaseTeam eve) {
					if (!LotUtil.isLocked(adam) && !LotUtil.isLocked(eve)) {
						return Math.abs(teams.indexOf(adam) - teams.indexOf(eve));
					} else {
						return -1;
					}
				}

				public boolean better(BaseTeam oldItem, BaseTeam newItem) {
					// The relation never reports one team as better than another.
					return false;
				}
			});
			//apply series to database
			for (ConferenceWrapper wrapper : series) {
				wrapper.manifest();
			}
		} finally {
			for (Playoff playoff : playoffs) {
				playoff.getSetting("AutoRefresh").set("on");
				playoff.refresh();
			}
		}
	}

	private static boolean isLocked(BaseTeam team) {
		// A team with no conference row counts as unlocked.
		DataSet ds = isLocked.runQuery(team);
		if (ds.next()) {
			return ds.isTrue();
		}
		return false;
	}

	public static void imposeMatchLimit(LocalCategory c, int matchLimit, ProgressListener pl) {
		// Each division is cast to Conference, given the limit and has its matches regenerated.
		for (Division d : c.getDivisions()) {
			((Conference) d).setMatchLimit(matchLimit);
			UpdateConferenceMatchesTask.updateMatches(((Conference) d), new ProgressAdapter());
		}
	}

	/**
	 * Builds one playoff for the category from pseudo teams of the edition's initial stage, then
	 * removes every other playoff and every conference of this category.
	 */
	public static void createPlayoffs(LocalCategory c, Map < Integer, PseudoSlot > slots, List < Integer > pseudoPlaces,
									  final int placements, boolean fill, boolean endGames) {
		ConferenceStage initial = (ConferenceStage) c.getEdition().getInitialStage();
		ProgressListener pl = new ProgressAdapter();
		List < Division > divisions = c.getDivisions();
		List < Playoff > playoffs = Util.convertList(Util.filter(divisions, new InstanceOfPredicate(Playoff.class)));
		List < Conference > conferences = Util.convertList(Util.filter(divisions, new InstanceOfPredicate(Conference.class)));

		List < BaseTeam > teams = new ArrayList < BaseTeam >();
		List < BaseTeam > endTeams = new ArrayList < BaseTeam >();

		// Only the map is copied; the PseudoSlot objects are shared, so the changes to best and
		// availiable below are seen by the caller's slots.
		slots = new LinkedHashMap < Integer, PseudoSlot >(slots);
		//fill the playoff
		for (int place : pseudoPlaces) {
			PseudoSlot slot = slots.remove(place);
			if (slot == null) {
				continue;
			}
			List < PseudoTeam > pseudoTeams = PseudoTeamImpl.byStageAndRank(initial, place, c.getEdition(), c.getSubCup(), c);
			List < PseudoStageTeam > pseudoStageTeams = PseudoStageTeamImpl.byRank(initial, place, c.getEdition(),
					c.getSubCup(), c);
			// If the place has no pseudo teams of either kind, one PseudoTeam is constructed for
			// each initial-stage conference that has at least that many teams.
			if (pseudoTeams.isEmpty() && pseudoStageTeams.isEmpty()) {
				for (Division d : c.withStage(c.getEdition().getInitialStage()).getDivisions()) {
					if (((Conference) d).size() >= place) {
						PseudoTeam pteam = EntityFactory.construct(PseudoTeamImpl.class, d, place, c, c.getEdition(),
								                                   c.getSubCup());
						pteam.setStage(c.getStage());
						pseudoTeams.add(pteam);
					}
				}
			}
			if (slot.best) {
				if (pseudoStageTeams.isEmpty()) {
					pseudoStageTeams = changeToPseudoStageTeams(c.withStage(initial), place);
				}
				// A best slot contributes the last availiable stage teams of that rank, after
				// converting PseudoTeams into stage teams if none exist.
				teams.addAll(pseudoStageTeams.subList(pseudoStageTeams.size() - slot.availiable, pseudoStageTeams.size()));
			} else {
				if (pseudoTeams.isEmpty()) {
					pseudoTeams = changeToPseudoTeams(c.withStage(initial), place);
				}
				teams.addAll(pseudoTeams);
			}
		}
		// Top-up: the first unused slot gives its first needed stage teams, and availiable is
		// reduced by the same amount.
		if (!slots.isEmpty()) {
			PseudoSlot slot = slots.values().iterator().next();
			int count = teams.size();
			if (useBest(count, slot.availiable)) {
				int needed = (int) Math.pow(2, (int) Util.log2(count) + 1) - count;
				if (fill) {
					List < PseudoStageTeam > pseudoStageTeams = PseudoStageTeamImpl.byRank(initial, slot.rank,
							c.getEdition(), c.getSubCup(), c);
					if (pseudoStageTeams.isEmpty()) {
						pseudoStageTeams.addAll(changeToPseudoStageTeams(c.withStage(initial), slot.rank));
					}
					teams.addAll(pseudoStageTeams.subList(0, needed));
					slot.best = true;
					slot.availiable -= needed;
				}
			}
		}
		// With end games, the remaining best slots also feed the bracket list, while the other
		// slots go to endTeams.
		if (endGames) {
			for (PseudoSlot slot : slots.values()) {
				if (slot.best) {
					List < PseudoStageTeam > pseudoStageTeams = PseudoStageTeamImpl.byRank(initial, slot.rank,
							c.getEdition(), c.getSubCup(), c);
					teams.addAll(pseudoStageTeams.subList(pseudoStageTeams.size() - slot.availiable, pseudoStageTeams.size()));
				} else {
					List < PseudoTeam > pseudoTeams = PseudoTeamImpl.byStageAndRank(initial, slot.rank, c.getEdition(),
							c.getSubCup(), c);
					endTeams.addAll(pseudoTeams);
				}
			}
		}
		// Every collected team is moved to this category's stage before the lot is drawn.
		for (BaseTeam team : teams) {
			team.setStage(c.getStage());
		}
		// A playoff is built only for two or more teams, reusing the first existing one if
		// present. With placements 0 the bronze match is deleted; otherwise it is added only when
		// the edition has no ApiConsumer entries.
		if (teams.size() > 1) {
			Playoff p = null;
			if (playoffs.isEmpty()) {
				p = EntityFactory.construct(PlayoffImpl.class, c, c.getStage(), c.getEdition(), c.getSubCup());
			} else {
				p = playoffs.remove(0);
			}
			StandardPlayoffLotter lotter = new StandardPlayoffLotter();
			lotter.execute(p, teams, c, pl);
			if (placements == 0) {
				p.deleteBronzeMatch();
			} else if (ApiConsumerImpl.byEditionId(c.getEdition().getId()).size() == 0) {
				p.addBronzeMatch();
			}
		}
		if (endTeams.size() > 1) {

		}
		// The reused playoff was removed from this list, so only surplus playoffs are deleted
		// here.
		for (Playoff p : playoffs) {
			p.remove();
		}
		for (Conference conference : conferences) {
			conference.remove();
		}
	}

	/**
	 * Adds the rank to the rule template's stage-team ranks for this stage, then replaces each
	 * PseudoTeam of that rank with a PseudoStageTeam numbered 1..n in list order. An already
	 * listed rank is appended again.
	 */
	public static List < PseudoStageTeam > changeToPseudoStageTeams(LocalCategory category, final int rank) {
		List < PseudoStageTeam > newTeams = new ArrayList < PseudoStageTeam >();
		ConferenceStage stage = (ConferenceStage) category.getStage();
		StageSpecificValues < List < Integer >> setting = category.getRuleTemplate().getStageTeamRanks();
		List < Integer > ranks = setting.getForStage(stage.getRank());
		if (ranks == null) {
			ranks = new ArrayList < Integer >();
		}
		ranks.add(rank);
		setting.setForStage(stage.getRank(), ranks);
		category.getRuleTemplate().setStageTeamRanks(setting);

		//change the pseudoTeams
		List < PseudoTeam > pteams = PseudoTeamImpl.byStageAndRank(stage, rank, category.getEdition(),
				category.getSubCup(), category);
		for (int i = 0; i < pteams.size(); i++) {
			PseudoTeam pt = pteams.get(i);
			PseudoStageTeam pst = EntityFactory.construct(PseudoStageTeamImpl.class, stage, rank, i + 1,
					pt.getCategoryId(), pt.getEdition(), pt.getSubCup());
			newTeams.add(pst);
			pst.setStage(pt.getStage());
			pt.remove();
		}
		return newTeams;
	}

	/**
	 * The inverse conversion: drops the rank from the stage-team ranks and turns each
	 * PseudoStageTeam of that rank back into a PseudoTeam.
	 */
	public static List < PseudoTeam > changeToPseudoTeams(LocalCategory category, final int rank) {
		List < PseudoTeam > newTeams = new ArrayList < PseudoTeam >();
		ConferenceStage stage = (ConferenceStage) category.getStage();
		StageSpecificValues < List < Integer >> setting = category.getRuleTemplate().getStageTeamRanks();
		List < Integer > ranks = setting.getForStage(stage.getRank());
		if (ranks == null) {
			ranks = new ArrayList < Integer >();
		}
		// The cast makes this call remove(Object), which removes one occurrence of the rank, and
		// not remove(int), which removes by index.
		ranks.remove((Integer) rank);
		setting.setForStage(stage.getRank(), ranks);
		category.getRuleTemplate().setStageTeamRanks(setting);

		//change the pseudoTeams
		List < PseudoStageTeam > pteams = PseudoStageTeamImpl.byRank(stage, rank, category.getEdition(),
				category.getSubCup(), category);
		List < Conference > conferences = Util.convertList(category.withStage(stage).getDivisions());
		// The converter keeps a conference only if its size is at least rank and yields null
		// otherwise.
		conferences = Util.filterList(conferences, new Util.Converter < Conference, Conference >() {
			public Conference convert(Conference c) {
				return rank <= c.size() ? c : null;
			}
		});
		for (int i = 0; i < pteams.size(); i++) {
			// The i-th stage team goes to the i-th remaining conference, so there must be no more
			// stage teams than conferences.
			Conference conference = conferences.get(i);
			PseudoStageTeam pt = pteams.get(i);
			PseudoTeam pst = EntityFactory.construct(PseudoTeamImpl.class, conference, rank, pt.getCategoryId(),
					pt.getEdition(), pt.getSubCup());
			newTeams.add(pst);
			pst.setStage(pt.getStage());
			pt.remove();
		}
		return newTeams;
	}

	public static void main(String[] args) {
		// Prints the extra placement matches for 10 teams at level 3.
		System.err.println(getPlacementMatchCount(10, 3));
    }

	public static void clearLot(Edition edition, SubCup sc, ProgressListener pl) {
		// Stages are processed in the reverse of getAllTargets order, and every division of each
		// stage for this edition and sub-cup is removed.
		ArrayList < Stage > stages = new ArrayList < Stage >(edition.getInitialStage().getTransition().getAllTargets());
		Collections.reverse(stages);
		pl.begin(T.T("G\u00e5r igenom stadierna"), "", stages.size());
		for (Stage stage : stages) {
			List < Division > divs = DivisionImpl.getEditionSubcupStageDivisions.getEntities(Division.class, edition, sc,
					stage);
			// The inner progress counts divisions; the pl.work(1) after its end advances the outer
			// per-stage progress.
			pl.begin(T.T("Rensar f\u00f6r X ...", stage.getName().get("name")), "", divs.size());
			for (Division d : divs) {
				d.remove();
				pl.work(1);
			}
			pl.end(null);
			pl.work(1);
		}
		pl.end(null);
	}
}
