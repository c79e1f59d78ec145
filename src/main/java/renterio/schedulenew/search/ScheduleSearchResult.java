/*
 * Holds an optional edition day and a weekday label for it; subclasses supply the match list and
 * the label.
 */
package renterio.schedulenew.search;

import java.text.SimpleDateFormat;
import java.util.List;

import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;

public abstract class ScheduleSearchResult {
	protected EditionDay day;
	public void setEditionDay(EditionDay day) {
		this.day = day;
	}
	
	public String getDayLabel() {
		return new SimpleDateFormat("EEEE").format(day.getDate());
	}
	
	public abstract List<Match> getMatches();
	
	public abstract String getLabel();
}
