/*
 * Marks a match with an eye icon when ScheduleChanges reports tight conflicts for it within the
 * time window. Only the conflict kinds switched on by the four find methods are counted, and all
 * four are on by default. The marking covers no entities, and getObjects returns an empty list.
 */
package renterio.schedulenew.markings;

import java.util.ArrayList;
import java.util.List;

import modules.common.iface.Entity;
import modules.cup.iface.Edition;
import modules.cup.iface.Match;

import renterio.schedulenew.bundle.cupmanager.ScheduleChanges;

public class SmallBreakMarkingMonitor extends MarkingMonitor<Match> {

	private Edition edition;
	private long time = 0;
	private boolean teams = true;
	private boolean players = true;
	private boolean leaders = true;
	private boolean other = true;
	private ScheduleChanges changes;

	public SmallBreakMarkingMonitor(Edition edition,
			ScheduleChanges changes) {
		this.edition = edition;
		this.changes = changes;
	}

	public void setTime(long time) {
		this.time = time;
	}
	
	public void findTeams(boolean teams) {
		this.teams = teams;
	}
	
	public void findPlayers(boolean players) {
		this.players = players;
	}
	
	public void findLeaders(boolean leaders) {
		this.leaders = leaders;
	}
	
	public void findOther(boolean other) {
		this.other = other;
	}


	@Override
	protected Marking createMarking(final Match object) {
		// The long window is narrowed to int for getTightConflicts; for example, a 15-minute
		// window is passed as 900000.
		if (changes.getTightConflicts(edition, object, (int)time).hasConflicts(teams, players, leaders, other))
			return new Marking(object) {
				@Override
				public String getImage() {
					return "images/silk/eye.png";
				}
				
				@Override
				public List<? extends Entity> getEntities() {
					return new ArrayList<Entity>();
				}
			};
		return Marking.None;
	}

	@Override
	public List<Match> getObjects() {
		return new ArrayList<Match>();
	}

}
