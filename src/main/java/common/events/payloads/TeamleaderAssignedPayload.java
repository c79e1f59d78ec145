/*
 * Records, by id, a teamleader post together with its parent team post and grandparent club post
 * for a TeamleaderAssigned happening.
 */
package common.events.payloads;

import common.events.HappeningPayload;
import common.events.HappeningType;

import modules.regman.wrap.team.TeamTeamleaderSubPostWrapper;

public class TeamleaderAssignedPayload implements HappeningPayload {
	private static final long serialVersionUID = -5097046247091032795L;
	public int regClubPostId;
	public int teamPostId;
	public int teamTeamleaderPostId;

	/**
	 * The ids are resolved once here; later changes to the hierarchy do not alter the payload.
	 */
	public TeamleaderAssignedPayload(TeamTeamleaderSubPostWrapper teamTeamleader) {
		// teamleader -> team -> club post
		regClubPostId = teamTeamleader.getParent().getParent().getPost().getId();
		teamPostId = teamTeamleader.getParent().getPost().getId();
		teamTeamleaderPostId = teamTeamleader.getPost().getId();
	}

	@Override
	public HappeningType getType() {
		return HappeningType.TeamleaderAssigned;
	}


}
