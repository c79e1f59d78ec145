/*
 * Referee filter that passes referees for whom the RefereeManager reports any warning count above
 * zero, either for one edition day or, when the day is null, overall.
 */
package renterio.schedulenew.bundle.referee.filters;

import static common.T.T;

import modules.cup.iface.EditionDay;
import modules.referee.iface.Referee;

import renterio.filter.MultiFilterImpl;
import renterio.schedulenew.bundle.referee.RefereeManager;

public class WarningsFilter extends MultiFilterImpl<Referee> {
	private RefereeManager manager;
	private EditionDay day;
	public WarningsFilter(RefereeManager manager,EditionDay day){
		this.manager = manager;	
		this.day = day;
	}
	@Override
	public String toString() {
		if (day == null)
			return T("Domare med varningar");
		else
			return T("Domare med varningar den X/Y",day.getDay(),day.getMonth());
	}
	@Override
	public boolean accept(Referee referee) {
		// The checks run in order and stop at the first positive count. Both branches test the
		// same six kinds, and the day branch uses the day-taking overloads for the license and
		// nation counts too.
		if (day != null){
			if (manager.getRedCountDay(referee,day)>0)
				return true;
			if (manager.getRedTimeCountDay(referee,day)>0)
				return true;
			if (manager.getOrangeCountDay(referee,day)>0)
				return true;
			if (manager.getLicenseCount(referee, day)>0)
				return true;
			if (manager.getClubCountDay(referee, day)>0)
				return true;
			if (manager.getNationCount(referee, day)>0)
				return true;
		}
		else{		
			if (manager.getRedCount(referee)>0)
				return true;
			if (manager.getRedTimeCount(referee)>0)
				return true;
			if (manager.getOrangeCount(referee)>0)
				return true;
			if (manager.getLicenseCount(referee)>0)
				return true;
			if (manager.getClubCount(referee)>0)
				return true;
			if (manager.getNationCount(referee)>0)
				return true;
		}
		return false;
	}

}
