/*
 * Gathers tournament statistics and admin status figures from the database for web pages. Most
 * instance methods run one of the static parameterized queries below against the edition and
 * sub-cup captured at construction. They step through the DataSet rows and turn them into
 * entities, nested maps, or small row classes such as PlayerStatistic; the static methods take
 * edition and sub-cup as arguments instead. Several results combine two queries, such as home and
 * away aggregates summed per nation or city, or goal and assist rows merged per player. Another
 * group reads rolling thirty-day and weekly figures across cups, and the sizes and errors of
 * outgoing queues, for admin dashboards.
 */
package modules.web.tools;

import common.CountMap;
import common.Tuple;
import common.Util;
import common.Util.Converter;
import common.Util.Mapper;
import common.cache.Cached;
import common.cache.NoCache;
import common.cache.NoCup;
import common.cache.Taints;
import common.intercom.IntercomSender;
import common.intercom.IntercomSender.QueueError;
import common.prosperworks.CopperQueue;
import common.prosperworks.CopperQueue.CopperQueueError;
import common.sportway.SportWayManager;

import db.DataSet;
import db.Filter;
import db.Query;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import modules.EntityFactory;
import modules.common.iface.Nation;
import modules.common.impl.NationImpl;
import modules.cup.iface.Category;
import modules.cup.iface.Category.Gender;
import modules.cup.iface.Edition;
import modules.cup.iface.Edition.EditionStatusTags;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;
import modules.cup.iface.NameClub;
import modules.cup.iface.Player;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.cup.impl.CategoryImpl;
import modules.cup.impl.EditionImpl;
import modules.cup.impl.EditionImpl.TournamentState;
import modules.cup.impl.GreenCard;
import modules.cup.impl.StageImpl;
import modules.cup.impl.TeamImpl;
import modules.cup.impl.TournamentImpl;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchCache;
import modules.regman.impl.economy.CupStripeSettingsImpl;
import modules.regman.impl.economy.OrganizerStripeSettingsImpl;
import modules.web.ChartData;
import modules.web.ChartData.ChartDataSet;
import modules.web.api.ApiManager;
import modules.web.core.WebRequest;
import modules.web.core.util.generator.UrlGenerator;
import modules.web.core.util.generator.UrlGenerator.HostType;

public class StatisticsTool {

	/**
	 * One player's goal and assist totals. The sort order puts the largest goals-plus-assists
	 * first, while equality and hashing follow the player alone, so two statistics for the same
	 * player are equal whatever their numbers.
	 */
	public static class PlayerStatistic implements Comparable<PlayerStatistic>, Serializable {
		private static final long serialVersionUID = -5874253685048158270L;
		public Category category;
		/**
		 * Filled in only by getPlayerGoalsForCategory in this class; the other builders leave it
		 * null.
		 */
		public Team team;

		public Player player;
		public int totalPoints;
		public int totalAssists;
		/**
		 * Set from the actor column of the goals or assists row in getPlayerGoalsForMatch, where
		 * it becomes the key the sorted list is grouped by; other builders leave it null.
		 */
		public String actor;

		public PlayerStatistic(Player p, int tp, int ta) {
			this.player = p;
			this.totalPoints = tp;
			this.totalAssists = ta;
		}

		public Player getPlayer() {
			return player;
		}

		public Integer getShirtNbr() {
			return player.getShirtNr();
		}

		public int getTotalPoints() {
			return totalPoints;
		}

		public int getTotalAssists() {
			return totalAssists;
		}

		public Category getCategory() {
			return category;
		}
		
		public Team getTeam() {
			return team;
		}

		/**
		 * Sorts descending by goals plus assists, then by goals, then by assists, and finally
		 * ascending by player name. Negating Integer.compareTo is what turns the natural ascending
		 * order into descending. For example, 3 goals and 1 assist sorts before 2 goals and 2
		 * assists: both total 4, so the higher goal count decides.
		 */
		@Override
		public int compareTo(PlayerStatistic o) {
			if (this.totalPoints+this.totalAssists == o.totalPoints + o.totalAssists)			
				if (totalPoints == o.totalPoints) 
					if (totalAssists == o.totalAssists)
						return player.getNameString().compareTo(o.player.getNameString());
					else
						return -new Integer(totalAssists).compareTo(o.totalAssists);
				else
					return -new Integer(totalPoints).compareTo(o.totalPoints);
			else
				return -new Integer(totalPoints+totalAssists).compareTo(o.totalPoints + o.totalAssists);
		}

		/**
		 * Only the player decides equality, through Util.equals, which lines up with hashCode
		 * returning the player's hash.
		 */
		@Override
		public boolean equals(Object other) {
			if (other instanceof PlayerStatistic) {
				PlayerStatistic ps = (PlayerStatistic)other;
				return Util.equals(ps.player, player);
			} else
				return false;
		}

		@Override
		public int hashCode() {
			return player.hashCode();
		}
	}

	/**
	 * Counts every match of the edition and sub-cup on one day index, whatever its state.
	 */
	private final static Query query_getMatchCountPerDay = 
		new Query(StatisticsTool.class, 0, "SELECT count(*) FROM cash.matches WHERE editionId = %d AND subCupId = %d AND dayIndex = %d");

	/**
	 * A match counts as played once it is marked finished or its start date lies before today's
	 * date. startTime is in milliseconds, hence the division by 1000 before to_timestamp, so a
	 * match left unfinished on an earlier day is still counted.
	 */
	private final static Query query_getPlayedMatchCount = 
		new Query(StatisticsTool.class, 1123, "SELECT count(*) FROM cash.matches WHERE editionId = %d AND subCupId = %d AND (finished = 1 OR to_timestamp(startTime/1000)::date < now()::date)");

	/**
	 * Counts matches that are in progress: not finished and flagged live.
	 */
	private final static Query query_getPlayingMatchCount = 
		new Query(StatisticsTool.class, 2, "SELECT count(*) FROM cash.matches WHERE editionId = %d AND subCupId = %d AND finished = 0 AND live = 1");

	private final static Query query_getTotalMatchCount = 
		new Query(StatisticsTool.class, 3, "SELECT count(*) FROM cash.matches WHERE editionId = %d AND subCupId = %d");
	
	/**
	 * Finished matches whose category's rule template does not hide results, highest combined
	 * score first; the last placeholder is the row limit that getTopGoalMatches passes through.
	 */
	private final static Query query_getTopGoalMatches =
		new Query(StatisticsTool.class, 4, "SELECT * FROM cash.matches, cm.ruleTemplates AS rt, cm.rel_editionCategories AS rel " +
			"WHERE matches.editionId = %d AND matches.subCupId = %d AND finished = 1 " +
			"	AND rel.ruleTemplateId = rt.id AND matches.categoryId = rel.categoryId AND matches.editionId = rel.editionId AND matches.subcupId = rel.subcupId AND rt.hideMatchResults = 0" + 
			"	ORDER BY homeResult+awayResult DESC" +
			"	LIMIT %d");

	/**
	 * teamCount counts distinct home teams, so a team that only played away is not counted.
	 * getNationTable matches this query's rows to the away query below by nation id.
	 */
	@Cached({Taints.general, Taints.nameClub})
	private final static Query query_getNationTable_home =
		new Query(StatisticsTool.class, 5, "select nameClubs.nationId, \n" +
			" count(distinct teams.id) AS teamCount, \n" +
			" count(*) AS matchCount,\n" +
			" SUM( finished ) AS played, \n" +
			" SUM( CASE WHEN homeResultState='win' THEN 1 ELSE 0 END ) AS won,\n" +
			" SUM( CASE WHEN homeResultState='loss' THEN 1 ELSE 0 END ) AS lost, \n" +
			" SUM( CASE WHEN homeResultState='tie' THEN 1 ELSE 0 END ) AS tied, \n" +
			" SUM(homeResult) AS goalsWon,\n" +
			" SUM(awayResult) AS goalsLost\n" +
			" FROM cash.matches, cm.teams, club.registrationClubs AS regClub, club.rel_nameclubs AS rel, club.nameClubs \n" +
			" WHERE matches.editionId = %d AND matches.subCupId = %d  \n" +
			" AND teams.id  = matches.homeId \n" +
			" AND regClub.id = teams.clubId \n" +
			" AND regClub.id = rel.registrationclubid \n" +
			" AND nameClubs.id = rel.nameClubId \n" +
			" \n" +
			" GROUP BY nameClubs.nationId \n" +
			" ORDER BY teamCount DESC");

	/**
	 * Mirror of the home query with the sides swapped: won, lost and tied read awayResultState,
	 * and goalsWon is the away score. Its teamCount counts distinct away teams, but getNationTable
	 * never reads it.
	 */
	@Cached({Taints.general, Taints.nameClub})
	private final static Query query_getNationTable_away =
		new Query(StatisticsTool.class, 6, "select nameClubs.nationId, \n" +
			" count(distinct teams.id) AS teamCount, \n" +
			" count(*) AS matchCount,\n" +
			" SUM( finished ) AS played, \n" +
			" SUM( CASE WHEN awayResultState='win' THEN 1 ELSE 0 END ) AS won,\n" +
			" SUM( CASE WHEN awayResultState='loss' THEN 1 ELSE 0 END ) AS lost, \n" +
			" SUM( CASE WHEN awayResultState='tie' THEN 1 ELSE 0 END ) AS tied, \n" +
			" SUM(awayResult) AS goalsWon,\n" +
			" SUM(homeResult) AS goalsLost\n" +
			" FROM cash.matches, cm.teams, club.registrationClubs AS regClub, club.rel_nameclubs AS rel, club.nameClubs \n" +
			" WHERE matches.editionId = %d AND matches.subCupId = %d  \n" +
			" AND teams.id  = matches.awayId \n" +
			" AND regClub.id = teams.clubId \n" +
			" AND regClub.id = rel.registrationclubid \n" +
			" AND nameClubs.id = rel.nameClubId \n" +
			" \n" +
			" GROUP BY nameClubs.nationId \n" +
			" ORDER BY teamCount DESC");

	/**
	 * Counts name clubs per nation that are linked, through registration clubs and posts, to a
	 * form of this edition and sub-cup. EXISTS keeps each name club counted once however many
	 * posts point to it.
	 */
	@Cached({Taints.general, Taints.post, Taints.nameClub})
	private final static Query query_getNationClubs = 
		new Query(StatisticsTool.class, 7, "SELECT nationId, count(*) AS clubCount FROM club.nameClubs " +
			"	WHERE EXISTS (SELECT * FROM regman.cupforms, regman.posts, club.registrationClubs AS rc, club.rel_nameclubs AS rel " +
			"		WHERE cupForms.editionId = %d AND cupForms.subCupId = %d AND cupForms.id = posts.formId AND posts.id = rc.postId " +
			"			AND rc.id = rel.registrationClubId AND rel.nameClubId = nameClubs.id)" +
			"	GROUP BY nationId" +
			"	ORDER BY clubCount DESC");

	/**
	 * left is the number of unfinished matches: each finished match adds 0 to sum(finished-1) and
	 * each unfinished one adds -1, so 10 matches with 7 finished give -3, negated to 3.
	 * goalsPerMatch is null when nothing is finished, which avoids dividing by zero. The players
	 * subquery counts players of all teams in the same category, edition and sub-cup.
	 */
	private final static Query query_getCategoryTable =
		new Query(StatisticsTool.class, 8, "SELECT \n" +
			" categoryid,  \n" +
			" count(*) AS total, \n" +
			" sum(finished) AS played, \n" +
			" -sum(finished-1) AS left, \n" +
			" sum(homeResult+awayResult) AS goals, \n" +
			" CASE WHEN sum(finished) > 0 THEN  \n" +
			" 	sum(homeResult+awayResult)::double precision/sum(finished) \n" +
			" ELSE \n" +
			" 	null \n" +
			" END AS goalsPerMatch, COALESCE( (SELECT count(*) FROM cm.players AS tp, cm.baseTeams AS t WHERE " +
			"			tp.teamId = t.id AND t.categoryId = matches.categoryId " +
			"			AND t.editionId = matches.editionId AND t.subcupId = matches.subcupId) ,0) AS players\n" +
			" FROM cash.matches \n" +
			" WHERE editionId = %d AND subCupId = %d \n" +
			" GROUP BY categoryid, editionId, subcupId");
	
