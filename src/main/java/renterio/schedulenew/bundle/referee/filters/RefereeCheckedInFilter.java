/*
 * Referee filter that passes referees whose check-in state, read from their local post wrapper,
 * equals the flag given at construction.
 */
package renterio.schedulenew.bundle.referee.filters;

import static common.T.T;

import modules.referee.iface.Referee;

import renterio.filter.MultiFilterImpl;

public class RefereeCheckedInFilter extends MultiFilterImpl<Referee> {

	private boolean checkedIn;
	
	public RefereeCheckedInFilter(boolean checkedIn){
		this.checkedIn = checkedIn;
	}
	@Override
	public String toString() {
		if (checkedIn)
			return T("Domare som checkat in");
		else
			return T("Domare som inte checkat in");
	}
	@Override
	public boolean accept(Referee referee) {
		boolean isCheckedIn = referee.getLocalRefereePostWrapper().hasCheckedIn();
		return isCheckedIn == checkedIn;
	}	
}
