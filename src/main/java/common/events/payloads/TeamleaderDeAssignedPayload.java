/*
 * Same three ids as TeamleaderAssignedPayload, reported as a TeamleaderDeAssigned happening.
 */
package common.events.payloads;

import common.events.HappeningType;

import modules.regman.wrap.team.TeamTeamleaderSubPostWrapper;

public class TeamleaderDeAssignedPayload extends TeamleaderAssignedPayload {
	private static final long serialVersionUID = 5865760249214850575L;

	public TeamleaderDeAssignedPayload(TeamTeamleaderSubPostWrapper teamTeamleader) {
		super(teamTeamleader);
	}

	/**
	 * Only the type differs; the inherited constructor fills every id.
	 */
	@Override
	public HappeningType getType() {
		return HappeningType.TeamleaderDeAssigned;
	}
}
