/*
 * Supplies a schedule viewer's match table with every match of one edition and subcup, optionally
 * narrowed to one edition day, together with the teams and label text for that set. Query
 * arguments fill the %d placeholders in order: edition, subcup, then day.
 */
package renterio.schedulenew.search;

import common.cache.Cached;
import common.cache.Taints;

import db.Query;

import java.util.List;

import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.cup.impl.TeamImpl;

/**
 * Provides a scheduleViewer with all matches of an edition and subcup
 *
 */
public class AllSearchResult extends MatchTableContent {
	/**
	 * Matches are joined through rounds to divisions, so edition and subcup are filtered on the
	 * division.
	 */
	private static final Query getMatches = new Query(AllSearchResult.class, 0, 
			"SELECT m.* FROM cm.entityView_matches AS m, cm.rounds AS r, cm.divisions AS d" +
			"	WHERE m.roundId = r.id AND r.divisionId = d.id AND" +
			"		d.editionId = %d AND" +
			"		d.subcupId = %d");

	/**
	 * Also joins schedule entities and keeps only matches whose start time the database function
	 * maps to the given edition day.
	 */
	@Cached({Taints.schedule, Taints.general})
	private static final Query getMatchesByDay = new Query(AllSearchResult.class, 1, 
			"SELECT m.* FROM cm.entityView_matches AS m, cm.rounds AS r, cm.divisions AS d," +
			"			sched.scheduleEntities AS se" +
			"	WHERE m.roundId = r.id AND r.divisionId = d.id AND" +
			"		d.editionId = %d AND" +
			"		d.subcupId = %d AND" +
			"		m.id = se.entityId AND" +
			"		%d = cm.get_editionDayId(0,d.editionId,se.starttime) "
			);

	private Edition edition;
	private SubCup subcup;

	public AllSearchResult(Edition edition, SubCup subcup) {
		this.edition = edition;
		this.subcup = subcup;
	}

	@Override
	public List<Match> getAllMatches() {
		return getMatches.getEntities(Match.class, edition, subcup);
	}

	@Override
	public List<Match> getMatches(EditionDay day) {
		return getMatchesByDay.getEntities(Match.class, edition, subcup, day);
	}
	
	@Override
	public String getLabel(EditionDay day) {
		// The day argument is not read here; the day text comes from getDayLabel.
		return common.T.T("All games") + ", " + getDayLabel();
	}
	
	@Override
	public String getBaseLabel() {
		return common.T.T("Alla games");
	}

	@Override
	public List<Team> getTeams() {
		return TeamImpl.byEdition(edition, subcup);
	}
	
	@Override
	public String getTeamFormat() {
		// Team display format handed on to whatever renders the team list.
		return "<*'baseTeam_simple'*> <'category.shortName'> <*'division_simple' format='source(division)'*>";
	}
}