	/**
	 * Sums goal values per player of one team, both as scorer and as assisting player, counting
	 * only goals in matches where the player's own team played home or away. COALESCE turns a
	 * player without goals into 0 instead of null.
	 */
	@Cached(Taints.results)
	private final static Query query_getPlayerGoals_byTeam =
		new Query(StatisticsTool.class, 101879, "SELECT players.*,  " +
			"	(SELECT COALESCE(sum(goals.value), 0)  " +
			"		FROM cash.matches, cm.entityView_goals AS goals " +
			"		WHERE goals.matchId = matches.matchId " +
			"		AND goals.playerId = players.id " +
			"		AND (matches.homeid = players.teamId OR matches.awayid = players.teamId)) AS totalPoints, " +
			"	(SELECT COALESCE(sum(goals.value), 0)  " +
			"		FROM cash.matches, cm.entityView_goals AS goals " +
			"		WHERE goals.matchId = matches.matchId " +
			"		AND goals.assistPlayerId = players.id " +
			"		AND (matches.homeid = players.teamId OR matches.awayid = players.teamId)) AS totalAssists " +
			"FROM cm.players WHERE players.teamId = %d ORDER BY totalPoints DESC, totalAssists DESC");
	
	/**
	 * Scorer rows for one match. Grouping by actor and shirt number as well as player id yields
	 * one row per distinct combination of the three.
	 */
	@Cached(Taints.results)
	private final static Query query_getPlayerGoals_byMatch =
		new Query(StatisticsTool.class, 1029, "SELECT players.*, goals.actor, goals.shirtNr AS shirtNbr, sum(goals.value) AS totalPoints " +
			"	FROM cm.entityView_goals AS goals, cm.players " +
			"	WHERE goals.matchId = %d " +
			"		AND goals.playerId = players.id " +
			"	GROUP BY players.id, goals.actor, goals.shirtNr" +
			"	ORDER BY totalPoints DESC");

	/**
	 * Same shape as the scorer query, but matched on assistPlayerId, so the summed value is the
	 * player's assists in the match.
	 */
	@Cached(Taints.results)
	private final static Query query_getPlayerAssists_byMatch =
		new Query(StatisticsTool.class, 102912, "SELECT players.*, goals.actor, goals.shirtNr AS shirtNbr, sum(goals.value) AS totalAssists " +
			"	FROM cm.entityView_goals AS goals, cm.players " +
			"	WHERE goals.matchId = %d " +
			"		AND goals.assistPlayerId = players.id " +
			"	GROUP BY players.id, goals.actor, goals.shirtNr" +
			"	ORDER BY totalAssists DESC");

	
	/**
	 * Each player row carries three subqueries: the goal sum, the assist sum and their sum as
	 * total, each limited to matches of the player's own team. Teams are restricted to one
	 * edition, sub-cup and category. Rows sort by total, then goals, then assists, and the last
	 * placeholder caps the count; getPlayerGoalsForCategory passes 50.
	 */
	@Cached(Taints.results)
	private final static Query query_getPlayerGoals_byEdScCategory =
		new Query(StatisticsTool.class, 19345, "SELECT players.*, " +
				"	(SELECT COALESCE(sum(goals.value),0)" +
        "		FROM cm.entityview_goals AS goals, cash.matches " +
				"		WHERE goals.matchId = matches.matchId AND goals.playerId = players.id" +
				"			AND (matches.homeid = players.teamId OR matches.awayid = players.teamId) ) AS totalPoints, " +
				"	(SELECT COALESCE(sum(goals.value),0)" +
        "		FROM cm.entityview_goals AS goals, cash.matches " +
				"		WHERE goals.matchId = matches.matchId AND goals.assistPlayerId = players.id" +
				"			AND (matches.homeid = players.teamId OR matches.awayid = players.teamId) ) AS totalAssists, " +
				"	(SELECT COALESCE(sum(goals.value),0) " +
				"		FROM cm.entityview_goals AS goals, cash.matches  " +
				"		WHERE goals.matchId = matches.matchId AND goals.assistPlayerId = players.id " +
				"			AND (matches.homeid = players.teamId OR matches.awayid = players.teamId) )+ " +
				"	(SELECT COALESCE(sum(goals.value),0) " +
				"		FROM cm.entityview_goals AS goals, cash.matches  " +
				"		WHERE goals.matchId = matches.matchId AND goals.playerId = players.id " +
				"			AND (matches.homeid = players.teamId OR matches.awayid = players.teamId) )" +
				"	  AS total  FROM cm.players, cm.baseTeams AS teams WHERE players.teamId = teams.id " +
				"	AND teams.editionId = %d " +
				"	AND teams.subCupId = %d " +
				"	AND teams.categoryId = %d ORDER BY total DESC, totalPoints DESC, totalAssists DESC LIMIT %d");

	/**
	 * Each team is joined to every match where it is home or away, and the CASE expressions pick
	 * that team's side. For example, a 3-1 home win and a 0-2 away loss give won 1, lost 1,
	 * madeGoals 3 and LostGoals 3. Categories whose rule template hides results are left out, and
	 * the ten highest madeGoals remain.
	 */
	@Cached(Taints.match)
	private final static Query query_getTeamsTotalScore =
	new Query(StatisticsTool.class, 13, "SELECT * FROM " +
		"(SELECT t.*, " +
		"	COUNT(*) AS total," +
		"	SUM(CASE WHEN m.finished = 1 THEN 1 ELSE 0 END) AS played," +
		"	SUM(CASE WHEN t.id = m.homeId AND m.homeResultState = 'win' THEN 1 WHEN t.id = m.awayId AND m.awayResultState = 'win' THEN 1 ELSE 0 END) AS won, " +
		"	SUM(CASE WHEN t.id = m.homeId AND m.homeResultState = 'loss' THEN 1 WHEN t.id = m.awayId AND m.awayResultState = 'loss' THEN 1 ELSE 0 END) AS lost, " +
		"	SUM(CASE WHEN t.id = m.homeId THEN m.homeResult ELSE m.awayResult END) AS madeGoals, " +
		"	SUM(CASE WHEN t.id = m.homeId THEN m.awayResult ELSE m.homeResult END) AS LostGoals " +
		"	FROM cm.entityView_teams AS t, cash.matches AS m, cm.ruleTemplates AS rt, cm.rel_editionCategories AS rel" +
	  "	WHERE t.editionId = rel.editionId AND t.subcupId = rel.subcupId AND t.categoryId = rel.categoryId AND rel.ruleTemplateId = rt.id AND rt.hideMatchResults = 0 AND" +
		"		t.editionId = %d AND t.subCupId = %d AND" +
		"		(m.homeId = t.id OR m.awayId = t.id)" +
		"	GROUP BY t.id, t.stageid, t.subcupid, t.clubid, t.editionid, t.name, t.categoryid, t.suffixed, t.class, t.suffix) AS results ORDER BY results.madeGoals DESC LIMIT 10");

	/**
	 * Ranks by madeGoals divided by played, using 1 when played is 0, so a team with no finished
	 * match ranks by its raw goal total instead of dividing by zero. For example, 6 goals over 4
	 * played ranks as 1.5.
	 */
	@Cached(Taints.match)
	private final static Query query_getTeamsScorePerMatch =
	new Query(StatisticsTool.class, 14, "SELECT * FROM " +
		"(SELECT t.*, " +
		"	COUNT(*) AS total," +
		"	SUM(CASE WHEN m.finished = 1 THEN 1 ELSE 0 END) AS played," +
		"	SUM(CASE WHEN t.id = m.homeId AND m.homeResultState = 'win' THEN 1 WHEN t.id = m.awayId AND m.awayResultState = 'win' THEN 1 ELSE 0 END) AS won, " +
		"	SUM(CASE WHEN t.id = m.homeId AND m.homeResultState = 'loss' THEN 1 WHEN t.id = m.awayId AND m.awayResultState = 'loss' THEN 1 ELSE 0 END) AS lost, " +
		"	SUM(CASE WHEN t.id = m.homeId THEN m.homeResult ELSE m.awayResult END) AS madeGoals, " +
		"	SUM(CASE WHEN t.id = m.homeId THEN m.awayResult ELSE m.homeResult END) AS LostGoals " +
		"	FROM cm.entityView_teams AS t, cash.matches AS m,  cm.ruleTemplates AS rt, cm.rel_editionCategories AS rel" +
	  "	WHERE  t.editionId = rel.editionId AND t.subcupId = rel.subcupId AND t.categoryId = rel.categoryId AND rel.ruleTemplateId = rt.id AND rt.hideMatchResults = 0 AND " +
		"		 t.editionId = %d AND t.subCupId = %d AND" +
		"		(m.homeId = t.id OR m.awayId = t.id)" +
		"	GROUP BY t.id, t.stageid, t.subcupid, t.clubid, t.editionid, t.name, t.categoryid, t.suffixed, t.class, t.suffix) AS results ORDER BY results.madeGoals/(CASE WHEN results.played = 0 THEN 1 ELSE results.played*1.0 END) DESC LIMIT 10");

	/**
	 * Category variant of the total-goals ranking. Unlike the whole-edition rankings, it has no
	 * rule-template join, so categories with hidden results are ranked as well.
	 */
	@Cached(Taints.match)
	private final static Query query_getTeamsTotalScoreInCategory =
	new Query(StatisticsTool.class, 15, "SELECT * FROM " +
		"(SELECT t.*, " +
		"	COUNT(*) AS total," +
		"	SUM(CASE WHEN m.finished = 1 THEN 1 ELSE 0 END) AS played," +
		"	SUM(CASE WHEN t.id = m.homeId AND m.homeResultState = 'win' THEN 1 WHEN t.id = m.awayId AND m.awayResultState = 'win' THEN 1 ELSE 0 END) AS won, " +
		"	SUM(CASE WHEN t.id = m.homeId AND m.homeResultState = 'loss' THEN 1 WHEN t.id = m.awayId AND m.awayResultState = 'loss' THEN 1 ELSE 0 END) AS lost, " +
		"	SUM(CASE WHEN t.id = m.homeId THEN m.homeResult ELSE m.awayResult END) AS madeGoals, " +
		"	SUM(CASE WHEN t.id = m.homeId THEN m.awayResult ELSE m.homeResult END) AS LostGoals " +
		"	FROM cm.entityView_teams AS t, cash.matches AS m " +
		"	WHERE t.editionId = %d AND t.subCupId = %d AND t.categoryId = %d AND" +
		"		(m.homeId = t.id OR m.awayId = t.id)" +
		"	GROUP BY t.id, t.stageid, t.subcupid, t.clubid, t.editionid, t.name, t.categoryid, t.suffixed, t.class, t.suffix) AS results ORDER BY results.madeGoals DESC LIMIT 10");

	/**
	 * Category variant of the goals-per-played ranking, using the same divisor rule and likewise
	 * without the rule-template join.
	 */
	@Cached(Taints.match)
	private final static Query query_getTeamsScoreInCategory =
	new Query(StatisticsTool.class, 16, "SELECT * FROM " +
		"(SELECT t.*, " +
		"	COUNT(*) AS total," +
		"	SUM(CASE WHEN m.finished = 1 THEN 1 ELSE 0 END) AS played," +
		"	SUM(CASE WHEN t.id = m.homeId AND m.homeResultState = 'win' THEN 1 WHEN t.id = m.awayId AND m.awayResultState = 'win' THEN 1 ELSE 0 END) AS won, " +
		"	SUM(CASE WHEN t.id = m.homeId AND m.homeResultState = 'loss' THEN 1 WHEN t.id = m.awayId AND m.awayResultState = 'loss' THEN 1 ELSE 0 END) AS lost, " +
		"	SUM(CASE WHEN t.id = m.homeId THEN m.homeResult ELSE m.awayResult END) AS madeGoals, " +
		"	SUM(CASE WHEN t.id = m.homeId THEN m.awayResult ELSE m.homeResult END) AS LostGoals " +
		"	FROM cm.entityView_teams AS t, cash.matches AS m " +
		"	WHERE t.editionId = %d AND t.subCupId = %d AND t.categoryId = %d AND" +
		"		(m.homeId = t.id OR m.awayId = t.id)" +
		"	GROUP BY t.id, t.stageid, t.subcupid, t.clubid, t.editionid, t.name, t.categoryid, t.suffixed, t.class, t.suffix) AS results ORDER BY results.madeGoals/(CASE WHEN results.played = 0 THEN 1 ELSE results.played*1.0 END) DESC LIMIT 10");

