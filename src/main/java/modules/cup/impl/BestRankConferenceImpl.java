/*
 * Presents a virtual conference made of the teams holding one given rank across the conferences of
 * a stage, for one local category. It has no row of its own: the id is -1, and remove and the
 * setting lookups throw. Teams come from the stage, and progress and tie state come from count
 * queries over the whole stage, edition, sub-cup and category.
 */
package modules.cup.impl;

import common.T;
import common.name.Name;
import common.name.composite.CompositeName;

import db.Query;

import java.util.List;

import modules.common.iface.Entity;
import modules.common.iface.Setting;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.BestRankConference;
import modules.cup.iface.ConferenceStage;
import modules.cup.iface.Edition;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Match;
import modules.cup.iface.Round;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.cup.wrap.CachedMatch;

public class BestRankConferenceImpl implements BestRankConference {
	private static final long serialVersionUID = 4809756100310426957L;
	
	/**
	 * Counts result rows flagged as tied in any division of the stage, not only rows for this
	 * rank.
	 */
	private static final Query hasTiedTeams = new Query(
			BestRankConferenceImpl.class, 11321,
			"SELECT count(*) FROM cash.conferenceResults, cm.divisions AS d "
			+ "\tWHERE rankTied = 1 "
			+ "\t\tAND conferenceId = d.id "
			+ "\t\tAND d.stageId = %d"
			+ "\t\tAND d.editionid = %d"
			+ "\t\tAND d.subcupId = %d"
			+ "\t\tAND d.categoryId = %d");

	private static final Query hasUnfinishedMatches = new Query(
			BestRankConferenceImpl.class, 12111,
			"SELECT count(*) FROM cash.matches"
					+ "\tWHERE finished = 0 "
					+ "\t\tAND stageId = %d"
					+ "\t\tAND editionid = %d"
					+ "\t\tAND subcupId = %d"
					+ "\t\tAND categoryId = %d");

	
	private LocalCategory category;
	private int rank;
	
	public BestRankConferenceImpl(LocalCategory category, int rank) {
		this.category = category;
		this.rank = rank;
	}
	
	@Override
	public int getRank() {
		return rank;
	}

	@Override
	public LocalCategory getLocalCategory() {
		return category;
	}

	@Override
	public Stage getStage() {
		return category.getStage();
	}

	@Override
	public Edition getEdition() {
		return category.getEdition();
	}

	@Override
	public SubCup getSubCup() {
		return category.getSubCup();
	}

	@Override
	public Name getName() {
		CompositeName name = new CompositeName();
		// A translated label formatted with the rank.
		name.add("name", T.T("B\u00e4sta X:orna", rank));
		
		return name;
	}

	@Override
	public List<BaseTeam> getTeams() {
		// The cast throws ClassCastException unless the category's stage is a ConferenceStage.
		ConferenceStage stage = (ConferenceStage)category.getStage();
		return stage.getTeamsWithRank(category.getEdition(), category.getSubCup(), category, rank);
	}

	@Override
	public List<BaseTeam> getVisibleTeams() {
		return getTeams();
	}

	@Override
	public List<Round> getRounds() {
		return null;
	}

	@Override
	public boolean isFinished() {
		// Finished means no unfinished match across the whole stage for this category. Arguments
		// follow the placeholder order: stage, edition, sub-cup, category.
		return hasUnfinishedMatches.getIntValue(category.getStage(), category.getEdition(), category.getSubCup(), category) == 0;
	}

	@Override
	public boolean isStarted() {
		// Never reports started, regardless of match state.
		return false;
	}

	@Override
	public List<CachedMatch> getCachedMatches() {
		return null;
	}

	@Override
	public List<Match> getMatches() {
		return null;
	}

	@Override
	public int getId() {
		return -1;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof BestRankConference) {
			BestRankConference brc = (BestRankConference)obj;
			// Accepts any BestRankConference implementation, and matches on local category and
			// rank, the same two fields that hashCode combines.
			return brc.getLocalCategory().equals(category) && brc.getRank() == rank;
		}
		
		return false;
	}

	@Override
	public int hashCode() {
		return 31 * category.hashCode() + rank;
	}

	@Override
	public void remove() {
		throw new RuntimeException("BestRankConference is not a real entity!");
	}

	@Override
	public Setting getSetting(String name) {
		throw new RuntimeException("BestRankConference is not a real entity!");
	}

	@Override
	public Setting getSetting(Enum e) {
		throw new RuntimeException("BestRankConference is not a real entity!");
	}

	@Override
	public boolean hasTiedTeams() {
		return hasTiedTeams.getIntValue(category.getStage(), category.getEdition(), category.getSubCup(), category) > 0;
	}

	@Override
	public boolean equals(Entity entity) {
		return this.equals((Object)entity);
	}

	@Override
	public int getCategoryId() {
		return category.getId();
	}

	@Override
	public int getStageId() {
		return category.getStage().getId();
	}
}
