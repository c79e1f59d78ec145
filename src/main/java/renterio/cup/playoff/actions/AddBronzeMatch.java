/*
 * Turns on the bronze match in the rule template of the playoff's local category and then has the
 * playoff add that match; fire always reports success.
 */
package renterio.cup.playoff.actions;

import db.TransAction;

import modules.cup.iface.Playoff;

import renterio.SelectionHandler;

public class AddBronzeMatch extends TransAction {

	private Playoff playoff;

	public AddBronzeMatch(SelectionHandler sh, Playoff playoff) {
		super(sh);
		this.playoff = playoff;
	}

	@Override
	public boolean fire() {
		playoff.getLocalCategory().getRuleTemplate().setBronzeMatch(true);
		playoff.addBronzeMatch();
		return true;
	}



}