	/**
	 * Aggregates per team inside a derived table first, then joins each team's club through
	 * registration clubs to name clubs of one nation. Only teams whose club maps to that nation
	 * remain, ten at most, ordered by madeGoals.
	 */
	@Cached(Taints.match)
	private final static Query query_getTeamsTotalScoreFromNation =
	new Query(StatisticsTool.class, 19, "SELECT results.* FROM (" +
		"SELECT t.*, " +
		"	COUNT(*) AS total," +
		"	SUM(CASE WHEN m.finished = 1 THEN 1 ELSE 0 END) AS played," +
		"	SUM(CASE WHEN t.id = m.homeId AND m.homeResultState = 'win' THEN 1 WHEN t.id = m.awayId AND m.awayResultState = 'win' THEN 1 ELSE 0 END) AS won, " +
		"	SUM(CASE WHEN t.id = m.homeId AND m.homeResultState = 'loss' THEN 1 WHEN t.id = m.awayId AND m.awayResultState = 'loss' THEN 1 ELSE 0 END) AS lost, " +
		"	SUM(CASE WHEN t.id = m.homeId THEN m.homeResult ELSE m.awayResult END) AS madeGoals, " +
		"	SUM(CASE WHEN t.id = m.homeId THEN m.awayResult ELSE m.homeResult END) AS LostGoals " +
		"	FROM cm.entityView_teams AS t, cash.matches AS m " +
		"	WHERE t.editionId = %d AND t.subCupId = %d AND" +
		"		(m.homeId = t.id OR m.awayId = t.id) " +
		"	GROUP BY t.id, t.stageid, t.subcupid, t.clubid, t.editionid, t.name, t.categoryid, t.suffixed, t.class, t.suffix) AS results," +
		"		club.registrationClubs AS rc, club.rel_nameclubs AS rel, club.nameClubs AS nc" +
		"			WHERE results.clubId = rc.id AND rc.id = rel.registrationClubId AND rel.nameClubId = nc.id AND nc.nationId = %d ORDER BY results.madeGoals DESC LIMIT 10");

	/**
	 * As in the other per-match rankings, played is multiplied by 1.0, so 7 goals over 2 played
	 * ranks as 3.5.
	 */
	@Cached(Taints.match)
	private final static Query query_getTeamsScoreFromNation =
	new Query(StatisticsTool.class, 20, "SELECT results.* FROM (" +
		"SELECT t.*, " +
		"	COUNT(*) AS total," +
		"	SUM(CASE WHEN m.finished = 1 THEN 1 ELSE 0 END) AS played," +
		"	SUM(CASE WHEN t.id = m.homeId AND m.homeResultState = 'win' THEN 1 WHEN t.id = m.awayId AND m.awayResultState = 'win' THEN 1 ELSE 0 END) AS won, " +
		"	SUM(CASE WHEN t.id = m.homeId AND m.homeResultState = 'loss' THEN 1 WHEN t.id = m.awayId AND m.awayResultState = 'loss' THEN 1 ELSE 0 END) AS lost, " +
		"	SUM(CASE WHEN t.id = m.homeId THEN m.homeResult ELSE m.awayResult END) AS madeGoals, " +
		"	SUM(CASE WHEN t.id = m.homeId THEN m.awayResult ELSE m.homeResult END) AS LostGoals " +
		"	FROM cm.entityView_teams AS t, cash.matches AS m " +
		"	WHERE t.editionId = %d AND t.subCupId = %d AND" +
		"		(m.homeId = t.id OR m.awayId = t.id) " +
		"	GROUP BY t.id, t.stageid, t.subcupid, t.clubid, t.editionid, t.name, t.categoryid, t.suffixed, t.class, t.suffix) AS results," +
		"		club.registrationClubs AS rc, club.rel_nameclubs AS rel, club.nameClubs AS nc" +
		"			WHERE results.clubId = rc.id AND rc.id = rel.registrationClubId AND rel.nameClubId = nc.id AND nc.nationId = %d  ORDER BY results.madeGoals/(CASE WHEN results.played = 0 THEN 1 ELSE results.played*1.0 END) DESC LIMIT 10");

	/**
	 * Counts teams that belong to a division, per nation and city. Trimming and lower-casing the
	 * city merges spellings that differ only in case or surrounding spaces.
	 */
	@Cached({Taints.general, Taints.registrationClub, Taints.address})
	private final static Query query_getNationCityClubs = 
		new Query(StatisticsTool.class, 22, "SELECT a.nationId, trim(lower(a.city)) AS lcity,  count(*) AS teamCount " +
			"	FROM addresses AS a," +
			"		 club.registrationClubs AS rc," +
			"		 cm.entityView_teams AS t," +
			"		 cm.view_teamDivisions AS td" +
			"	WHERE t.editionId = %d AND t.subcupId = %d " +
			"		AND t.id = td.teamId AND td.divisionId IS NOT NULL" +
			"		AND t.clubId = rc.id AND rc.id = a.entityId" +
			"	GROUP BY a.nationId, lcity" +
			"	ORDER BY teamCount DESC, lcity");

	@Filter("categoryId=%d")
	@Cached({Taints.general, Taints.registrationClub, Taints.address})
	private final static Query query_getCategoryNations = 
		new Query(StatisticsTool.class, 24, "SELECT DISTINCT t.categoryId, n.* FROM nations AS n, " +
			"				 addresses AS a," +
			"				 cm.entityView_teams AS t," +
			"				 club.registrationClubs AS rc," +
			"				 cm.view_teamDivisions AS td" +
			"	WHERE t.editionId = %d AND t.subcupId = %d" +
			"		AND t.id = td.teamId AND td.divisionId IS NOT NULL" +
			"		AND t.clubId = rc.id AND rc.id = a.entityId AND a.nationId = n.id" +
			"	ORDER BY n.code");

	/**
	 * Counts teams with a division per category; getCategoryTable reads only the first row it gets
	 * back.
	 */
	@Filter("categoryId=%d")
	private final static Query query_getCategoryTeamCount = 
		new Query(StatisticsTool.class, 25, "SELECT t.categoryId, count(*) AS teamCount FROM " +
			"				 cm.entityView_teams AS t," +
			"				 cm.view_teamDivisions AS td" +
			"	WHERE t.editionId = %d AND t.subcupId = %d" +
			"		AND t.id = td.teamId AND td.divisionId IS NOT NULL" +
			"	GROUP BY t.categoryId");

	/**
	 * lat and lng take the minimum over the group's addresses, so one coordinate pair stands for
	 * the whole city.
	 */
	@Cached({Taints.general, Taints.registrationClub, Taints.address})
	private final static Query query_getCityTable_home =
		new Query(StatisticsTool.class, 26123, "select a.nationId, trim(lower(a.city)) AS lcity, \n" +
			" min(a.latitude) AS lat, min(a.longitude) AS lng, \n" +
			" count(distinct teams.id) AS teamCount, \n" +
			" count(*) AS matchCount,\n" +
			" SUM( finished ) AS played, \n" +
			" SUM( CASE WHEN homeResultState='win' THEN 1 ELSE 0 END ) AS won,\n" +
			" SUM( CASE WHEN homeResultState='loss' THEN 1 ELSE 0 END ) AS lost, \n" +
			" SUM( CASE WHEN homeResultState='tie' THEN 1 ELSE 0 END ) AS tied, \n" +
			" SUM(homeResult) AS goalsWon,\n" +
			" SUM(awayResult) AS goalsLost\n" +
			" FROM cash.matches, cm.teams, club.registrationClubs AS regClub, addresses AS a\n" +
			" WHERE matches.editionId = %d AND matches.subCupId = %d  \n" +
			" AND teams.id  = matches.homeId \n" +
			" AND regClub.id = teams.clubId \n" +
			" AND a.entityId = regClub.id \n" +
			" \n" +
			" GROUP BY a.nationId, lcity \n" +
			" ORDER BY lcity ASC");

	/**
	 * Away side of the city table, with the same grouping and ordering as the home query.
	 */
	@Cached({Taints.general, Taints.registrationClub, Taints.address})
	private final static Query query_getCityTable_away =
		new Query(StatisticsTool.class, 271213, "select a.nationId, trim(lower(a.city)) AS lcity, min(a.latitude) AS lat, min(a.longitude) AS lng, \n" +
			" count(distinct teams.id) AS teamCount, \n" +
			" count(*) AS matchCount,\n" +
			" SUM( finished ) AS played, \n" +
			" SUM( CASE WHEN awayResultState='win' THEN 1 ELSE 0 END ) AS won,\n" +
			" SUM( CASE WHEN awayResultState='loss' THEN 1 ELSE 0 END ) AS lost, \n" +
			" SUM( CASE WHEN awayResultState='tie' THEN 1 ELSE 0 END ) AS tied, \n" +
			" SUM(awayResult) AS goalsWon,\n" +
			" SUM(homeResult) AS goalsLost\n" +
			" FROM cash.matches, cm.teams, club.registrationClubs AS regClub, addresses AS a \n" +
			" WHERE matches.editionId = %d AND matches.subCupId = %d  \n" +
			" AND teams.id  = matches.awayId \n" +
			" AND regClub.id = teams.clubId \n" +
			" AND a.entityId = regClub.id \n" +
			" \n" +
			" GROUP BY a.nationId, lcity \n" +
			" ORDER BY lcity ASC");

	/**
	 * Each distinct area of the nations behind teams with a division. COALESCE maps a nation
	 * without an area to the empty string, which getRegion checks first.
	 */
	@Cached({Taints.general, Taints.registrationClub, Taints.address})
	private final static Query query_getRegions = 
		new Query(StatisticsTool.class, 28123, "SELECT DISTINCT COALESCE(n.area,'')" +
			"	FROM nations AS n," +
			"		 addresses AS a," +
			"		 club.registrationClubs AS rc," +
			"		 cm.entityView_teams AS t," +
			"		 cm.view_teamDivisions AS td" +
			"	WHERE t.editionId = %d AND t.subcupId = %d " +
			"		AND t.id = td.teamId AND td.divisionId IS NOT NULL" +
			"		AND t.clubId = rc.id AND rc.id = a.entityId" +
			"		AND a.nationId = n.id");

	/**
	 * One aggregate row of counts for the edition and sub-cup; getMatchStatistics copies every
	 * column of it by name.
	 */
	private static final Query query_matchStatistics =
		new Query(StatisticsTool.class, 25121, "SELECT count(*) AS count,"+
			"	SUM ( CASE WHEN walkover = 1 THEN 1 ELSE 0 END) AS walkover,"+
			"	SUM ( CASE WHEN penalties = 1 THEN 1 ELSE 0 END ) AS penalties, " +
			"  SUM ( CASE WHEN homeResultState = 'tie' THEN 1 ELSE 0 END) AS tied,"+
			"	SUM ( CASE WHEN homeResultState = 'win' THEN 1 ELSE 0 END) AS homeWin,"+
			"	SUM ( CASE WHEN awayResultState = 'win' THEN 1 ELSE 0 END) AS awayWin, "+
			"  SUM ( CASE WHEN finished = 0 THEN 1 ELSE 0 END ) AS unfinished, "+
			"  SUM ( CASE WHEN finished = 1 THEN 1 ELSE 0 END ) AS finished "+
			"FROM cash.matches WHERE editionId = %d AND subcupId = %d");

	private static final Query query_matchStageStatistics =
		new Query(StatisticsTool.class, 30, "SELECT stageId, count(*) AS matchCount FROM cash.matches WHERE editionId = %d AND subcupId = %d GROUP BY stageId");

	private static final Query query_matchCategoryStatistics =
		new Query(StatisticsTool.class, 31, "SELECT categoryId, count(*) AS matchCount FROM cash.matches WHERE editionId = %d AND subcupId = %d GROUP BY categoryId ");

	private static final Query query_matchDayStatistics =
		new Query(StatisticsTool.class, 32, "SELECT dayIndex, count(*) AS matchCount FROM cash.matches WHERE editionId = %d AND subcupId = %d GROUP BY dayIndex");

