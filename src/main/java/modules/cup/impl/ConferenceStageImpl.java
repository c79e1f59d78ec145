/*
 * Represents a conference stage: it chooses how teams are drawn into its conferences and answers
 * per-category questions about results. Every query is scoped to an edition, subcup, stage and
 * category, and its arguments must be passed in the order of its placeholders. Teams are drawn by
 * one of two lotters, chosen from the cup's modules and the category's team counts.
 */
package modules.cup.impl;

import algorithm.conference.LodgingConferenceLotter;
import algorithm.conference.LotException;
import algorithm.conference.StandardConferenceLotter;

import common.ProgressListener;
import common.cache.Cached;
import common.cache.Taints;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.common.EntityTable;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.BestRankConference;
import modules.cup.iface.Category;
import modules.cup.iface.ConferenceStage;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;

@EntityTable("cm.stages")
public class ConferenceStageImpl extends StageImpl implements ConferenceStage {
	private static final long serialVersionUID = 7163791658434326438L;

	/**
	 * Counts the unfinished matches in this stage for one edition, subcup and category.
	 */
	private static final Query isFinished = new Query(ConferenceStageImpl.class, 0, 
			"SELECT count(*) FROM cash.matches WHERE finished = 0 " + 
			"\tAND editionid = %d " +
			"\tAND subcupId = %d" +
			"\tAND stageId = %d " +
			"\tAND categoryId = %d");
	
	/**
	 * Takes rank first, then stage, edition, subcup and category, which matches the order of the
	 * placeholders.
	 */
	@Cached({Taints.general, Taints.division})
	private static final Query getTeamsWithRank = new Query(ConferenceStageImpl.class, 1, 
			"SELECT t.* FROM cm.view_teams AS t, cash.conferenceResults AS cr, cm.divisions AS d" +
			"\tWHERE t.id = cr.teamId " + 
			"\t\tAND d.id = cr.conferenceId" + 
			"\t\tAND cr.rank = %d" + 
			"\t\tAND d.stageId = %d" +
			"\t\tAND d.editionId = %d  " +
			"\tAND d.subcupId = %d" +
			"\t\tAND d.categoryId = %d");
	
	private static final Query getBestRankRanks = new Query(ConferenceStageImpl.class, 3, 
			"SELECT DISTINCT t.conferenceRank FROM cm.entityView_pseudoStageTeams AS t" + 
			"\tWHERE t.conferencestageid = %d AND t.editionId = %d AND t.subcupId = %d AND t.categoryId = %d");
	
	public ConferenceStageImpl(DataSet rs) {
		super(rs);
	}
	
	public Stage.StageType getType() {
		return Stage.StageType.conference;
	}

	public void lot(LocalCategory category, ProgressListener pl) throws LotException {
		// The lodging lotter is used only when the lodging schedule module is on and at least one
		// team is not free. For example, 12 teams with 12 free gives 0, so the standard lotter
		// runs.
		if (category.getCup().uses(Cup.Modules.lodgingSchedule)) {
			if (category.getTeams().size() - category.getFreeTeams().size() == 0) {
				new StandardConferenceLotter().execute(category, pl);
			} else {
				new LodgingConferenceLotter().execute(category, pl);
			}
		} else {
			new StandardConferenceLotter().execute(category, pl);
		}
	}

	public boolean isFinished(Edition edition, SubCup subcup, Category category) {
		// Also true when the stage has no matches at all for this category, since the count is
		// then 0.
		return isFinished.getIntValue(edition, subcup, this, category) == 0;
	}

	public boolean hasPseudoStageTeams(int conferenceRank, Edition edition, SubCup subcup, Category category) {
		return !PseudoStageTeamImpl.byRank(this, conferenceRank, edition, subcup, category).isEmpty();
	}

	public List<BaseTeam> getTeamsWithRank(Edition edition, SubCup subcup, Category category, int rank) {
		return getTeamsWithRank.getEntities(BaseTeam.class, rank, this, edition, subcup, category);
	}

	public List<BestRankConference> getBestRankCategories(Edition edition, SubCup subcup, Category category) {
		DataSet ds = getBestRankRanks.runQuery(this, edition, subcup, category);
		List<BestRankConference> list = new ArrayList<BestRankConference>();
		
		while (ds.next()) {
			// Adds one entry for each distinct conference rank held by pseudo-stage teams; the
			// local category is looked up again on each row.
			list.add(new BestRankConferenceImpl(category.getLocal(subcup, edition, this), ds.getInt()));
		}
		
		return list;
	}


}
