/*
 * Lodging entry for a single referee: it always counts as one person in one group, and lodging it
 * into a dorm with a count always throws.
 */
package modules.lodging.impl;

import db.DataSet;

import modules.lodging.iface.Dorms;
import modules.referee.iface.Referee;

public class LodgingReferee extends LodgingEntityImpl<Referee> {
	public LodgingReferee(DataSet ds) {
		super(ds);
	}

	@Override
	public int getPersons() {
		return 1;
	}

	@Override
	public int getGroups() {
		return 1;
	}

	@Override
	public void lodge(Dorms dorm, int count) {
		throw new RuntimeException();
	}
}