	/**
	 * Counts matches per edition, stage rank and ranking rank, where a result and role link to an
	 * edition ranking entry for teams of one name club. The name club is identified by normalized
	 * name and nation, across all editions of one cup. Rows come newest edition first, then by
	 * stage rank and ranking rank.
	 */
	@Cached({Taints.general, Taints.nameClub, Taints.match})
	private final static Query query_getClubPlacements =
		new Query(StatisticsTool.class, 3323, "SELECT count(*) AS count, er.rank AS er_rank, stages.rank AS stageRank, m.editionId AS editionId " +
			"	FROM cm.entityView_stages AS stages, " +
			"		cm.rel_editionRanking AS er, " +
			"		cash.matchResults AS mr," +
			"		cash.matchActors AS ma," +
			"		cash.matches AS m," +
			"		cm.teams AS t," +
			"		club.registrationClubs AS rc," +
			"		club.rel_nameclubs AS rel," +
			"		club.nameclubs " +
			"	WHERE " +
			"		er.matchId = mr.matchId AND " +
			"		mr.status = er.status AND " +
			"		ma.matchId = mr.matchId AND" +
			"		ma.role = mr.role AND " +
			"		ma.matchId = m.matchId AND " +
			"		m.stageId = stages.id AND " +
			"		ma.entityId = t.id AND" +
			"		t.clubId = rc.id AND" +
			"		rc.id = rel.registrationClubId AND rel.nameClubId = nameClubs.id AND" +
			"		nameClubs.normalizedName = '%s' AND nameClubs.nationId = %d AND" +
			"		m.cupId = %d" +
			"	GROUP BY m.editionId, stages.rank, er.rank ORDER BY m.editionId DESC, stages.rank, er.rank");
			
	private static final Query query_getTeamCount =
		new Query(StatisticsTool.class, 3324, "SELECT count(*) FROM cm.baseteams WHERE editionid=%d AND subcupid = %d AND class = 24");
		
	private static final Query query_getTeamCountEdition =
		new Query(StatisticsTool.class, 3311924, "SELECT count(*) FROM cm.baseteams WHERE editionid=%d AND class = 24");
		
	/**
	 * Counts distinct nations among name clubs of the edition and sub-cup that have at least one
	 * link row in rel_nameclubs.
	 */
	private static final Query query_getNationCount =
			new Query(StatisticsTool.class, 3325, "SELECT count(DISTINCT nationid) FROM club.nameclubs " + 
				" where editionid = %d and subcupid=%d AND EXISTS (SELECT 1 FROM club.rel_nameclubs WHERE nameclubid=nameclubs.id)");
	
	/**
	 * Adds the home and away score sums over finished matches only.
	 */
	private static final Query query_getGoalCount =
		new Query(StatisticsTool.class, 3326, "SELECT sum(homeresult) + sum(awayresult) FROM cash.matches " + 
			"where editionid = %d and subcupid=%d AND finished=1");

	// Category
	private static final Query query_getTotalMatchCount_category = 
		new Query(StatisticsTool.class, 3327, "SELECT count(*) FROM cash.matches WHERE editionId = %d AND subCupId = %d AND categoryId = %d");
	
	private static final Query query_getTeamCount_category =
			new Query(StatisticsTool.class, 3328, "SELECT count(*) FROM cm.baseteams WHERE editionid=%d AND subcupid = %d AND class = 24 AND categoryId = %d");

	private static final Query query_getGoalCount_category =
		new Query(StatisticsTool.class, 3330, "SELECT sum(homeresult) + sum(awayresult) FROM cash.matches " +
			"where editionid = %d and subcupid=%d AND finished=1 AND categoryId = %d");

	/**
	 * Counts distinct nations of the registration clubs behind the teams of one category.
	 */
	private static final Query query_getNationCount_category =
		new Query(StatisticsTool.class, 3331, "SELECT count(DISTINCT nationid) FROM cm.entityview_teams AS teams, club.registrationclubs AS rc " +
			"WHERE teams.editionid=%d AND teams.subCupId = %d AND clubid = rc.id AND categoryid= %d");
	
	/**
	 * Counts actor events of one class for one entity. Each event reaches the entity through the
	 * matchActors row that has the same match and role.
	 */
	private static final Query query_getCardCount = 
		new Query(StatisticsTool.class, 123999, "SELECT count(*) FROM cm.entityView_actorEvents AS e, cash.matchActors AS ma " +
			"	WHERE e.actor = ma.role AND e.matchId = ma.matchId AND ma.entityId = %d AND e.class = %d");

	/**
	 * Every team of the edition and sub-cup with a count of its events of one class, highest
	 * first, fifty rows at most.
	 */
	private static final Query query_getCardTable =
		new Query(StatisticsTool.class, 123899, "SELECT t.* , (SELECT count(*) FROM cm.entityView_actorEvents AS e, cash.matchActors AS ma " +
			"	WHERE e.actor = ma.role AND e.matchId = ma.matchId AND ma.entityId = t.id AND e.class = 212) AS greenCardCount" +
			"	FROM cm.entityView_teams AS t WHERE t.editionid = %d AND t.subcupId = %d ORDER BY greenCardCount DESC LIMIT 50");

	private static final Query query_getCardTableByCategory =
			new Query(StatisticsTool.class, 123989, "SELECT t.* , (SELECT count(*) FROM cm.entityView_actorEvents AS e, cash.matchActors AS ma " +
				"	WHERE e.actor = ma.role AND e.matchId = ma.matchId AND ma.entityId = t.id AND e.class = 212) AS greenCardCount" +
				"	FROM cm.entityView_teams AS t WHERE t.editionid = %d AND t.subcupId = %d AND t.categoryId = %d ORDER BY greenCardCount DESC LIMIT 50");

	/**
	 * Events of one class in the edition and sub-cup, sorted by the player's name with events
	 * lacking a player name last, then by shirt number.
	 */
	private static final Query query_getGreenCards =
		new Query(StatisticsTool.class, 12443899, "SELECT * FROM cm.entityView_actorEvents AS e, cash.matches AS m WHERE e.class = 212 AND e.matchId = m.matchId AND m.editionid = %d AND m.subcupId = %d " +
			"	ORDER BY (SELECT name FROM cm.players WHERE players.id = e.playerId) NULLS LAST, shirtNr");
	
	@Cached(Taints.match)
	private static final Query query_getAhusBestClubs =
		new Query(StatisticsTool.class, 123990, "SELECT * FROM cm.ahus_nameclub_points");
	
	/**
	 * Non-demo editions whose first edition day, index 1, falls on the given day, month and year.
	 */
	private static final Query query_getCupsStarting =
		new Query(StatisticsTool.class, 123855, "SELECT editions.* FROM cm.cups, cm.editions, cm.editionDays " +
			" WHERE editions.id = editionDays.editionId AND editions.cupId = cups.id" +
			"	AND editionDays.index = 1 AND editions.demo = 0 AND cups.demo = 0 AND editionDays.day = %d AND editionDays.month = %d AND editionDays.year = %d");

	/**
	 * Editions whose last day is the given date. The NOT EXISTS compares days as year-month-day
	 * strings with month and day padded to two digits, so 3 becomes 03 and string order follows
	 * calendar order.
	 */
	private static final Query query_getCupsLastDay =
		new Query(StatisticsTool.class, 12385115, "SELECT editions.* FROM cm.cups, cm.editions, cm.editionDays " +
			" WHERE editions.id = editionDays.editionId AND editions.cupId = cups.id AND editions.demo = 0 AND cups.demo = 0 "+
			" AND editionDays.day = %d AND editionDays.month = %d AND editionDays.year = %d" +
			"	AND NOT EXISTS (SELECT * FROM cm.editionDays AS ed " +
			"			WHERE ed.editionId = editions.id AND "+
			"				(ed.year||'-'||lpad(ed.month::text,2,'0')||'-'||lpad(ed.day::text,2,'0')) >" +
			"				(editionDays.year||'-'||lpad(editionDays.month::text,2,'0')||'-'||lpad(editionDays.day::text,2,'0')) )"
			);

	/**
	 * Non-demo editions that have an edition day on the given date.
	 */
	private static final Query query_getCupsRunning =
		new Query(StatisticsTool.class, 1423855, "SELECT editions.* FROM cm.cups,cm.editions, cm.editionDays " +
			" WHERE editions.id = editionDays.editionId AND editions.cupId = cups.id" +
			"	AND editions.demo = 0 AND cups.demo = 0 AND editionDays.day = %d AND editionDays.month = %d AND editionDays.year = %d");

	/**
	 * Editions with a day on the given date but no match scheduled for that date.
	 */
	private static final Query query_getEmptyCups =
		new Query(StatisticsTool.class, 14238595, "SELECT editions.* FROM cm.cups, cm.editions, cm.editionDays " +
			" WHERE editions.id = editionDays.editionId AND editions.cupId = cups.id" +
			"	AND editions.demo = 0 AND cups.demo = 0 AND editionDays.day = %d AND editionDays.month = %d AND editionDays.year = %d AND 0 = (SELECT count(*) FROM cash.matches WHERE editionId = editions.id AND" +
			"							day = editionDays.day " +
			"							AND month = editionDays.month " +
			"							AND year = editionDays.year)");

	/**
	 * Total matches scheduled on the given date across non-demo editions that list that date as
	 * one of their days.
	 */
	private static final Query query_dayMatchCount =
		new Query(StatisticsTool.class, 1238155, "SELECT count(*) FROM cm.cups,cm.editions, cm.editionDays, cash.matches " +
			" WHERE editions.id = editionDays.editionId AND editions.cupId = cups.id" +
			"	AND editions.demo = 0 AND cups.demo = 0 AND editionDays.day = %d AND editionDays.month = %d AND editionDays.year = %d AND matches.editionId = editions.id AND" +
			"							matches.day = editionDays.day " +
			"							AND matches.month = editionDays.month " +
			"							AND matches.year = editionDays.year");
	
	
	/**
	 * matchCount counts a team's finished matches in stages of one class. The outer WHERE keeps
	 * only rows with matchCount above zero, so the rel_gl division never divides by zero. Results
	 * are limited to one edition and gender and to categories whose rule template shows results.
	 */
	@Cached(Taints.match)
	private static final Query query_leastGoalsLost = 
		new Query(StatisticsTool.class, 1238156, "SELECT teamId, goalsLost, matchCount, goalsLost::double precision/matchCount as rel_gl FROM (\r\n"
				+ "	SELECT cr.teamid, goalslost, (select count(*) FROM cash.matches, cm.stages WHERE cr.teamId IN (homeid,awayid) AND finished=1 AND stageId=stages.id AND stages.class = 26) As matchcount\r\n"
				+ "	FROM cash.conferenceresults as cr, cm.divisions AS div, cm.categories, cm.editions, cm.ruletemplates AS rt, cm.rel_editioncategories AS rel\r\n"
				+ "			WHERE conferenceId = div.id\r\n"
				+ "			AND div.editionid = editions.id\r\n"
				+ "			AND categories.id = div.categoryId\r\n"
				+ "			AND rel.categoryId = categories.id AND rel.ruleTemplateId = rt.id\r\n"
				+ "			AND categories.id != 11981162\r\n"
				+ "			AND categories.id != 15320921\r\n"
				+ "			AND rt.hideMatchResults = 0\r\n"
				+ "			AND editions.id = %d  \r\n"
				+ "			AND gender = \'%s\' \r\n"
				+ "	) AS x \r\n"
				+ "WHERE matchCount > 0 \r\n"
				+ "ORDER BY rel_gl DESC\r\n"
				+ "LIMIT 10");

		

	/**
	 * Message counts per state and per day over the last thirty days. sentdate is in milliseconds,
	 * so the epoch-seconds cutoff is multiplied by 1000, and the day is formatted as DD/MM for
	 * chart labels.
	 */
	@NoCache
	private static final Query query_status_email =
		new Query(StatisticsTool.class, 1298723, "SELECT count(*), state, to_char(date_trunc('day' ,to_timestamp(sentdate/1000)),'DD/MM') AS date" +
			"	FROM messages " +
			"	WHERE sentdate > EXTRACT(EPOCH FROM now()-interval '30 days')*1000 " +
			"	GROUP BY state, date_trunc('day' ,to_timestamp(sentdate/1000)) ORDER BY date_trunc('day' ,to_timestamp(sentdate/1000))");

