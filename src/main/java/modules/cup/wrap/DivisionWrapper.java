/*
 * Builds the result table for a division as a list of ConferenceTeamWrapper rows. A Conference
 * gets its own teams in rank order, and each team is tagged with the stage reached through that
 * conference and rank. A BestRankConference gets the teams holding one given rank across every
 * division of the same stage, edition, subcup and category. When those divisions differ in size,
 * each row is normalised according to the category's rule template, either as per-match averages
 * or by excluding matches. Two static helpers return re-sorted copies of a list.
 */
package modules.cup.wrap;

import common.cache.CacheKey;
import common.cache.Cached;
import common.cache.CachedId;
import common.cache.Taints;
import common.sort.WeightUtil;

import db.DataSet;
import db.Filter;
import db.Prepare;
import db.Query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import modules.cup.iface.BestRankConference;
import modules.cup.iface.Conference;
import modules.cup.iface.Division;
import modules.cup.iface.PseudoTeam;
import modules.cup.iface.RuleTemplate;
import modules.cup.iface.Stage;
import modules.cup.impl.PseudoTeamImpl;

/**
 * Wrapper for a division's result table
 *
 *
 */
public class DivisionWrapper{

	/**
	 * The left join keeps teams that have no result row yet. Their teamId falls back to the
	 * membership row, and a team's id is mapped through cash.realTeams before the join.
	 */
	@Cached(Taints.division_id)
	@CachedId(0)
	private static final Query getTable = new Query(
			DivisionWrapper.class,197777,"SELECT rank, COALESCE(res.teamId,teamdiv.teamid) AS teamId, *"+
					"    FROM cm.rel_conferenceTeams AS teamdiv"+
					"    LEFT JOIN cash.conferenceResults as res"+
			        "        ON res.conferenceid = teamdiv.conferenceId"+     
					"      AND res.teamid = COALESCE((SELECT teamId FROM cash.realTeams WHERE entityId = teamdiv.teamid),teamdiv.teamid)"+   
		            "  WHERE teamdiv.conferenceid = %d AND teamDiv.teamId IS NOT NULL ORDER BY rank");

	/**
	 * The placeholders expect rank, edition, subcup, category and stage, in that order, and
	 * getTeamTable passes them in that order.
	 */
	@Prepare
	@Cached(Taints.division_id)
	@CachedId(0)
	private static final Query getRankTable = 
		new Query(DivisionWrapper.class,2,
				"SELECT *, COALESCE(res.teamId,teamdiv.teamid) AS teamId "+
				"   FROM cm.view_teamDivisions AS teamdiv, cm.divisions AS d, "+     
				"     cash.conferenceResults as res "+     
	            "  WHERE " +  
				"   res.conferenceid = teamdiv.divisionid "+  
				"       \tAND res.teamid = COALESCE((SELECT teamId FROM cash.realTeams WHERE entityId = teamdiv.teamid),teamdiv.teamid) "+ 
				"  \t\tAND res.rank = %d "+
				"\t\t\tAND d.id = teamDiv.divisionId "+
				"\t\t\tAND d.editionid = %d "+
				"\t\t\tAND d.subcupId = %d "+
				"\t\t\tAND d.categoryId = %d "+
				"\t\t\tAND d.stageId = %d "+
				"  ORDER BY rank\n");

	/**
	 * Sums a team's finished, non-hidden matches against opponents ranked below it and also below
	 * the smallest conference size. The totals come out as "e" columns, mostly negated, ready to
	 * be added to the raw figures. The team id is passed before the five query placeholders.
	 */
	@Filter("teamId = %d")
	@Cached({Taints.general,Taints.division})
	private static final Query getExludedMatchResults = new Query(DivisionWrapper.class,4,
			"SELECT ma.entityId AS teamId, "+
			"\t-SUM(mr.points) AS epoints, "+
			"\t-SUM(mr.goals-omr.goals) AS egoalDiff, "+
			"\t-SUM(mr.goals) AS egoalsWon,  "+ 
			" \t SUM(omr.goals) AS egoalsLost, "+
			"\t-SUM(mr.periodsWon) AS eperiodsWon, "+
			"\t-SUM(omr.periodsWon) AS eperiodsLost, "+
			"\t-SUM(mr.periodsWon-omr.periodsWon) AS eperiodsDiff"+
			" FROM "+ 
			"\tcash.matchResults AS mr, "+
			"\t\tcash.conferenceResults AS cr, "+
			"\t\tcash.conferenceResults AS ocr, "+
			"\t\tcash.matchResults AS omr,  "+
			"\t\tcash.matchActors AS ma, "+
			"\t\tcash.matchActors AS oma, "+
			"\t\tcm.matches AS m, "+
			"\t\tcm.rounds AS r, "+
			"\t\tcm.divisions AS d"+
			" WHERE m.finished = 1 "+
			"\tAND m.id = ma.matchId "+
			"\tAND cr.teamId = ma.entityId "+
			"\tAND cr.conferenceId = r.divisionId "+
			"\tAND ocr.teamId = oma.entityId "+
			"\tAND ocr.conferenceId = r.divisionId "+
			"\tAND oma.matchId = ma.matchId "+
			"\tAND mr.matchId = ma.matchId "+
			"\tAND omr.matchId = ma.matchId "+
			"\tAND mr.role = ma.role  "+ 
			"\tAND omr.role != ma.role "+
			"\tAND omr.role = oma.role  "+ 
			"\tAND m.roundId = r.id "+
			"\tAND m.id NOT IN (SELECT entityId FROM cash.hidden WHERE entityId = m.id) "+
			"\tAND r.divisionId = d.id  "+  
			"\tAND d.stageId =  %d "+
			"   AND d.editionId = %d "+
			"   AND d.subcupId = %d "+
			"     AND d.categoryId = %d "+
			"\tAND ocr.rank > cr.rank "+
			"\tAND ocr.rank > %d"+
			" GROUP BY ma.entityId");
	
