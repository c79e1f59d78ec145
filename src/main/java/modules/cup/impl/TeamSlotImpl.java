/*
 * Models a numbered position (rank) in a conference that may hold a team and may be locked, keyed
 * by conference id and rank. The (conferenceId, conferenceRank) constructor inserts a new slot row
 * through cm.insert_teamSlot, while the DataSet constructor only reads an existing one. setTeam,
 * lock and remove change the stored row through database functions keyed by the same pair. getTeam
 * loads the slotted team from among the conference's teams by its id.
 */
package modules.cup.impl;

import common.cache.Taint;

import db.DataSet;
import db.Filter;
import db.Prepare;
import db.Query;

import modules.cup.iface.BaseTeam;
import modules.cup.iface.Conference;
import modules.cup.iface.TeamSlot;

public class TeamSlotImpl implements TeamSlot {
	@Taint private static final Query query01 = new Query(TeamSlotImpl.class, 1, "SELECT cm.insert_teamSlot(0,%d,%d)");
	@Taint private static final Query query02 = new Query(TeamSlotImpl.class, 2, "SELECT cm.update_teamSlot_setTeam(0,%s,%d,%d)\n");
	@Taint private static final Query query03 = new Query(TeamSlotImpl.class, 3, "SELECT cm.update_teamSlot_lock(0,%d,%d,%d)\n");
	@Taint private static final Query query04 = new Query(TeamSlotImpl.class, 4, "SELECT cm.delete_teamSlot(0,%d,%d)");

	@Prepare @Filter("tid=%d")
	private static final Query getTeam = new Query(TeamSlotImpl.class, 5, "SELECT t.*, t.id AS tid FROM cm.view_teams AS t, cm.rel_conferenceTeams AS ct       WHERE t.id = ct.teamId AND ct.conferenceId = %d ");
	private static final Query getTeam2 = new Query(TeamSlotImpl.class, 6, "SELECT * FROM cm.view_teams WHERE id = %d ");
	
	@Taint private static final Query update = new Query(TeamSlotImpl.class, 7, "SELECT cash.update_conferenceResults(%d) ");
	@Taint private static final Query update3 = new Query(TeamSlotImpl.class, 9, "SELECT cash.update_conferenceRealteams(%d)");
	@Taint private static final Query update2 = new Query(TeamSlotImpl.class, 8, "SELECT cash.refresh_playoff(id) FROM (SELECT DISTINCT p.playoffId AS id FROM cm.rel_playoffTeams AS p, cm.entityView_pseudoTeams AS pt "+
			"	WHERE pt.pseudoDivisionid = %d AND pt.id = p.teamId) AS sub  ");

	private int conferenceId;
	private int conferenceRank;
	private int teamId;
	private boolean locked;

	public TeamSlotImpl(int conferenceId, int conferenceRank) {
		this.conferenceId   = conferenceId;
		this.conferenceRank = conferenceRank;
		query01.runQuery(conferenceId, conferenceRank);
	}

	public TeamSlotImpl(DataSet ds) {
		this.conferenceId   = ds.getInt("conferenceId");
		this.conferenceRank = ds.getInt("conferenceRank");
		this.teamId = ds.getInt("teamId");
		this.locked = ds.isTrue("locked");
	}

	/**
	 * Slots match when conference id and rank agree; for other TeamSlot types the conference id is
	 * read through getConference.
	 */
	@Override public boolean equals(TeamSlot teamSlot) {
		if (teamSlot instanceof TeamSlotImpl) return conferenceId == ((TeamSlotImpl) teamSlot).conferenceId && getConferenceRank() == teamSlot.getConferenceRank();
		else   return conferenceId == teamSlot.getConference().getId() && getConferenceRank() == teamSlot.getConferenceRank();
	}
	
	/**
	 * Uses only conference id and rank, as equals does; conference 3 rank 4 and conference 4 rank
	 * 3 both hash to 12.
	 */
	@Override public int hashCode() { return conferenceId * conferenceRank; }

	@Override public boolean equals(Object object          ) { 
		if (object instanceof TeamSlot) {
			TeamSlot teamSlot = (TeamSlot) object;
			return equals(teamSlot);
		} else return false; 
	}

	@Override public BaseTeam getTeam() { return (BaseTeam) getTeam.getEntity(teamId, conferenceId); }
	@Override public BaseTeam getEntity() { return getTeam(); }
	
	@Override public void setTeam(BaseTeam team) {
		String sql_teamId;
		// A null team empties the slot: teamId becomes -1 and SQL NULL is passed, which is why the
		// id goes to the query as a string.
		if (team == null) { teamId = -1; sql_teamId = "NULL"; }
		else {
			if (team instanceof PseudoTeamImpl) {
				// A pseudo team whose pseudo division is this same conference is ignored, and
				// nothing is written.
				if (((PseudoTeamImpl) team).getPseudoDivisionId() == conferenceId) 
					return;
			}
			teamId = team.getId(); 
			sql_teamId = teamId+"";
		}

		query02.runQuery(sql_teamId, conferenceId, conferenceRank);
	}

	@Override public boolean isLocked() { return locked; }
	/**
	 * The field changes before the write, and the flag is sent as 1 or 0.
	 */
	@Override public void lock(boolean lock) { this.locked = lock; query03.runQuery(locked ? 1 : 0, conferenceId, conferenceRank); }

	/**
	 * Deletes the row by conference and rank; the object keeps its field values.
	 */
	public void remove() { query04.runQuery(conferenceId, conferenceRank); }

	/**
	 * The conference is loaded as a division by id and cast to Conference.
	 */
	@Override public Conference getConference() { return (Conference) DivisionImpl.byId(conferenceId); }
	@Override public int getConferenceRank() { return conferenceRank; }

	@Override public int getTeamId() { return teamId; }


}
