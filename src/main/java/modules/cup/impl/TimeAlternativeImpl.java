/*
 * Represents one candidate slot that pairs an arena with a week time. It is loaded from a database
 * row, and each setter changes the field and then writes that one column back through the
 * inherited set call. The arena is looked up again on every access rather than held, and team
 * counts come from a query over the team time rows.
 */
package modules.cup.impl;

import common.name.Name;
import common.name.composite.CompositeName;

import db.DataSet;
import db.Query;

import java.util.Date;

import modules.common.EntityTable;
import modules.common.impl.EntityImpl;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.TimeAlternative;
import modules.schedule.iface.Arena;
import modules.schedule.impl.ArenaImpl;

@EntityTable("cm.timeAlternatives")
public class TimeAlternativeImpl extends EntityImpl implements TimeAlternative {
	/**
	 * Loads a single time alternative by its entity id.
	 */
	public static Query SQL = new Query(TimeAlternativeImpl.class, 0, "SELECT * FROM cm.entityView_timeAlternatives WHERE id=%d");
	public static Query contentTeams = new Query(TimeAlternativeImpl.class, 1, "SELECT count(*) "
			+ "FROM cm.view_teams AS teams, cm.rel_teamTimes AS times \n"
			+ "WHERE teams.id = times.teamId \n" 
			+ "AND times.weekTime=%d \n" 
			+ "AND teams.stageId = %d \n" 
			+ "AND teams.subCupId = %d \n"
			+ "AND teams.editionId = %d"
	);
	
	private long weekTime;
	private int arenaId;
	public TimeAlternativeImpl(DataSet ds){
		super(ds);
		this.weekTime = ds.getLong("weekTime");
		this.arenaId = ds.getInt("arenaId");
	}
	/**
	 * weekTime holds epoch milliseconds, and a new Date is built on each call, so changing the
	 * returned Date leaves the stored value as it was.
	 */
	public Date getDate() {
		return new Date(weekTime);
	}
	public Arena getArena() {
		return (Arena)ArenaImpl.SQL.getEntity(arenaId);
	}
	public void setDate(Date d) {
		weekTime = d.getTime();
		this.set("cm.timeAlternatives", "weekTime", weekTime);
	}
	public void setArena(Arena arena) {
		arenaId = arena.getId();
		this.set("cm.timeAlternatives", "arenaId", arenaId);
	}
	@Override
	public Name getName() {
		// The arena's name is the base, with the raw millisecond value added as a decimal string
		// under the key weekTime.
		CompositeName name = new CompositeName(getArena().getName());
		name.add("weekTime", weekTime + "");
		return name;
	}
	@Override
	public int getTeamCount(LocalCategory lc) {
		// The placeholders are filled in order: this week time, then the category's stage, sub cup
		// and edition. This counts the teams linked to this exact time within that one local
		// category.
		return contentTeams.getIntValue(weekTime, lc.getStage(), lc.getSubCup(), lc.getEdition());
	}
	
}
