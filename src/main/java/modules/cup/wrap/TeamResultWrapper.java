/*
 * Wraps a team to answer result questions: its rank inside a division, and the division it
 * currently plays in after following stage transitions. getCurrentDivision starts from the team's
 * own division, walks forward through the stages reachable from that division's stage, and returns
 * the deepest division the team appears in, falling back to its original division. The remaining
 * queries pick a team's next, previous or running match, comparing start and end times against the
 * database clock in epoch milliseconds.
 */
package modules.cup.wrap;

import common.EntityWrapper;
import common.Util;

import db.DataSet;
import db.Query;

import java.util.List;

import modules.cup.iface.Division;
import modules.cup.iface.Stage;
import modules.cup.iface.Team;
import modules.cup.impl.Transitions;

public class TeamResultWrapper implements EntityWrapper<Team>{

	private static final Query getDivisionRank = new Query(TeamResultWrapper.class, 0, 
			"SELECT rank FROM cash.conferenceResults AS cr WHERE cr.conferenceId = %d AND teamId = %d");
	/**
	 * The team is bound twice: once as a direct teamId, and once through cash.realteams, so a team
	 * row can also be matched through its linked entity id.
	 */
	private static final Query getStageDivision = new Query(TeamResultWrapper.class, 1, 	
			"SELECT * FROM " +
			" cm.view_divisions AS div, " +
			" cm.view_teamdivisions AS teamDiv " +
			" WHERE div.id = teamDiv.divisionId " +
			" AND div.stageId = %d " +
			" AND (teamDiv.teamId = %d " +
			" OR teamDiv.teamId = (SELECT entityId FROM cash.realteams WHERE teamId = %d))");

	/**
	 * Picks the earliest unfinished match involving the team whose start is later than the
	 * database's current time in milliseconds.
	 */
	private static final Query getNextMatch = new Query(TeamResultWrapper.class, 2, 	
			"SELECT matches.* FROM cm.matches, cash.view_matchTable AS mt WHERE matches.id = mt.matchId " +
			" AND %d IN (homeid,awayid) " +
			" AND finished=0 " +
			" AND starttime > EXTRACT(EPOCH FROM NOW())*1000 " +
			" ORDER BY starttime ASC LIMIT 1");

	private static final Query getPreviousMatch = new Query(TeamResultWrapper.class, 3,
			"SELECT matches.* FROM cm.matches, cash.view_matchTable AS mt WHERE matches.id = mt.matchId " +
			" AND %d IN (homeid,awayid) " +
			" AND finished=1 " +
			" AND endtime < EXTRACT(EPOCH FROM NOW())*1000 " +
			" ORDER BY starttime DESC LIMIT 1");
	
	private static final Query getCurrentMatch_Time = new Query(TeamResultWrapper.class, 4,
			"SELECT matches.* FROM cm.matches, cash.view_matchTable AS mt WHERE matches.id = mt.matchId " +
			" AND %d IN (homeid,awayid) " +
			" AND finished=0 " +
			" AND EXTRACT(EPOCH FROM NOW())*1000 BETWEEN starttime AND endtime");
	
	/**
	 * Treats an unfinished match as live when any event of the given class exists for it, whatever
	 * the clock says.
	 */
	private static final Query getCurrentMatch_Live = new Query(TeamResultWrapper.class, 5,
			"SELECT matches.* FROM cm.matches, cash.view_matchTable AS mt WHERE matches.id = mt.matchId " +
			" AND %d IN (homeid,awayid) " +
			" AND finished=0 " +
			" AND EXISTS (SELECT * FROM cm.entityView_events AS e WHERE class = %d AND e.matchId = mt.matchId) ");
			
	private Team team;

	private DataSet ds;

	public TeamResultWrapper(Team team) {
		this.team = team;
	}

	@Override
	public Team getEntity() {
		return team;
	}

	public void setDataSet(DataSet ds){
		this.ds = ds;
	}

	/**
	 * The rank comes back as text; an empty or non-numeric value, for example when the team has no
	 * result row in that division, gives -1.
	 */
	public int getConferenceRank(Division d){
		String s = getDivisionRank.getValue(d, team);
		if(!Util.isNumeric(s))
			return -1;
		return new Integer(s);
	}


	/**
	 * Returns null only when the team has no division; otherwise the original division is kept if
	 * no later stage lists the team.
	 */
	public Division getCurrentDivision() {
		Division d = team.getDivision();
		if(d == null)
			return null;
		Stage start = d.getStage();
		Division d2 = getStageDiv(start);
		if(d2 != null)
			return d2;
		return d;
	}
	
	// Follows stage transitions and prefers the deepest division the team is found in
	private Division getStageDiv(Stage stage) {
		// Targets are handled in order, and each one's subtree is searched fully before the next
		// target is looked at, so the first target whose subtree contains the team wins.
		List<Stage> stages = new Transitions(stage).getTargets();
		for(Stage s: stages){
			Division d = getStageDivision.getEntity(s, team, team);
			// Recursing before checking d means a hit in a later stage replaces a hit in this
			// stage; the recursion ends only when the stage transitions run out.
			Division d2 = getStageDiv(s);
			if(d2!=null) return d2;
			if(d != null) return d;
		}
		return null;
	}
	
	public Division getDivision(Stage initialStage) {
		return null;
	}
	


	
}
