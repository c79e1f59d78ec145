/*
 * Counts a team's participants under one of four rules, each built on the one before. Every count
 * skips removed entries. With 10 players and 3 team leaders, 2 of them with role Leader, the rules
 * give 10, 12, 13 and 14.
 */
package modules.regman.util;

import modules.regman.collection.PostCollection;
import modules.regman.impl.forms.team.TeamTeamleaderSubFormImpl;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.regman.wrap.team.TeamTeamleaderSubPostWrapper;

public enum ParticipantCalculationStrategy {
	Players,
	PlayersLeaders,
	PlayersLeadersParents,
	PlayersLeadersParentsPlusOne;
	
	public int calculateParticipants(TeamSubPostWrapper tspw) {
		switch (this) {
		case Players:
			return tspw.getPlayers().without("removed").size();
		case PlayersLeaders:
			PostCollection<TeamTeamleaderSubPostWrapper> teamleaders = tspw.getTeamleaders().without("removed");
			int leaders = 0;
			for (TeamTeamleaderSubPostWrapper ttspw: teamleaders) {
				// Only the Leader role counts here; team leaders with other roles are skipped.
				if (ttspw.getRoleValue().getEnum() == TeamTeamleaderSubFormImpl.TeamLeaderRoles.Leader) {
					leaders++;
				}
			}
			
			return Players.calculateParticipants(tspw) + leaders;
		case PlayersLeadersParents:
			// All non-removed team leaders count, whatever their role.
			return Players.calculateParticipants(tspw) + tspw.getTeamleaders().without("removed").size();
		case PlayersLeadersParentsPlusOne:
			return PlayersLeadersParents.calculateParticipants(tspw) + 1;
		}
		// Reached by none of the four constants.
		return 0;
	}
}
