/*
 * A transaction action that approves a team post by setting its revision status to APPROVED. It
 * asks no question and always reports success.
 */
package renterio.action;

import common.T;

import db.TransAction;

import modules.regman.iface.Revision;
import modules.regman.wrap.team.TeamSubPostWrapper;

import renterio.SelectionHandler;

public class ApproveLeagueTeamAction extends TransAction {

	private TeamSubPostWrapper post;
	
	public ApproveLeagueTeamAction(SelectionHandler sh, TeamSubPostWrapper post) {
		super(sh);
		
		this.post = post;
	}

	@Override
	protected boolean fire() {
		post.setStatus(Revision.Status.APPROVED);
		
		return true;
	}

	@Override
	public String getText() {
		return T.T("Godkänn lag");
	}

}