	/**
	 * Counts first revisions of posts created in the last thirty days whose last approved revision
	 * is not a removal, on forms of one class in non-demo cups. status is DONE when the Debug
	 * marker says done or an invite or import id is present, otherwise WARNING. source checks
	 * SuperInviteId first, then ImportId.
	 */
	@NoCache
	private static final Query query_status_registrations =
		new Query(StatisticsTool.class, 129871123, "SELECT  count(*) AS count, " +
			"	to_char(date_trunc('day' ,to_timestamp(revisions.creationDate/1000)),'DD/MM') AS date,  " +
			"	CASE WHEN (lastValues -> 'Debug') = 'RegistrationResource:Done' OR NOT ((lastValues -> 'SuperInviteId') IS NULL) OR NOT ((lastValues -> 'ImportId') IS NULL) THEN 'DONE' ELSE 'WARNING' END AS status, " +
			" 	CASE WHEN ((lastValues -> 'SuperInviteId') IS NULL) THEN CASE WHEN ((lastValues -> 'ImportId') IS NULL) THEN 'CUPMANAGER' ELSE 'IMPORT' END ELSE 'SUPERINVITE' END AS source, " +
			" 	array_agg(posts.id) AS posts " +
			"		FROM regman.posts, regman.entityView_postrevisions AS revisions, regman.entityView_cupForms AS cupForms, cm.editions, cm.cups, regman.revisions AS lastRevisions " +
			"			WHERE lastRevisions.id = posts.lastApprovedRevisionId AND lastRevisions.action != 'REMOVE' AND " +
			" 				cupForms.editionId = editions.id AND editions.cupId = cups.id AND editions.demo = 0 AND cups.demo = 0 AND " +
			" 				posts.formId = cupForms.id AND posts.id = revisions.postId AND " +
			" 				revisions.creationDate > EXTRACT(EPOCH FROM now()-interval '30 days')*1000 AND revisions.revisionNr = 1 AND " +
			" 				cupForms.class = 35 " +
			"			GROUP BY ((lastValues -> 'SuperInviteId') IS NULL), lastValues -> 'Debug', ((lastValues -> 'ImportId') IS NULL), date_trunc('day' ,to_timestamp(revisions.creationDate/1000)) " +
			"			ORDER BY date_trunc('day' ,to_timestamp(revisions.creationDate/1000))");

	/**
	 * Payment counts and sums per method and per day over the last thirty days, for non-demo cups
	 * only.
	 */
	@NoCache
	@NoCup
	private static final Query query_status_payments =
			new Query(StatisticsTool.class, 18723, "SELECT count(*), sum(amount) AS amount, method, to_char(date_trunc('day' ,to_timestamp(paydate/1000)),'DD/MM') AS date, array_agg(payments.id) AS payments " +
				"	FROM regman.payments, regman.posts, regman.cupforms, cm.editions, cm.cups " +
				"	WHERE payments.postId = posts.id AND posts.formId = cupForms.id AND cupForms.editionid = editions.id AND editions.cupId = cups.id AND editions.demo = 0 AND cups.demo = 0 AND " +
				"		paydate > EXTRACT(EPOCH FROM now()-interval '30 days')*1000 " +
				" 	GROUP BY method, date_trunc('day' ,to_timestamp(paydate/1000)) ORDER BY date_trunc('day' ,to_timestamp(paydate/1000))");

	/**
	 * First revisions with no Debug marker and no import id, created within the millisecond window
	 * given as the placeholder and counted back from now, on non-demo cups and only for posts not
	 * removed.
	 */
	@NoCache
	@NoCup
	private static final Query query_failed_registrations = 
		new Query(StatisticsTool.class, 18724, "SELECT cups.name AS cup, rcpw.name AS club, rcpw.id AS postId, cups.id AS cupId, creationdate \r\n"
				+ " FROM regman.view_regclubposts AS rcpw, regman.entityview_postrevisions AS rev , regman.view_forms AS forms, cm.editions, cm.cups\r\n"
				+ " WHERE rev.postid = rcpw.id AND rev.revisionnr = 1\r\n"
				+ " AND (lastvalues->'Debug') IS NULL -- 'RegistrationResource:Done'\r\n"
				+ " AND (lastvalues->'ImportId') IS NULL \r\n"
				+ " AND creationdate > 1000*(EXTRACT(EPOCH FROM NOW())) - %d\r\n"
				+ " AND formid = forms.id\r\n"
				+ " AND editionid = editions.id AND cupid = cups.id\r\n"
				+ " AND editions.demo = 0 AND cups.demo = 0 \r\n"
				+ " AND regman.isPostRemoved(rcpw.id) = 0 \r\n"
				+ " ORDER BY rcpw.id ");
	
	/**
	 * Counts distinct cups that have at least one location whose stored parentid differs from what
	 * getLocationParent computes.
	 */
	@NoCache
	@NoCup
	private static final Query query_cupsWithIncorrectLocationParents = 
		new Query(StatisticsTool.class, 18725, "SELECT count(DISTINCT cupid) FROM public.locations AS child WHERE parentid != getLocationParent(child.id)");
	
	/**
	 * Takes each cup's highest edition id as its latest edition. It keeps non-demo cups with no
	 * active admin row whose roles contain Admin, and excludes the Test, Cancelled and
	 * NoLongerCustomer states. The doubled %% is the escaped form of % under format-style
	 * placeholders like the %d used elsewhere.
	 */
	@NoCache
	@NoCup
	private static final Query query_getCupsWithoutMainResponsible = 
		new Query(StatisticsTool.class, 18726, "WITH editionIds AS (SELECT max(editions.id) AS lastEditionId, cupId FROM cm.editions GROUP BY cupId) \r\n" + 
				"SELECT cups.name FROM cm.cups,cm.editions , editionIds\r\n" + 
				"WHERE editions.id = editionIds.lastEditionId AND editionIds.cupId = cups.id\r\n" + 
				"AND cups.demo=0\r\n" + 
				"AND (SELECT count(*) FROM cm.rel_cupadmins WHERE active=1 AND roles LIKE '%%Admin%%' AND cupCommonId = cups.commonId)=0\r\n" + 
				"AND tournamentState != 'Test' AND tournamentState != 'Cancelled' AND tournamentState != 'NoLongerCustomer'" + 
				"ORDER BY editions.id");

	/**
	 * For live-mode settings rows, counts how many rows share each managedAccountId, keeps
	 * accounts used more than once, and collects the organizer names per account, most shared
	 * first.
	 */
	@NoCache
	@NoCup
	private static final Query query_duplicateOrganizerStripeAccounts = 
		new Query(StatisticsTool.class, 18727, "SELECT array_agg(organizers.name) AS organizerNames, oss.managedAccountId FROM (\r\n" + 
				"	SELECT organizerid, managedaccountid, (SELECT count(*) FROM regman.organizerstripesettings AS oss2 WHERE oss2.managedAccountId=oss.managedAccountId ) AS antal \r\n" + 
				"	FROM regman.organizerstripesettings AS oss\r\n" + 
				"	WHERE stripemode='live') AS oss,\r\n" + 
				"cm.organizers\r\n" + 
				"WHERE antal > 1\r\n" + 
				"AND organizers.id = oss.organizerId\r\n" + 
				"\r\n" + 
				"GROUP BY managedAccountId,antal\r\n" + 
				"ORDER BY antal DESC\r\n" + 
				"");
	
	/**
	 * Editions with no initial stage, labelled as cup name plus edition name, highest edition id
	 * first.
	 */
	@NoCache
	@NoCup
	private static final Query query_getEditionsWithoutInitialStage = 
		new Query(StatisticsTool.class, 18728, "SELECT cups.name ||' '|| editions.name AS name FROM cm.editions, cm.cups WHERE cups.id=cupid AND initStageId IS NULL  ORDER BY editions.id DESC ");
	
	

	/**
	 * The edition and sub-cup that scope every instance query; the static methods ignore these
	 * fields and take their own arguments.
	 */
	private Edition edition;
	private SubCup subCup;

	public StatisticsTool(WebRequest web2Request) {
		edition = web2Request.getEdition();
		subCup = web2Request.getSubCup();
	}

	public StatisticsTool(Edition edition, SubCup subCup) {
		this.edition = edition;
		this.subCup = subCup;
	}
	
	/**
	 * One row of getFailedRegistrations; time is the revision creation time in epoch milliseconds.
	 */
	public static class FailedRegistration {
		public String cup;
		public String club;
		public int postId;
		public int cupId;
		public long time;
		
		public String getCup() {
			return cup;
		}
		
		public String getClub() {
			return club;
		}		
		
		public int getPostId() {
			return postId;
		}
		
		public int getCupId() {
			return cupId;
		}	
		
		/**
		 * Formats only the short weekday and clock time, with no date, in the default locale and
		 * time zone.
		 */
		public String getTimeFormatted() {
			return new SimpleDateFormat("EEE HH:mm:ss").format(time);
		}
	}

	public List<FailedRegistration> getFailedRegistrations() {
		List<FailedRegistration> regs = new ArrayList<>();

		// 1000*60*60*24 is 86,400,000 ms, so the query keeps registrations created within the last
		// 24 hours.
		DataSet ds = query_failed_registrations.runQuery(1000*60*60*24);
		while (ds.next()) {
			FailedRegistration fr = new FailedRegistration();
			fr.cup = ds.getString("cup");
			fr.club = ds.getString("club");
			fr.postId = ds.getInt("postId");
			fr.cupId = ds.getInt("cupId");
			fr.time = ds.getLong("creationdate");

			regs.add(fr);
		}
		return regs;
	}


	/**
	 * Builds a chart with one label per day and four series. WARNING rows are scaled by 1000,
	 * matching the series label, so they stay visible beside larger counts.
	 */
	public ChartData getRegstrationStatistics() {
		DataSet ds = query_status_registrations.runQuery();
		ChartData data = new ChartData();
		ChartDataSet error = data.addDataSet("Misslyckade (x1000)", "rgba(255, 64, 64, 1)");
		ChartDataSet cm = data.addDataSet("CupManager", "rgba(64, 64, 255, 1)");
		ChartDataSet cmi = data.addDataSet("Import", "rgba(100, 100, 100, 1)");
		ChartDataSet si = data.addDataSet("SuperInvite", "rgba(64, 255, 64, 1)");

		while (ds.next()) {
			int count = ds.getInt("count");
			String date = ds.getString("date");
			String status = ds.getString("status");
			String source = ds.getString("source");

			data.ensureLabel(date);

			// Status is checked before source, so a WARNING row always goes to the scaled series
			// whatever its source; only DONE rows are split by source, with IMPORT as the
			// fallback.
			if (status.equals("WARNING"))
				error.setData(count*1000);
			else if (source.equals("CUPMANAGER"))
				cm.setData(count);
			else if (source.equals("SUPERINVITE"))
				si.setData(count);
			else 
				cmi.setData(count);
		}

		return data;
	}

	/**
	 * Builds one chart label per day and routes each row's count to the series for its message
	 * state.
	 */
	public ChartData getEmailStatistics() {
		DataSet ds = query_status_email.runQuery();
		ChartData data = new ChartData();
		ChartDataSet failed = data.addDataSet("FAILED", "rgba(255, 64, 64, 1)");
		ChartDataSet delivered = data.addDataSet("Delivered", "rgba(64, 255, 64, 1)");
		ChartDataSet received = data.addDataSet("Received", "rgba(64, 64, 255, 1)");
		ChartDataSet sent = data.addDataSet("Sent", "rgba(100, 100, 100, 1)");

		while (ds.next()) {
			int count = ds.getInt("count");
			String date = ds.getString("date");
			String state = ds.getString("state");

			data.ensureLabel(date);

			// Any state other than FAILED, DELIVERED or SENT falls through to the received series.
			if (state.equals("FAILED"))
				failed.setData(count);
			else if (state.equals("DELIVERED"))
				delivered.setData(count);
			else if (state.equals("SENT"))
				sent.setData(count);
			else 
				received.setData(count);
		}

		return data;
	}
	
	/**
	 * Unlike the other charts, the series are not fixed: one is created per payment method the
	 * first time it appears, with no color given.
	 */
	public ChartData getPaymentStatistics() {
		DataSet ds = query_status_payments.runQuery();
		ChartData data = new ChartData();
		
		Map<String, ChartDataSet> dataSets = new HashMap<>();

		while (ds.next()) {
			int count = ds.getInt("count");
			String date = ds.getString("date");
			String method = ds.getString("method");

			data.ensureLabel(date);
			if (!dataSets.containsKey(method))
				dataSets.put(method, data.addDataSet(method, null));

			dataSets.get(method).setData(count);
		}

		return data;
	}

