/*
 * Builds a knockout bracket for one category stage, with pairings scored by team area through
 * LodgingRelation. The public execute deletes the previous playoff through a database function,
 * loads the teams, builds a playoff entity and passes everything to the bracket-building execute.
 * That method seeds the teams and pads them with hidden placeholders to a power of two. It then
 * splits them first-versus-last into two halves, builds each half into a binary tree with lotList,
 * joins both under a final node and creates matches from the tree's leaf order.
 */
package algorithm.playoff;

import algorithm.Lotter;
import algorithm.conference.LotException;
import algorithm.conflict.ListConflictGroup;
import algorithm.conflict.ListRelation;
import algorithm.conflict.Relation;
import algorithm.conflict.TeamConflictStrategy;
import algorithm.deal.DealerStrategy;
import algorithm.deal.FirstVsLastDealer;
import algorithm.deal.ListDealerGroup;
import algorithm.seed.TeamSeedStrategy;

import common.ProgressListener;
import common.Util;
import common.cache.Taint;
import common.name.Name;

import db.Query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.common.iface.Location;
import modules.common.iface.Setting;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Category;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.LinkTeam;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Playoff;
import modules.cup.iface.PlayoffStage;
import modules.cup.iface.PseudoTeam;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.cup.impl.PlayoffImpl;
import modules.schedule.impl.TeamAreaWrapper;

public class LodgingPlayoffLotter implements Lotter<PlayoffStage> {
	/**
	 * Rows are selected for one category, stage, edition and sub-cup; the public execute passes
	 * these in that order.
	 */
	private static final Query getTeams = new Query(LodgingPlayoffLotter.class, 1, "SELECT * FROM cm.view_teams WHERE categoryId=%d AND stageId=%d AND editionId=%d AND subCupId=%d");
	@Taint
	private static final Query removeOldPlayoff = new Query(LodgingPlayoffLotter.class, 2, "SELECT cm.delete_playoff(0, %d, %d, %d, %d)");
	@Taint
	private static final Query refreshPlayoff = new Query(LodgingPlayoffLotter.class, 3, "SELECT cash.refresh_playoff(%d)");

	/**
	 * Placeholder used to pad the bracket: it is pseudo and hidden, has id -1 and reports
	 * Integer.MAX_VALUE as its pseudo place. List lookups find it by identity because
	 * Object.equals is not overridden.
	 */
	private class FakeTeam implements PseudoTeam {
		@Override
		public Division getPseudoDivision() {
			return null;
		}

		@Override
		public int getPseudoDivisionId() {
			return 0;
		}

		@Override
		public int getPseudoPlace() {
			return Integer.MAX_VALUE;
		}

		@Override
		public LocalCategory getLocalCategory() {
			return null;
		}

		@Override
		public void setCategory(Category category) {
		}

		@Override
		public Stage getStage() {
			return null;
		}

		@Override
		public void setStage(Stage stage) {
		}

		@Override
		public boolean isPseudo() {
			return true;
		}

		@Override
		public Division getDivision() {
			return null;
		}

		@Override
		public int getId() {
			return -1;
		}

		@Override
		public Setting getSetting(String name) {
			return null;
		}

		/**
		 * Matches only this exact instance, so two placeholders are never equal.
		 */
		@Override
		public boolean equals(Entity e) {
			return e == this;
		}

		@Override
		public void remove() {
		}

		@Override
		public SubCup getSubCup() {
			return null;
		}

		@Override
		public Edition getEdition() {
			return null;
		}

		@Override
		public Name getName() {
			return null;
		}

		@Override
		public int getRank() {
			return 0;
		}

		@Override
		public RegistrationClub getRegClub() {
			return null;
		}

		@Override
		public Setting getSetting(Enum e) {
			return null;
		}

		@Override
		public int getCategoryId() {
			return 0;
		}

		@Override
		public Team getRealTeam() {
			return null;
		}

		@Override
		public boolean hasClones() {
			return false;
		}

		@Override
		public Category getCategory() {
			return null;
		}

		@Override
		public boolean isHidden() {
			return true;
		}
	}

	/**
	 * Scores a pair of teams for the conflict strategies from the shared placeholder list, the
	 * groups used to look up first-round opponents, and the seeded team order.
	 */
	private static class LodgingRelation implements Relation<BaseTeam> {
		private List<FakeTeam> fakeTeams;
		private List<PlayoffConflictGroup> groups;
		private List<BaseTeam> teams;

		public LodgingRelation(List<FakeTeam> fakeTeams, List<PlayoffConflictGroup> groups, List<BaseTeam> teams) {
			this.fakeTeams = fakeTeams;
			this.groups = groups;
			this.teams = teams;
		}

		public LodgingRelation(List<FakeTeam> fakeTeams, List<BaseTeam> teams, PlayoffConflictGroup... groups) {
			this.fakeTeams = fakeTeams;
			this.groups = Arrays.asList(groups);
			this.teams = teams;
		}

