package common.events.payloads;

import common.events.HappeningPayload;
import common.events.HappeningType;

import modules.regman.wrap.team.TeamSubPostWrapper;

/**
 * If a team is either approved or disapproved;
 * you shall read the Team.isManifested afterwards
 *
 */
public class TeamApprovalPayload implements HappeningPayload {
	private static final long serialVersionUID = -2872695310427063266L;
	public int teamPostId;

	public TeamApprovalPayload(TeamSubPostWrapper tspw) {
		// Only the id is stored, so a listener reads the approval state at handling time.
		teamPostId = tspw.getPost().getId();
	}

	@Override
	public HappeningType getType() {
		return HappeningType.TeamApproved;
	}

	
}