	/**
	 * Returns every row of the club points view as column-name maps, as DataSet.pull provides
	 * them.
	 */
	public List<Map<String, String>> getAhusBestClubs() {
		DataSet ds = query_getAhusBestClubs.runQuery();
		return ds.pull();
	}

	/**
	 * Matches on one day index of this edition and sub-cup, counted in any state.
	 */
	public int getDayMatchCount(int dayIndex) {
		return query_getMatchCountPerDay.getIntValue(edition.getId(), subCup.getId(), dayIndex);
	}

	/**
	 * Counts finished matches plus matches whose start date has already passed.
	 */
	public int getPlayedMatches() {
		return query_getPlayedMatchCount.getIntValue(edition.getId(), subCup.getId());
	}

	public int getPlayingMatches() {
		return query_getPlayingMatchCount.getIntValue(edition.getId(), subCup.getId());
	}

	public int getTotalMatches() {
		return query_getTotalMatchCount.getIntValue(edition.getId(), subCup.getId());
	}

	public int getTeamCount() {
		return query_getTeamCount.getIntValue(edition, subCup);
	}
	
	public int getTeamCount(Edition edition) {
	  return query_getTeamCountEdition.getIntValue(edition);
	}

	public int getNationCount() {
		return query_getNationCount.getIntValue(edition, subCup);
	}

	public int getGoalCount() {
		return query_getGoalCount.getIntValue(edition, subCup);
	}
	
	/**
	 * The following four methods give the same counts as the whole-edition versions, narrowed to
	 * one category id of this edition and sub-cup.
	 */
	public int getTotalMatches(int categoryId) {
		return query_getTotalMatchCount_category.getIntValue(edition.getId(), subCup.getId(), categoryId);
	}
	
	public int getTeamCount(int categoryId) {
		return query_getTeamCount_category.getIntValue(edition, subCup, categoryId);
	}

	public int getNationCount(int categoryId) {
		return query_getNationCount_category.getIntValue(edition, subCup, categoryId);
	}

	public int getGoalCount(int categoryId) {
		return query_getGoalCount_category.getIntValue(edition, subCup, categoryId);
	}

	/**
	 * Keeps the query's order of most goals then most assists, and drops players that are not
	 * public.
	 */
	public List<PlayerStatistic> getPlayerGoals(Team team) {
		DataSet ds = query_getPlayerGoals_byTeam.runQuery(team);
		List<PlayerStatistic> players = new ArrayList<>();
		while (ds.next()) {
			Player player = (Player)ds.getEntity();
			if (player.isPublic()) {
				int totalPoints = ds.getInt("totalPoints");
				int totalAssists = ds.getInt("totalAssists");

				players.add(new PlayerStatistic(player, totalPoints, totalAssists));
			}
		}
		return players;
	}

	/**
	 * Merges two passes into one entry per player, kept in first-seen order: scorers first, then
	 * assisting players. A player found only in the assists pass gets an entry with zero goals,
	 * and a known one has its assist count filled in. The merged list is sorted with
	 * PlayerStatistic's order, then handed to Util.mapList with each entry's actor as the key.
	 */
	public Map<String,List<PlayerStatistic>> getPlayerGoalsForMatch(int matchId) {
		DataSet ds = query_getPlayerGoals_byMatch.runQuery(matchId);
		Map<Player, PlayerStatistic> players = new LinkedHashMap<>();
	
		
		while (ds.next()) {
			Player player = (Player)ds.getEntity();
			if (player.isPublic()) {
				int totalPoints = ds.getInt("totalPoints");
				PlayerStatistic ps = new PlayerStatistic(player, totalPoints, 0);
				ps.actor = ds.getString("actor");
				players.put(player, ps);
			}

		}
		
		// Reusing ds is possible because the scorer rows are fully consumed by this point.
		ds = query_getPlayerAssists_byMatch.runQuery(matchId);
		while (ds.next()) {
			Player player = (Player)ds.getEntity();
			if (player.isPublic()) {
				int totalAssists = ds.getInt("totalAssists");
				// The actor is taken from the assists row only when the player had no scoring row;
				// otherwise the scorer row's actor stays.
				if (!players.containsKey(player)) {
					PlayerStatistic ps = new PlayerStatistic(player, 0, totalAssists);
					ps.actor = ds.getString("actor");
					players.put(player, ps);
				} else {
					players.get(player).totalAssists = totalAssists;
				}
			}
		}

		List<PlayerStatistic> list = new ArrayList<PlayerStatistic>(players.values());
		Collections.sort(list);
		return Util.mapList(list, new Mapper<String, PlayerStatistic>() {
			@Override
			public String map(PlayerStatistic thing) {
				return thing.actor;
			}});
	}

	/**
	 * Tests for any scorer row at all, including rows for players that getPlayerGoalsForMatch
	 * would hide as not public.
	 */
	public boolean matchHasPlayerGoals(int matchId) {
		DataSet ds = query_getPlayerGoals_byMatch.runQuery(matchId);
		return ds.getSize() > 0;
	}

	/**
	 * Returns up to 50 players of one category with goals or assists, each carrying the team
	 * loaded from the row's teamId. Non-public players are skipped, so the list can be shorter
	 * than the 50 rows fetched.
	 */
	public List<PlayerStatistic> getPlayerGoalsForCategory(int categoryId) {
		DataSet ds = query_getPlayerGoals_byEdScCategory.runQuery(edition, subCup, categoryId, 50);
		List<PlayerStatistic> players = new ArrayList<>();
		while (ds.next()) {
			Player player = (Player)ds.getEntity();
			// Skipping comes before the zero check, so a hidden player never ends the loop.
			if (!player.isPublic())
				continue;

			int totalPoints = ds.getInt("totalPoints");
			int totalAssists = ds.getInt("totalAssists");
			
			// Rows are sorted by total, so the rest have no goals or assists either.
			if (totalPoints+totalAssists == 0)
			  break;

			Team team = TeamImpl.SQL.getEntity(ds.getInt("teamId"));
			
			PlayerStatistic stat = new PlayerStatistic(player, totalPoints, totalAssists);
			stat.team = team;
			players.add(stat);
		}
		return players;
	}
	
	/**
	 * Matches are read through the shared match cache from the top-scoring rows, limited to the
	 * given count.
	 */
	public List<CachedMatch> getTopGoalMatches(int limit) {
		return MatchCache.me().readMatches(query_getTopGoalMatches.runQuery(edition, subCup, limit));
	}

	/**
	 * Away rows are matched to home rows by nation id, and a nation with no away row adds zeros.
	 * The table follows the home query's order. teamCount comes from the home row
	 * alone, while the other figures add home and away together. For example, 4 home wins plus 3
	 * away wins give won = 7.
	 */
	public Map<Nation, Map<String, Integer>> getNationTable() {
		Map<Nation, Map<String, Integer>> table = new LinkedHashMap<>();

		DataSet homeDs = query_getNationTable_home.runQuery(edition, subCup);
		DataSet awayDs = query_getNationTable_away.runQuery(edition, subCup);
		// The columns summed from both sides; teamCount is not among them because it comes from
		// the home row only.
		String[] columns = {"matchCount", "played", "won", "lost", "tied", "goalsWon", "goalsLost"};
		Map<Integer, Map<String, Integer>> awayRows = new HashMap<>();
		while (awayDs.next()) {
			Map<String, Integer> row = new HashMap<>();
			for (String c : columns)
				row.put(c, awayDs.getInt(c));
			awayRows.put(awayDs.getInt("nationId"), row);
		}

		while (homeDs.next()) {
			int nationId = homeDs.getInt("nationId");
			Nation nation = NationImpl.SQL.getEntity(nationId);
			// A nation found only in the away rows never reaches the table, since the loop walks
			// the home rows.
			Map<String, Integer> away = awayRows.get(nationId);

			Map<String, Integer> values = new HashMap<>();
			values.put("teamCount", homeDs.getInt("teamCount"));
			for (String c : columns)
				values.put(c, homeDs.getInt(c) + (away == null ? 0 : away.get(c)));

			table.put(nation, values);
		}

		return table;
	}

	/**
	 * Sums home and away figures per city, keyed by nation and upper-cased city name. The TreeMap
	 * comparator looks only at the city string, so entries iterate alphabetically by city.
	 */
	public Map<Tuple<Nation, String>, Map<String, Number>> getCityTable() {
		Map<Tuple<Nation, String>, Map<String, Number>> table = new TreeMap<>(
				new Comparator<Tuple<Nation,String>>() {
					@Override
					public int compare(Tuple<Nation,String> o1, Tuple<Nation,String> o2) {
						return o1.getSecond().compareTo(o2.getSecond());
					}
				});

		DataSet homeDs = query_getCityTable_home.runQuery(edition, subCup);
		DataSet awayDs = query_getCityTable_away.runQuery(edition, subCup);

		// Home and away rows are paired by position here. The home and away queries must
		// yield the same nation and city rows in the same order, or the summed figures no longer
		// belong to one city.
		while (homeDs.next()) {
			// The away cursor advances before the empty-city check, so a skipped home row also
			// skips its away partner and the two stay aligned.
			awayDs.next();
			int nationId = homeDs.getInt("nationId");
			Nation nation = NationImpl.SQL.getEntity(nationId);
			String city = homeDs.getString("lcity");
			if (city == null || city.isEmpty())
				continue;

			Map<String, Number> values = new HashMap<>();
			values.put("teamCount", homeDs.getInt("teamCount"));
			values.put("matchCount", homeDs.getInt("matchCount") + awayDs.getInt("matchCount"));
			values.put("played", homeDs.getInt("played") + awayDs.getInt("played"));
			values.put("won", homeDs.getInt("won") + awayDs.getInt("won"));
			values.put("lost", homeDs.getInt("lost") + awayDs.getInt("lost"));
			values.put("tied", homeDs.getInt("tied") + awayDs.getInt("tied"));
			// Coordinates come from the home row alone and are not summed.
			values.put("lat", homeDs.getDouble("lat"));
			values.put("lng", homeDs.getDouble("lng"));
			values.put("goalsWon", homeDs.getInt("goalsWon") + awayDs.getInt("goalsWon"));
			values.put("goalsLost", homeDs.getInt("goalsLost") + awayDs.getInt("goalsLost"));

			table.put(Tuple.create(nation, Util.toUpperCase(city)), values);
		}

		return table;
	}

	/**
	 * Picks six notable cities from getCityTable by ranking its value maps: northernmost and
	 * southernmost by latitude, most teams, most goals scored, most goals per team, and best wins
	 * per match. Each comparator returns the sign of a difference, and Util.getFirstByValue
	 * supplies the key of the first value under that ordering.
	 */
	public Map<String, Tuple<Nation, String>> getCityFacts() {
		Map<Tuple<Nation, String>, Map<String, Number>> table = getCityTable();
		Map<String, Tuple<Nation, String>> map = new HashMap<>();

		// Descending latitude: o2 minus o1, so the larger latitude sorts first.
		Tuple<Nation, String> northern = Util.getFirstByValue(table, new Comparator<Map<String, Number>>() {
			@Override
			public int compare(Map<String, Number> o1, Map<String, Number> o2) {
				return (int)Math.signum(o2.get("lat").doubleValue()-o1.get("lat").doubleValue());
			}
		});

		// Ascending latitude, so the smallest latitude comes first.
		Tuple<Nation, String> southern = Util.getFirstByValue(table, new Comparator<Map<String, Number>>() {
			@Override
			public int compare(Map<String, Number> o1, Map<String, Number> o2) {
				return (int)Math.signum(o1.get("lat").doubleValue()-o2.get("lat").doubleValue());
			}
		});

		Tuple<Nation, String> mostTeams = Util.getFirstByValue(table, new Comparator<Map<String, Number>>() {
			@Override
			public int compare(Map<String, Number> o1, Map<String, Number> o2) {
				return (int)Math.signum(o2.get("teamCount").doubleValue()-o1.get("teamCount").doubleValue());
			}
		});

		Tuple<Nation, String> mostGoals = Util.getFirstByValue(table, new Comparator<Map<String, Number>>() {
			@Override
			public int compare(Map<String, Number> o1, Map<String, Number> o2) {
				return (int)Math.signum(o2.get("goalsWon").doubleValue()-o1.get("goalsWon").doubleValue());
			}
		});
		
		// Goals scored per team: a city with 12 goals and 3 teams scores 4.0 and beats one with 10
		// goals and 2 teams at 5.0 only if reversed; the higher ratio, here 5.0, sorts first.
		Tuple<Nation, String> mostGoalsPerTeam = Util.getFirstByValue(table, new Comparator<Map<String, Number>>() {
			@Override
			public int compare(Map<String, Number> o1, Map<String, Number> o2) {
				return (int)Math.signum(o2.get("goalsWon").doubleValue()/o2.get("teamCount").doubleValue()-o1.get("goalsWon").doubleValue()/o1.get("teamCount").doubleValue());
			}
		});

		// Wins divided by all matches, not by played, so unfinished matches lower a city's ratio;
		// 6 wins in 10 matches give 0.6.
		Tuple<Nation, String> mostWon = Util.getFirstByValue(table, new Comparator<Map<String, Number>>() {
			@Override
			public int compare(Map<String, Number> o1, Map<String, Number> o2) {
				return (int)Math.signum(o2.get("won").doubleValue()/o2.get("matchCount").doubleValue()-o1.get("won").doubleValue()/o1.get("matchCount").doubleValue());
			}
		});

		map.put("northern", northern);
		map.put("southern", southern);
		map.put("mostTeams", mostTeams);
		map.put("mostGoals", mostGoals);
		map.put("mostGoalsPerTeam", mostGoalsPerTeam);
		map.put("mostWon", mostWon);
		return map;
	}

