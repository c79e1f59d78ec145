/*
 * Lists every scheduled match of a sub-cup on one edition day, ordered by start time. The
 * constructor sets the inherited day, so the inherited getMatches() goes straight to the day
 * query. The all-matches path returns an empty list and is reached only when the day is null.
 */
package renterio.schedulenew.search;

import common.T;
import common.cache.Cached;
import common.cache.Taints;

import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;
import modules.cup.iface.SubCup;

public class DaySearchResult extends MatchTableContent {
	private SubCup subcup;
	
	@Cached({Taints.schedule, Taints.general})
	private final static Query getMatches = new Query(DaySearchResult.class, 0, 
			"SELECT m.* FROM cm.entityView_matches AS m," +
				"\t\t\t\t sched.scheduleEntities AS se," +
				"\t\t\t\t cm.rounds AS r," +
				"\t\t\t\t cm.divisions AS d" +
			"\t\tWHERE m.roundId = r.id AND" +
			"\t\t\t r.divisionId = d.id AND" +
			"\t\t\t d.editionId = %d AND" +
			"\t\t\t d.subcupId = %d AND" +
			"\t\t\t m.id = se.entityId AND" +
			"\t\t\t %d = cm.get_editionDayId(0,d.editionId,se.starttime)" +
			"\t\tORDER BY se.starttime ASC"
			);

	public DaySearchResult(EditionDay day, SubCup subcup) {
		setEditionDay(day);
		this.subcup = subcup;
	}
	
	public List<Match> getAllMatches() {
		return new ArrayList<Match>();
	}
	
	public List<Match> getMatches(EditionDay day) {
		// The edition comes from the day itself, so the day alone decides which edition is
		// searched.
		return getMatches.getEntities(Match.class, day.getEdition(), subcup, day);
	}
	
	public String getBaseLabel() {
		return T.T("Detta borde aldrig h\u00e4nda");
	}
	
	public String getLabel(EditionDay day) {
		return T.T("Alla X:s matcher", getDayLabel());
	}
}
