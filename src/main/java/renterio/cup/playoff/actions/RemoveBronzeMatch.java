/*
 * Turns off the bronze match in the rule template of the playoff's local category and asks the
 * playoff to delete its bronze match; fire always returns true once both calls come back.
 */
package renterio.cup.playoff.actions;

import common.cache.Taint;

import db.Query;
import db.TransAction;

import modules.cup.iface.Playoff;

import renterio.SelectionHandler;

public class RemoveBronzeMatch extends TransAction {

	@Taint
	private static final Query deleteBronzeMatch = new Query(RemoveBronzeMatch.class,0,
			"SELECT cm.delete_bronzeMatch(0,%d)\n"
	);

	private Playoff playoff;

	public RemoveBronzeMatch(SelectionHandler sh, Playoff playoff) {
		super(sh);
		this.playoff = playoff;
	}

	@Override
	public boolean fire() {
		playoff.getLocalCategory().getRuleTemplate().setBronzeMatch(false);
		playoff.deleteBronzeMatch();
		return true;
	}



}