	/**
	 * Takes the largest rank in each matching division, which gives that division's team count,
	 * and returns the smallest and largest of these. For example, divisions of 4, 5 and 5 teams
	 * give minRank 4 and maxRank 5.
	 */
	@Cached(Taints.general)
	private static Query getMinMaxConferenceSize = 
		new Query(DivisionWrapper.class,5,
				"SELECT min(maxRank) AS minRank, max(maxRank) AS maxRank"+ 
				" FROM "+
				"\t(SELECT max(rank) AS maxRank FROM cash.conferenceResults, cm.divisions AS d "+
				"\t\t\tWHERE conferenceResults.conferenceId = d.id "+
				"\t\t\t\tAND d.stageId =  %d "+ 
				"                AND d.editionId = %d "+ 
				"                AND d.subcupId =  %d  "+ 
				"                AND d.categoryId =  %d "+           
				"             GROUP BY d.id) AS x;");

	private Division div;
	
	public DivisionWrapper(Division div){
		this.div = div;
	}

	/**
	 * Returns a sorted copy, leaving the input unchanged, with the most matches played first. The
	 * subtraction relies on played counts being small and non-negative.
	 */
	public static List<ConferenceTeamWrapper> sortByPlayed(List<ConferenceTeamWrapper> teams){
		teams = new ArrayList<ConferenceTeamWrapper>(teams);
		Collections.sort(teams, new Comparator<ConferenceTeamWrapper>(){
			@Override
			public int compare(ConferenceTeamWrapper o1,
					ConferenceTeamWrapper o2) {
				int played1 = o1.get("played");
				int played2 = o2.get("played");
				return played2 - played1;
			}
		});
		return teams;

	}

	/**
	 * Returns a copy sorted in ascending order by each team's WeightUtil weight. It loads every
	 * team by id for the comparisons.
	 */
	public static List<ConferenceTeamWrapper> sortByName(List<ConferenceTeamWrapper> teams){
		teams = new ArrayList<ConferenceTeamWrapper>(teams);
		Collections.sort(teams, new Comparator<ConferenceTeamWrapper>(){
			@Override
			public int compare(ConferenceTeamWrapper o1,
					ConferenceTeamWrapper o2) {
				return WeightUtil.team(o1.getTeam()).compareTo(WeightUtil.team(o2.getTeam()));
			}
		});
		return teams;

	}

	
	public List<ConferenceTeamWrapper> getTeamTable() {
		return getTeamTable(true);
	}
	
	/**
	 * Passing false replaces the query's cache key with keys built from the general and results
	 * taints. The list is empty when the division is of neither handled kind.
	 */
	public List<ConferenceTeamWrapper> getTeamTable(boolean trustDirtyCache){
		List<ConferenceTeamWrapper> teams = new ArrayList<ConferenceTeamWrapper>();
		if(div instanceof Conference){
			Query q = getTable;
			if(!trustDirtyCache)
				q = q.overrideCacheKey(new CacheKey(Taints.general), new CacheKey(Taints.results));
			DataSet ds = q.runQuery(div);
			while(ds.next()){
				// Each row's rank is used to look up the pseudo team, and so the stage that rank
				// leads to.
				Stage target = getTargetStage((Conference)div, ds.getInt("rank"));
				ConferenceTeamWrapper trw = new ConferenceTeamWrapper(ds, target);
				teams.add(trw);
			}
		}
		else if(div instanceof BestRankConference){
			BestRankConference conference = (BestRankConference)div;
			
			Query q = getRankTable;
			
			if(!trustDirtyCache)
				q = q.overrideCacheKey(new CacheKey(Taints.general), new CacheKey(Taints.results));
			DataSet ds = q.runQuery(conference.getRank(), conference.getEdition(), conference.getSubCup(), conference.getLocalCategory(),conference.getStage());
			// Arguments follow the placeholder order stage, edition, subcup, category.
			DataSet minMax = getMinMaxConferenceSize.runQuery(conference.getStage(),conference.getEdition(),conference.getSubCup(),conference.getLocalCategory());
			// A single row is expected, holding both bounds.
			minMax.next();
			int min = minMax.getInt("minRank");
			int max = minMax.getInt("maxRank");
			while(ds.next()){
				// Rows in a best-rank table get no target stage.
				ConferenceTeamWrapper trw = new ConferenceTeamWrapper(ds,null);
				// conferences of unequal size need their results normalised
				if(min!=max){
					RuleTemplate.StageTeamStrategies strategy = conference.getLocalCategory().getRuleTemplate().getStageTeamStrategy();
					if(strategy==RuleTemplate.StageTeamStrategies.scorePerMatch){
						trw.setScorePerMatch(true);
					}
					if(strategy==RuleTemplate.StageTeamStrategies.excludeMatches){
						// min is passed last, so only opponents ranked below the smallest division
						// size are counted. Nothing is set when the team has no such matches.
						DataSet exlude = getExludedMatchResults.runQuery(
								trw.getTeamId(),conference.getStage(),
								conference.getEdition(),conference.getSubCup(),conference.getLocalCategory(),min);
						if(exlude.next())
							trw.setExcludedResults(exlude);
					}
				}
				teams.add(trw);
			}
		}
		return teams;
	}

	/**
	 * Returns the stage of the pseudo team defined for this conference and rank, or null when none
	 * exists.
	 */
	public static Stage getTargetStage(Conference conference,int rank){
		PseudoTeam pt = PseudoTeamImpl.byConferenceAndRank(conference, rank);
		if(pt != null)
			return pt.getStage();
		return null;
	} 
}
