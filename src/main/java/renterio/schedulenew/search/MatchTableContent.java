/*
 * Base for the match lists of the schedule search. An optional edition day set through
 * setEditionDay decides whether getMatches and getLabel take the all-matches path or the per-day
 * path. Subclasses supply the full list and a base label, and may replace the day filter with a
 * query. getPrintReport builds a report from the current list, and getWeight gives a sort key per
 * match.
 */
package renterio.schedulenew.search;

import common.Util;
import common.sort.Weight;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;
import modules.cup.iface.Team;
import modules.cup.wrap.MatchTimeWrapper;
import modules.cup.wrap.MatchesPrintWrapper;
import modules.print.PrintReport;

public abstract class MatchTableContent {
	protected EditionDay day;
	public void setEditionDay(EditionDay day) {
		this.day = day;
	}
	
	public String getDayLabel() {
		// Needs a day to have been set. It gives the full weekday name in the default locale.
		return new SimpleDateFormat("EEEE").format(day.getDate());
	}
	
	public PrintReport getPrintReport() {
		List<Match> matches = getMatches();
		
		// The cup is read from the first match, so this needs a non-empty list.
		MatchesPrintWrapper ppw = new MatchesPrintWrapper(getLabel(), matches, matches.get(0).getRound().getDivision().getLocalCategory().getCup());
		PrintReport report = new PrintReport("templates/matches.xslt", 
				"templates/matches_referees.xslt",
				"templates/matchReport.xslt",
				"templates/matchReport_soccer.xslt",
				"templates/matchReport_handball.xslt",
				"templates/matchReport_six.xslt",
				"templates/matchReport_players.xslt",
				"templates/matchReport_players_floorball.xslt",
				"templates/matchreport_landscape_players.xslt",
				"templates/matchReport_double.xslt",
				"templates/matchReport_double_referees.xslt",
				"templates/matchreport_quad.xslt");
		report.addPrintData(ppw.getPrintData(null));
		return report;
	}
	
	public final List<Match> getMatches() {
		if (day == null)
			return getAllMatches();
		else
			return getMatches(day);
	}
	
	public abstract List<Match> getAllMatches();
	
	
	public List<Match> getMatches(final EditionDay day) {
		// Each match of the full list is converted to itself when its scheduled date resolves to
		// this edition day, and to null otherwise.
		return Util.filterList(getAllMatches(), new Util.Converter<Match, Match>() {
			public Match convert(Match match) {
				MatchTimeWrapper mtw = new MatchTimeWrapper(match, day.getEdition());
				if (Util.equals(day, day.getEdition().getEditionDay(mtw.getDate().getTime())))
					return match;
				else
					return null;
			}
		});
	}
	
	public final String getLabel() {
		if (day == null)
			return getBaseLabel();
		else
			return getLabel(day);
	}
	
	public abstract String getBaseLabel();
	
	public String getLabel(EditionDay day) {
		return getBaseLabel() + ", " + getDayLabel();
	}
	
	/**
	 * Simple way of comparing matches.
	 */
	public Weight getWeight(Match match) {
		// The wrapper uses the selected day's edition when a day is set, and otherwise the match's
		// own edition.
		MatchTimeWrapper mtw = null;
		if (this.day == null)
			mtw = new MatchTimeWrapper(match, match.getEdition());
		else 
			mtw = new MatchTimeWrapper(match, this.day.getEdition());
		// Example: with no edition days, a match on day of year 150 at a location with lft 12 gets
		// Weight(150, 12, start millis). With edition days it gets Weight(0, start millis, hashed
		// location lft). Unscheduled matches get all-zero weights.
		if (match.getEdition().getEditionDays().isEmpty()) {
			if (mtw.isScheduled()) {
				return new Weight(mtw.getDate().get(Calendar.DAY_OF_YEAR), mtw.getLocation().getLft(), mtw.getDate().getTime().getTime());
			} else return new Weight(0,0);
		} else {
			if (mtw.isScheduled())
				return new Weight(0,  mtw.getDate().getTime().getTime(), mtw.getHashedLocation().getLft());
			else
				return new Weight(0,0,0);
		}
	}
	
	public List<Team> getTeams() {
		return new ArrayList<Team>();
	}
	
	public String getTeamFormat() {
		return "<*'baseTeam_simple'*>";
	}
}
