/*
 * Adds a copy of a team slot as a new link team in the same conference, then reassigns the slot's
 * team. It always reports success.
 */
package renterio.action;

import common.T;

import db.TransAction;

import modules.EntityFactory;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Conference;
import modules.cup.iface.LinkTeam;
import modules.cup.iface.TeamSlot;
import modules.cup.impl.LinkTeamImpl;

import renterio.SelectionHandler;

public class CreateTeamCloneAction extends TransAction {

	private TeamSlot ts;

	public CreateTeamCloneAction(TeamSlot ts, SelectionHandler sh) {
		super(sh);
		
		this.ts = ts;
	}

	@Override
	protected boolean fire() {
		Conference c = ts.getConference();
		// The copy is ranked one past the slot's conference rank and takes the conference's
		// category, edition and sub-cup.
		LinkTeam lt = EntityFactory.construct(LinkTeamImpl.class, c, ts
				.getConferenceRank() + 1, c.getLocalCategory(), c.getEdition(),
				c.getSubCup());
		
		lt.setStage(c.getStage());
		
		BaseTeam bt = ts.getTeam();
		
		// The slot's existing team is cleared and set again after the copy is created, and an
		// empty slot stays empty.
		if (bt != null) {
			ts.setTeam(null);
			ts.setTeam(bt);
		}
		
		return true;
	}

	@Override
	public String getName() {
		return T.T("Skapa kopia");
	}
}
