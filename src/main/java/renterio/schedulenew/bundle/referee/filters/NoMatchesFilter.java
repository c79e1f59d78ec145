/*
 * Referee filter on whether a referee has matches assigned, either on one edition day or, when the
 * day is null, on any day; hasMatches chooses whether referees with or without matches pass.
 */
package renterio.schedulenew.bundle.referee.filters;

import static common.T.T;

import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.SubCup;
import modules.referee.iface.Referee;

import renterio.filter.MultiFilterImpl;
import renterio.schedulenew.bundle.referee.RefereePart;

public class NoMatchesFilter extends MultiFilterImpl<Referee> {
	private EditionDay day;
	private boolean hasMatches;
	private Edition edition;
	private SubCup subcup;
	
	public NoMatchesFilter(Edition edition,SubCup subcup,EditionDay day,boolean hasMatches){		
		this.day = day;
		this.hasMatches = hasMatches;
		this.edition = edition;
		this.subcup = subcup;
	}
	@Override
	public boolean accept(Referee r) {
		boolean matches = false;
		// Without a day the all-matches query counts over the edition and subcup; with a day, the
		// day query is given the day's start.
		if (day == null)
			matches = RefereePart.getAllMatches.getIntValue(edition,subcup,r)>0;
		else
			matches = RefereePart.getMatches.getIntValue(edition,subcup,r,day.getBeginningOfDay())>0;
		// accepts when the referee's match state equals hasMatches
		return hasMatches ^ !matches;
	}
	@Override
	public String toString() {
		if (hasMatches)
			if (day != null)
				return T("Har matcher den X/Y",day.getDay(),day.getMonth());
			else
				return T("Har matcher tilldelade någon dag");
		else
			if (day != null)
				return T("Har inga matcher den X/Y",day.getDay(),day.getMonth());
			else
				return T("Har inga matcher tilldelade");
	}	
}
