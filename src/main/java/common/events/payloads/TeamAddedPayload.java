package common.events.payloads;

import common.events.HappeningPayload;
import common.events.HappeningType;

import modules.regman.wrap.team.TeamSubPostWrapper;

/**
 * If a new team is registered. This Happening is "app-wide", meaning that interested
 * managers must check what cup the payload.tspw belongs to, and act if matched 
 *
 */
public class TeamAddedPayload implements HappeningPayload {
	private static final long serialVersionUID = -2210145717581888269L;	
	public int teamPostId;
	
	public TeamAddedPayload(TeamSubPostWrapper tspw) {
		// Only the team post id is stored; managers load the team and check its cup.
		teamPostId = tspw.getPost().getId();
	}

	@Override
	public HappeningType getType() {
		return HappeningType.TeamAdded;		
	}

	
	
	
}
