/*
 * Lists one team's matches, ordered by schedule start time with unscheduled ones keyed 0, and
 * reports that team as the only team of the result.
 */
package renterio.schedulenew.search;

import common.cache.Cached;
import common.cache.Taints;

import db.Query;

import java.util.Collections;
import java.util.List;

import modules.cup.iface.Match;
import modules.cup.iface.Team;

public class TeamResult extends MatchTableContent {
	@Cached({Taints.schedule, Taints.general})
	private final static Query getMatches = new Query(TeamResult.class, 0, 
			"SELECT m.* FROM cm.entityView_matches AS m," +
				"\t\t\t\tcash.matchActors AS ma" +
			"\t\tWHERE m.id = ma.matchId AND ma.entityId = %d" +
			"\t\tORDER BY COALESCE((SELECT starttime FROM sched.scheduleEntities WHERE entityId = m.id),0)");
	private Team team;
	public TeamResult(Team t) {
		team = t;
	}
	
	
	public List<Match> getAllMatches() {
		return getMatches.getEntities(Match.class, team);
	}
	public String getBaseLabel() {
		// The cup's team_shortcat format is expanded first and appended to the name template, and
		// then the team's name is formatted with it.
		return team.getName().format("<'name'> "+team.getLocalCategory().getCup().getFormats().format("<*'team_shortcat'*>"));
	}
	public List<Team> getTeams() {
		return Collections.singletonList(team);
	}
}
