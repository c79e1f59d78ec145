/*
 * Finds the lodging area of a team according to the kind of team it is. A plain Team is looked up
 * through a database function for its category, a pseudo-team whose division is a conference takes
 * the conference's area, and a link team takes the area of the team it points to. In any other
 * case the result is null. getAreas gathers the distinct non-null areas of a collection of teams.
 */
package modules.schedule.impl;

import common.EntityWrapper;

import db.Filter;
import db.Query;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import modules.common.iface.Location;
import modules.common.impl.LocationImpl;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Conference;
import modules.cup.iface.Division;
import modules.cup.iface.LinkTeam;
import modules.cup.iface.PseudoTeam;
import modules.cup.iface.Team;

public class TeamAreaWrapper implements EntityWrapper<BaseTeam> {

	@Filter("teamId = %d")
	private static final Query getTeamLodgingArea = new Query(TeamAreaWrapper.class, 3, "SELECT lodging.getTeamLodgingArea(t.id) AS areaId, t.id AS teamId FROM cm.entityView_teams AS t WHERE t.categoryId = %d");

	@Override
	public BaseTeam getEntity() {
		return team;
	}
	private BaseTeam team;
	public TeamAreaWrapper(BaseTeam team) {
		this.team = team;
	}



	public Location getArea() {
		if(team == null)
			return null;
		if(team instanceof Team) {
			// The query is called with the team and its local category, and the resulting area id
			// is loaded through LocationImpl.SQL.
			int areaId = getTeamLodgingArea.getIntValue(team, team.getLocalCategory());
			return LocationImpl.SQL.getEntity(areaId);
		}
		// A pseudo-team whose division is not a Conference goes on to the LinkTeam check and
		// otherwise reaches the final null.
		if(team instanceof PseudoTeam) {
			Division pd = ((PseudoTeam)team).getPseudoDivision();
			if(pd instanceof Conference)
				return new ConferenceAreaWrapper((Conference) pd).getArea();
		}
		if(team instanceof LinkTeam) {
			// Recurses on the linked team until a non-link team is reached; a null linked team
			// stops at the null check and yields null.
			return new TeamAreaWrapper(((LinkTeam)team).getLinkTeam()).getArea();
		}
		return null;
	}

	/**
	 * Teams with no resolvable area are skipped, and the HashSet keeps each area only once.
	 */
	public static Set<Location> getAreas(Collection<BaseTeam> teams) {
		Set<Location> locations = new HashSet<>();

		for(BaseTeam team : teams) {
			Location area = new TeamAreaWrapper(team).getArea();
			if(area != null)
				locations.add(area);
		}
		return locations;
	}
}