	/**
	 * Club counts per nation, in the query's order of most clubs first.
	 */
	public Map<Nation, Integer> getNationClubCount() {
		Map<Nation, Integer> map = new LinkedHashMap<>();
		DataSet ds = query_getNationClubs.runQuery(edition, subCup);
		while (ds.next()) {
			Nation nation = NationImpl.SQL.getEntity(ds.getInt("nationId"));
			map.put(nation, ds.getInt("clubCount"));
		}
		return map;
	}
	
	/**
	 * Hands the counts to a CountMap and returns what its mostPopular(limit) gives.
	 */
	public Map<Nation, Integer> getNationClubCount(int limit) {
		Map<Nation, Integer> map = getNationClubCount();
		CountMap<Nation> m = new CountMap<>();
		m.putAll(map);
		return m.mostPopular(limit);
	}

	/**
	 * Team counts per nation and upper-cased city, in the query's order of most teams first; rows
	 * without a city are dropped.
	 */
	public Map<Tuple<Nation, String>, Integer> getNationCityTeamCount() {
		DataSet ds = query_getNationCityClubs.runQuery(edition, subCup);
		Map<Tuple<Nation, String>, Integer> map = new LinkedHashMap<>();
		while (ds.next()) {
			String city = ds.getString("lcity");
			if (city == null || city.isEmpty())
				continue;

			Nation nation = EntityFactory.get(ds.getInt("nationId"), NationImpl.class);
			city = Util.toUpperCase(city);
			int count = ds.getInt("teamCount");
			map.put(Tuple.create(nation, city), count);
		}
		return map;
	}

	/**
	 * Starts from the tournament's lot categories, so a category without matches still appears
	 * with an empty map, and match rows for categories outside that list are ignored. For each
	 * listed category it adds the aggregate figures, the participating nations and the team count.
	 */
	public Map<Category, Map<String, Object>> getCategoryTable() {
		Map<Category, Map<String, Object>> table = new LinkedHashMap<>();

		for (Category cat : TournamentImpl.get(edition, subCup).getLotCategories())
			table.put(cat, new HashMap<String, Object>());

		DataSet ds = query_getCategoryTable.runQuery(edition, subCup);
		while (ds.next()) {
			Category cat = CategoryImpl.SQL.getEntity(ds.getInt("categoryId"));
			if (table.containsKey(cat)) {
				Map<String, Object> values = table.get(cat);
				values.put("total", ds.getInt("total"));
				values.put("played", ds.getInt("played"));
				values.put("left", ds.getInt("left"));
				values.put("goals", ds.getInt("goals"));
				// Stored as hundredths in an int: 2.345 goals per match becomes 234.
				values.put("goalspermatch", (int)(ds.getDouble("goalsPerMatch")*100));
				values.put("players", ds.getInt("players"));
				
				// Runs two more queries per category row, so the number of queries grows with the
				// number of categories.
				List<Nation> nations = query_getCategoryNations.getEntities(Nation.class, cat, edition, subCup);
				values.put("nations", nations);
				
				DataSet _ds = query_getCategoryTeamCount.runQuery(cat, edition, subCup);
				// teamCount is absent from the map when the category has no team with a division.
				if (_ds.next()) {
					values.put("teamCount", _ds.getInt("teamCount"));
				}
			}
		}

		return table;
	}

	/**
	 * For each lot category, maps each playoff stage to its final, leaving out stages whose final
	 * is null and categories that end up with no final at all.
	 */
	public Map<Category, Map<Stage,Match>> getWinners() { 
		Map<Category, Map<Stage, Match>> table = new LinkedHashMap<>();
		for (Category cat : TournamentImpl.get(edition, subCup).getLotCategories()) {
			Map<Stage, Match> map = new LinkedHashMap<>();
			List<Stage> playoffStages = cat.getPlayoffStages(edition);
			for (Stage stage : playoffStages) {
				Match finalMatch = cat.getLocal(subCup, edition, stage).getFinal();
				if (finalMatch != null)
					map.put(stage, finalMatch);
			}
			if (!map.isEmpty()) {
				table.put(cat, map);
			}
		}

		return table;
	}

	/**
	 * The ten teams with the most goals, in query order, each with its aggregate figures.
	 */
	public Map<Team, Map<String, Integer>> getBestTeamsTotalScore() {
		DataSet ds = query_getTeamsTotalScore.runQuery(edition, subCup);
		Map<Team, Map<String, Integer>> table = new LinkedHashMap<>();
		while (ds.next()) {
			Team team = ds.getEntity();
			Map<String, Integer> values = new HashMap<>();
			table.put(team, values);
			values.put("total", ds.getInt("total"));
			values.put("played", ds.getInt("played"));
			values.put("won", ds.getInt("won"));
			values.put("lost", ds.getInt("lost"));
			values.put("madeGoals", ds.getInt("madeGoals"));
			values.put("lostGoals", ds.getInt("lostGoals"));
		}
		return table;
	}

	/**
	 * The ten teams with the most goals per played match, in query order.
	 */
	public Map<Team, Map<String, Integer>> getBestTeamsScorePerMatch() {
		DataSet ds = query_getTeamsScorePerMatch.runQuery(edition, subCup);
		Map<Team, Map<String, Integer>> table = new LinkedHashMap<>();
		while (ds.next()) {
			Team team = ds.getEntity();
			Map<String, Integer> values = new HashMap<>();
			table.put(team, values);
			values.put("total", ds.getInt("total"));
			values.put("played", ds.getInt("played"));
			values.put("won", ds.getInt("won"));
			values.put("lost", ds.getInt("lost"));
			values.put("madeGoals", ds.getInt("madeGoals"));
			values.put("lostGoals", ds.getInt("lostGoals"));
		}
		return table;
	}

	/**
	 * Each placement method runs the matching top-ten ranking and reports the team only if it sits
	 * in the first three places.
	 */
	public Map<String, Integer> getPlacementTotalScore(Team team) {
		DataSet ds = query_getTeamsTotalScore.runQuery(edition, subCup);
		return getPlacement(team, ds);
	}

	public Map<String, Integer> getPlacementScorePerMatch(Team team) {
		DataSet ds = query_getTeamsScorePerMatch.runQuery(edition, subCup);
		return getPlacement(team, ds);
	}

	public Map<String, Integer> getPlacementTotalScoreInCategory(Team team) {
		DataSet ds = query_getTeamsTotalScoreInCategory.runQuery(edition, subCup, team.getCategoryId());
		return getPlacement(team, ds);
	}

	public Map<String, Integer> getPlacementScorePerMatchInCategory(Team team) {
		DataSet ds = query_getTeamsScoreInCategory.runQuery(edition, subCup, team.getCategoryId());
		return getPlacement(team, ds);
	}

	/**
	 * Returns null when the team has no nation, or when the nation's ranking has fewer than ten
	 * rows, which the LIMIT 10 allows only when the nation has fewer than ten teams.
	 */
	public Map<String, Integer> getPlacementTotalScoreFromNation(Team team) {
		if (team.getNation() != null) {
			DataSet ds = query_getTeamsTotalScoreFromNation.runQuery(edition, subCup, team.getNation());
			if (ds.getSize() < 10) return null;
			return getPlacement(team, ds);
		}
		return null;
	}

	public Map<String, Integer> getPlacementScorePerMatchFromNation(Team team) {
		if (team.getNation() != null) {
			DataSet ds = query_getTeamsScoreFromNation.runQuery(edition, subCup, team.getNation());
			if (ds.getSize() < 10) return null;
			return getPlacement(team, ds);
		}
		return null;
	}
	
	/**
	 * Counts the team's events of the GreenCard class through the card-count query.
	 */
	public int getGreenCardCount(Team team) {
		return query_getCardCount.getIntValue(team, GreenCard.class);
	}
	
	public List<GreenCard> getGreenCards(Edition e, SubCup sc) {
	  List<GreenCard> cards = query_getGreenCards.getEntities(GreenCard.class, e, sc);
		return cards;
	}
	
	/**
	 * Up to fifty teams of the given edition and sub-cup with their card counts, highest first;
	 * the instance's own fields are not used.
	 */
	public Map<Team, Integer> getGreenCardCounts(Edition edition, SubCup subcup) {
		DataSet ds = query_getCardTable.runQuery(edition, subcup);
		LinkedHashMap<Team, Integer> table = new LinkedHashMap<>();
		while (ds.next())
			table.put(ds.<Team>getEntity(), ds.getInt("greenCardCount"));
		
		return table;
	}

	public Map<Team, Integer> getGreenCardCounts(Edition edition, SubCup subcup, Category category) {
		DataSet ds = query_getCardTableByCategory.runQuery(edition, subcup, category);
		LinkedHashMap<Team, Integer> table = new LinkedHashMap<>();
		while (ds.next())
			table.put(ds.<Team>getEntity(), ds.getInt("greenCardCount"));
		
		return table;
	}

	/**
	 * Walks the ranked rows looking for the team's id and numbers places from 1. Once three rows
	 * have been checked, the place guard stops the loop, so a team ranked fourth or lower, or
	 * absent, gives null. With the team in the second row, place is 2.
	 */
	private static Map<String, Integer> getPlacement(Team team, DataSet ds) {
		int place = 0;
		while (ds.next() && place < 3) {
			place++;
			if (ds.getInt("id") == team.getId()) {
				Map<String, Integer> values = new HashMap<>();
				values.put("place", place);
				values.put("total", ds.getInt("total"));
				values.put("played", ds.getInt("played"));
				values.put("won", ds.getInt("won"));
				values.put("lost", ds.getInt("lost"));
				values.put("madeGoals", ds.getInt("madeGoals"));
				values.put("lostGoals", ds.getInt("lostGoals"));

				return values;
			}
		}

		return null;
	}

	/**
	 * The checks run in order, so a finished edition is past even though its first date has gone
	 * by. A started but unfinished edition is present, a future edition with a published lot is
	 * future, and anything else is far future.
	 */
	public static String getTense(Edition edition, SubCup subcup) {
		if (edition.hasStatusTag(subcup, EditionStatusTags.Edition_finished))
			return "past";
		else if (edition.getFirstDate().before(new Date()))
			return "present";
		else if (edition.hasStatusTag(subcup, EditionStatusTags.Lot_published))
			return "future";
		else
			return "far future";
	}

	public static String getRegion(Edition edition, SubCup subcup) {
		Set<String> regions = new HashSet<>();

		DataSet ds = query_getRegions.runQuery(edition, subcup);
		while (ds.next())
			regions.add(ds.getString());

		// Checked from widest to narrowest: any nation without an area outranks everything, then
		// the two named areas, then the fallback. Each result already includes any quotes it
		// needs.
		if (regions.contains(""))
			return "'world'";
		else if (regions.contains("Europa"))
			return "150";
		else if (regions.contains("Skandinavien"))
			return "154";
		else 
			return "'SE'";
	}

