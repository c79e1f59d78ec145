/*
 * Lists the matches of every team that belongs to one name club, following the name club to
 * registration clubs, then to their teams and the teams' match actor rows. One query returns all
 * matches ordered by start time, with unscheduled ones keyed 0. A second query is limited to one
 * edition day. The day variant overrides the inherited filter, so getMatches(day) goes straight to
 * the database.
 */
package renterio.schedulenew.search;

import common.T;
import common.cache.Cached;
import common.cache.Taints;

import db.Query;

import java.util.List;

import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;
import modules.cup.iface.NameClub;

public class NameClubResult extends MatchTableContent {
	@Cached({Taints.general, Taints.nameClub, Taints.schedule})
	private final static Query getMatches = new Query(NameClubResult.class, 0, 
			"SELECT m.* FROM cm.entityView_matches AS m," +
				"\t\t\t\tcash.matchActors AS ma," +
				"\t\t\t\tcm.entityView_teams AS t," +
				"\t\t\t\tclub.registrationclubs AS rc," +
				"\t\t\t\tclub.rel_nameclubs AS rel " +
			"\t\tWHERE m.id = ma.matchId AND ma.entityId = t.id AND" +
			"\t\t\tt.clubId = rc.id AND rc.id = rel.registrationClubId AND rel.nameClubId = %d " +
			"\t\tORDER BY COALESCE((SELECT starttime FROM sched.scheduleEntities WHERE entityId = m.id),0)");
	/**
	 * The day is resolved through the team's edition, and the inner join on schedule entries
	 * leaves out unscheduled matches.
	 */
	@Cached({Taints.general, Taints.nameClub, Taints.schedule})
	private final static Query getMatchesByDay = new Query(NameClubResult.class, 2, 
			"SELECT m.* FROM cm.entityView_matches AS m," +
				"\t\t\t\tcash.matchActors AS ma," +
				"\t\t\t\tcm.entityView_teams AS t," +
				"\t\t\t\tclub.registrationclubs AS rc," +
				"\t\t\t\tclub.rel_nameclubs AS rel," +
				"\t\t\t\tsched.scheduleEntities AS se" +
			"\t\tWHERE m.id = ma.matchId AND ma.entityId = t.id AND" +
			"\t\t\tt.clubId = rc.id AND rc.id = rel.registrationClubId AND rel.nameClubId = %d" +
			"\t\t\tAND %d = cm.get_editionDayId(0,t.editionId,se.starttime)  AND se.entityId = m.id " +
			"\t\tORDER BY se.starttime");
	
	private NameClub nc;
	
	public NameClubResult(NameClub nc) {
		this.nc = nc;
	}
	
	public List<Match> getAllMatches() {
		return getMatches.getEntities(Match.class, nc);
	}
	
	public List<Match> getDayMatches(EditionDay day) {
		return getMatchesByDay.getEntities(Match.class, nc, day);
	}
	
	public List<Match> getMatches(EditionDay day) {
		return getDayMatches(day);
	}
	
	public String getBaseLabel() {
		return T.T("X:s alla matcher", nc.getName().get("name"));
	}
	
	/**
	 * Shows the club name with the weekday; getDayLabel reads the stored day, not the parameter.
	 */
	public String getLabel(EditionDay day) {
		return nc.getName().get("name") + ", " + getDayLabel();
	}
}
