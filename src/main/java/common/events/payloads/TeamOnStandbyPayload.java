package common.events.payloads;

import common.events.HappeningPayload;
import common.events.HappeningType;

import modules.regman.wrap.team.TeamSubPostWrapper;

/**
 * If a team is put on standby. This Happening is "app-wide", meaning that interested
 * managers must check what cup the payload.tspw belongs to, and act if matched 
 *
 */
public class TeamOnStandbyPayload implements HappeningPayload {
	private static final long serialVersionUID = -3534512875576055112L;	
	public int teamPostId;
	
	public TeamOnStandbyPayload(TeamSubPostWrapper tspw) {
		// Only the id is stored; TeamsOnStandbyHappeningManager reloads the team and reports it
		// only if it is still on standby.
		teamPostId = tspw.getPost().getId();
	}

	@Override
	public HappeningType getType() {
		return HappeningType.TeamOnStandby;		
	}

	
	
	
}