		@Override
		public int compare(BaseTeam adam, BaseTeam eve) {
			// Pairs involving a LinkTeam skip the placeholder checks and go straight to the area
			// score.
			if (!(adam instanceof LinkTeam) && !(eve instanceof LinkTeam)) {
				if (fakeTeams.contains(adam) || fakeTeams.contains(eve))
					return -1;
				BaseTeam adamMate = null;
				BaseTeam eveMate = null;
				// If several groups report a mate, the last group in the list wins.
				for (PlayoffConflictGroup g : groups) {
					if (g.getMate(adam) != null)
						adamMate = g.getMate(adam);
					if (g.getMate(eve) != null)
						eveMate = g.getMate(eve);
				}
				// Scores -1 when exactly one of the two teams has a placeholder as its mate; both
				// or neither fall through to the area score.
				if (fakeTeams.contains(adamMate) ^ fakeTeams.contains(eveMate))
					return -1;
			}
			Location aarea = new TeamAreaWrapper(adam).getArea();
			Location earea = new TeamAreaWrapper(eve).getArea();
			if (Util.equals(aarea, earea))
				return Math.abs(teams.indexOf(adam) - teams.indexOf(eve));
			return teams.size() + Math.abs(teams.indexOf(adam) - teams.indexOf(eve));
		}

		@Override
		public boolean better(BaseTeam oldItem, BaseTeam newItem) {
			return teams.indexOf(oldItem) < teams.indexOf(newItem);
		}
	}

	/**
	 * Placeholders are appended to the caller's teams list.
	 */
	public void execute(Playoff group, List<BaseTeam> teams, LocalCategory category, ProgressListener pl) {
		if (teams.isEmpty())
			return;
		TeamSeedStrategy sort = TeamSeedStrategy.create(category);
		TeamConflictStrategy conflicts = TeamConflictStrategy.create(category);
		sort.execute(teams);
		// pad the bracket with placeholder teams up to a power of two
		List<FakeTeam> fakeTeams = new ArrayList<FakeTeam>();
		// For example, 6 teams gain 2 placeholders to make 8.
		while (!Util.is2Pow(teams.size())) {
			FakeTeam pTeam = new FakeTeam();
			teams.add(pTeam);
			fakeTeams.add(pTeam);
		}
		FirstVsLastDealer<BaseTeam, ListDealerGroup<BaseTeam>> dealer = new FirstVsLastDealer<BaseTeam, ListDealerGroup<BaseTeam>>();
		List<BaseTeam> topTeams = new ArrayList<BaseTeam>();
		List<BaseTeam> bottomTeams = new ArrayList<BaseTeam>();
		// The dealer gets a copy, so teams keeps the order that ListRelation and LodgingRelation
		// index into.
		dealer.deal(new ArrayList<BaseTeam>(teams), //
				new ListDealerGroup<BaseTeam>(topTeams), //
				new ListDealerGroup<BaseTeam>(bottomTeams));
		// Conflicts may move teams between the two halves; each half is seeded again before its
		// tree is built.
		conflicts.execute(new ListRelation(teams), //
				new ListConflictGroup(topTeams), //
				new ListConflictGroup(bottomTeams));
		sort.execute(bottomTeams);
		sort.execute(topTeams);
		PlayoffConflictGroup topGroup = lotList(category, topTeams, fakeTeams);
		PlayoffConflictGroup bottomGroup = lotList(category, bottomTeams, fakeTeams);
		// The top half fills slot 0 and the bottom half fills slot 1, so the flattened children
		// list the top half first.
		PlayoffConflictGroup finalGroup = PlayoffConflictGroup.create(1).get(0);
		finalGroup.addObject(topGroup, 0);
		finalGroup.addObject(bottomGroup, 1);
		conflicts.execute(new LodgingRelation(fakeTeams, teams, finalGroup), finalGroup);
		group.createMatches(finalGroup.getChildren());
		refreshPlayoff.runQuery(group);
	}

	/**
	 * Builds one half into a binary tree: one leaf per team, then levels of half as many Group
	 * nodes, filled by the dealer and adjusted by conflicts. With 4 teams: 4 leaves, then 2
	 * groups, then 1 root, which is returned.
	 */
	private PlayoffConflictGroup lotList(LocalCategory category, List<BaseTeam> teams, List<FakeTeam> fakeTeams) {
		DealerStrategy dealer = DealerStrategy.create(category);
		TeamConflictStrategy conflicts = TeamConflictStrategy.create(category);
		List<PlayoffConflictGroup> list = PlayoffConflictGroup.create(teams);
		// pair up groups level by level until a single bracket remains
		while (list.size() > 1) {
			List<PlayoffConflictGroup> newList = PlayoffConflictGroup.create(list.size() / 2);
			dealer.execute(newList, list);
			// The level just formed is passed as the groups, so mates are looked up among these
			// new pairings.
			conflicts.execute(newList, new LodgingRelation(fakeTeams, newList, teams));
			list = newList;
		}
		return list.get(0);
	}

	@Override
	public void execute(LocalCategory category, ProgressListener pmonitor) throws LotException {
		// The old playoff is deleted before the empty check, so a category with no teams is left
		// without a playoff.
		removeOldPlayoff.runQuery(category, category.getStage(), category.getEdition(), category.getSubCup());
		List<BaseTeam> teams = getTeams.getEntities(BaseTeam.class, category, category.getStage(), category.getEdition(), category.getSubCup());
		if (teams.size() < 1)
			return;
		Playoff group = EntityFactory.construct(PlayoffImpl.class, category, category.getStage(), category.getEdition(), category.getSubCup());
		execute(group, teams, category, pmonitor);
	}
}