	/**
	 * Reads the single aggregate row and stores every column under its own name as an int.
	 */
	public static Map<String, Number> getMatchStatistics(Edition edition, SubCup subcup) {
		DataSet ds = query_matchStatistics.runQuery(edition, subcup);
		Map<String, Number> map = new HashMap<>();
		ds.next();
		for (String column : ds.getColumns())
			map.put(column, ds.getInt(column));

		return map;
	}

	/**
	 * Match counts per stage entity, in no particular order since a HashMap holds them.
	 */
	public static Map<Stage, Number> getMatchesPerStage(Edition edition, SubCup subcup) {
		DataSet ds = query_matchStageStatistics.runQuery(edition, subcup);
		Map<Stage, Number> map = new HashMap<>();
		while (ds.next()) {
			Stage stage = StageImpl.SQL.getEntity(ds.getInt("stageId"));
			map.put(stage, ds.getInt("matchCount"));
		}

		return map;
	}

	public static Map<Category, Number> getMatchesPerCategory(Edition edition, SubCup subcup) {
		DataSet ds = query_matchCategoryStatistics.runQuery(edition, subcup);
		Map<Category, Number> map = new HashMap<>();
		while (ds.next()) {
			Category category = CategoryImpl.SQL.getEntity(ds.getInt("categoryId"));
			map.put(category, ds.getInt("matchCount"));
		}

		return map;
	}

	/**
	 * Each day index is resolved through the given edition's days.
	 */
	public static Map<EditionDay, Number> getMatchesPerDay(Edition edition, SubCup subcup) {
		DataSet ds = query_matchDayStatistics.runQuery(edition, subcup);
		Map<EditionDay, Number> map = new HashMap<>();
		while (ds.next()) {
			EditionDay day = edition.getEditionDay(ds.getInt("dayIndex"));
			map.put(day, ds.getInt("matchCount"));
		}

		return map;
	}

	//Stage -> Rank -> Edition -> Count
	public Map<Stage, Map<Integer, Map<Edition, Integer>>> getClubPlacements(NameClub nc) {
		// Builds stage, then ranking rank, then edition, then match count, from the name club's
		// placements across its cup. Stages are resolved by rank in the current edition only, so
		// rows whose stage rank it lacks are dropped. The query's ordering makes each inner
		// edition map list newer editions first.
		DataSet ds = query_getClubPlacements.runQuery(nc.getNormalizedName(), nc.getNation(), this.edition.getCup());
		Map<Stage, Map<Integer, Map<Edition, Integer>>> map = new LinkedHashMap<>();
		while (ds.next()) {
			int stageRank = ds.getInt("stageRank");
			Stage stage = getStage(stageRank);
			if (stage != null) {
				if (!map.containsKey(stage))  {
					map.put(stage, new LinkedHashMap<Integer, Map<Edition, Integer>>());
				}

				Edition edition = EditionImpl.SQL.getEntity(ds.getInt("editionId"));
				int rank = ds.getInt("er_rank");
				if (!map.get(stage).containsKey(rank)) {
					map.get(stage).put(rank, new LinkedHashMap<Edition, Integer>());
				}

				map.get(stage).get(ds.getInt("er_rank")).put(edition, ds.getInt("count"));
			}
		}
		return map;
	}

	/**
	 * Returns the first stage of the current edition with the given rank, or null when none
	 * matches.
	 */
	private Stage getStage(int rank) {
		for (Stage stage : edition.getStages()) {
			if (stage.getRank() == rank)
				return stage;
		}

		return null;
	}

	/**
	 * One day of getWeekStatistics: the editions starting, running and without matches on that
	 * day, the total matches scheduled, and whether the day is today.
	 */
	public static class WeekDayStatistics {
		public List<Edition> cupsRunning;
		public List<Edition> cupsStarting;
		public List<Edition> emptyCups;
		public int matchesScheduled;
		public boolean today;
		public int day;
		public int month;

		public List<Edition> getCupsRunning() {
			return cupsRunning;
		}

		public List<Edition> getCupsStarting() {
			return cupsStarting;
		}

		public List<Edition> getEmptyCups() {
			return emptyCups;
		}

		public int getMatchesScheduled() {
			return matchesScheduled;
		}

		public boolean isToday() {
			return today;
		}
		
		public int getDay() {
			return day;
		}
		
		public int getMonth() {
			return month;
		}
	}
	
	/**
	 * Collects the ids of non-cancelled editions whose last day falls within one Monday-to-Sunday
	 * week and builds a service URL naming that week. Returns null when no such edition exists.
	 */
	public String getMondayCustomerPriceLink(int offset) {
		Calendar today = Util.createFromMillis(System.currentTimeMillis());
		Calendar now = Util.createFromMillis(System.currentTimeMillis());
		now.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		// offset-1 makes offset 1 the current week and offset 0 the previous week, one week
		// earlier than getWeekStatistics for the same offset.
		now.add(Calendar.WEEK_OF_YEAR, offset-1);
		
		String ids = "";
		
		for (int i = 0; i < 7; i++) {
			int day = now.get(Calendar.DAY_OF_MONTH);
			int month = now.get(Calendar.MONTH)+1;
			int year = now.get(Calendar.YEAR);
			
			// Every id is prefixed with a comma, and substring(1) below removes the leading one.
			List<Edition> editions = query_getCupsLastDay.getEntities(Edition.class, day, month, year);
			System.err.println(year+"/"+month+"/"+day+": "+editions);
			for (Edition e : editions)
				if (e.getTournamentState() != TournamentState.Cancelled)
					ids += ","+e.getId();
			
			now.add(Calendar.DAY_OF_WEEK, 1);
		}

		if (Util.isNullOrEmpty(ids))
			return null;
		
		UrlGenerator urlGen = new UrlGenerator();
		urlGen.setHostType(HostType.Service);
		urlGen.setPath("CustomerPriceService");
		// The week number is read after the loop has moved now seven days past the starting
		// Monday.
		urlGen.addParam("name", "Vecka "+now.get(Calendar.WEEK_OF_YEAR));
		urlGen.addParam("ids", ids.substring(1));
		return urlGen.getUrl();
	}

	/**
	 * Seven entries from the Monday of the calendar's current week, moved by offset weeks, so 0 is
	 * this week and -1 last week. Each day runs four queries.
	 */
	public List<WeekDayStatistics> getWeekStatistics(int offset) {
		Calendar today = Util.createFromMillis(System.currentTimeMillis());
		Calendar now = Util.createFromMillis(System.currentTimeMillis());
		// Setting DAY_OF_WEEK stays within the calendar's current week, as defined by its
		// first-day-of-week setting.
		now.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		now.add(Calendar.WEEK_OF_YEAR, offset);
		
		List<WeekDayStatistics> stats = new ArrayList<>();

		for (int i = 0; i < 7; i++) {
			int day = now.get(Calendar.DAY_OF_MONTH);
			// Calendar.MONTH is zero-based, while the queries expect 1 to 12.
			int month = now.get(Calendar.MONTH)+1;
			int year = now.get(Calendar.YEAR);

			WeekDayStatistics stat = new WeekDayStatistics();
			stat.day = day;
			stat.month = month;
			stat.today = Util.isSameDay(today, now);
			stat.cupsStarting = query_getCupsStarting.getEntities(Edition.class, day, month, year);
			stat.cupsRunning = query_getCupsRunning.getEntities(Edition.class, day, month, year);
			stat.emptyCups = query_getEmptyCups.getEntities(Edition.class, day, month, year);
			stat.matchesScheduled = query_dayMatchCount.getIntValue(day, month, year);

			stats.add(stat);

			now.add(Calendar.DAY_OF_WEEK, 1);
		}

		return stats;
	}
	
	/**
	 * One team row of getLeastGoalsLost; its fields are package-private and filled only there.
	 */
	public static class LeastGoalTeamRow {
		int goalsLost, matchCount;
		double goalsLostPerGame;
		Team team;
		
		public int getGoalsLost(){ return goalsLost; }
		public int getMatchCount() { return matchCount; }
		public double getGoalsLostPerGame() { return goalsLostPerGame; }
		public Team getTeam() { return team; }
	}
	/**
	 * Runs the ranking once per gender for the current edition and keeps only the genders that
	 * return rows, in the enum's order.
	 */
	public Map<Gender, List<LeastGoalTeamRow>> getLeastGoalsLost(){
		Map<Gender, List<LeastGoalTeamRow>> map = new LinkedHashMap<>();
		
		for (Gender g : Gender.values()) {
			List<LeastGoalTeamRow> list = new ArrayList<>();
			
			DataSet ds = query_leastGoalsLost.runQuery(edition, g);
			while (ds.next()) {
				LeastGoalTeamRow lgtr = new LeastGoalTeamRow();
				lgtr.matchCount = ds.getInt("matchCount");
				// The stored values are negated, so a row with goalsLost -5 reports 5, and rel_gl
				// is negated the same way before rounding to one decimal.
				lgtr.goalsLost  = -ds.getInt("goalsLost");
				lgtr.goalsLostPerGame = Util.round(-ds.getDouble("rel_gl"),1);
				int teamId = ds.getInt("teamId");
				lgtr.team = EntityFactory.get(teamId, TeamImpl.class);
				list.add(lgtr);
			}
			
			if (list.size() > 0)
			  map.put(g, list);
		}
		
		return map;
	}
	
	/**
	 * These queue and settings methods pass through static state of other managers; the instance's
	 * edition and sub-cup play no part.
	 */
	public int getApiQueueSize() {
		return ApiManager.getApiQueueSize();
	}

	public QueueError getApiQueueError() {
		return ApiManager.getQueueError();
	}
	
	public int getSportwayQueueSize() {
		return SportWayManager.getQueueSize();
	}
	
	public String getMissingCupStripeSettings() {
		return CupStripeSettingsImpl.getMissing();
	}
	
	public String getMissingOrganizerStripeSettings() {
		return OrganizerStripeSettingsImpl.getMissing();
	}
	
	/**
	 * Names of cups without an active admin responsible, joined with comma and space; empty when
	 * none.
	 */
	public String getCupsWithoutMainResponsible() {
		DataSet ds = query_getCupsWithoutMainResponsible.runQuery();
		List<String> names = new ArrayList<>();
		while (ds.next())
			names.add(ds.getString("name"));
		
		return Util.join(names, ", ");
	}
	
	public int getIntercomQueueSize() {
		return IntercomSender.getQueueCount();
	}
	
	public QueueError getIntercomQueueError() {
		return IntercomSender.getQueueError();
	}
	
	public int getCopperQueueSize() {
		return CopperQueue.getQueueCount();
	}
	
	public CopperQueueError getCopperQueueError() {
		return CopperQueue.getQueueError();
	}
	
	public int cupsWithIncorrectLocationParents() {
		return query_cupsWithIncorrectLocationParents.getIntValue();
	}
	
	/**
	 * One bracketed group per shared account, listing its organizer names and their count, such as
	 * two names giving a count of 2. Returns a dash when no account is shared.
	 */
	public String getDuplicateOrganizerStripeAccounts() {
		DataSet ds = query_duplicateOrganizerStripeAccounts.runQuery();
		List<String> parts = new ArrayList<>();
			
		while (ds.next()) {
			List<String> orgNamesArray = ds.getTextArray("organizerNames");
			orgNamesArray = Util.convertList(orgNamesArray, new Converter<String, String>() {
				@Override
				public String convert(String s) {
					// Drops the first and last character of each name from the text array, so a
					// five-character entry becomes three characters.
					return s.substring(1, s.length()-1);
				}
			});
				
			String orgNames = Util.join(orgNamesArray,  ",");
			String part = "["+orgNames+" ("+orgNamesArray.size()+")]";
			parts.add(part);
		}
		
		return parts.isEmpty() ? "-" : Util.join(parts,", ");
	}
	
	/**
	 * Labels of editions without an initial stage, joined with comma and space, highest edition id
	 * first.
	 */
	public String getEditionsWithoutInitialStage() {
		DataSet ds = query_getEditionsWithoutInitialStage.runQuery();
		List<String> names = new ArrayList<>();
		while (ds.next()) {
			String name = ds.getString("name"); 
			names.add(name);
		}
		
		return Util.join(names, ", ");
	}
}
