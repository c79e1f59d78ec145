/*
 * Lists the matches scheduled at a single arena for one edition and subcup, either for the whole
 * edition or for one edition day, and builds a printable report of them. The arena, day, edition
 * and subcup objects are passed straight to the queries as their %d arguments. The base label is
 * formatted through the cup's own arena format.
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
import modules.cup.wrap.MatchesPrintWrapper;
import modules.print.PrintReport;
import modules.schedule.iface.Arena;

public class ArenaResult extends MatchTableContent {
	/**
	 * Keeps matches whose schedule entity's location equals the arena, ordered by start time;
	 * arguments are given in the order arena, edition, subcup.
	 */
	@Cached({Taints.schedule, Taints.general})
		private static final Query getMatches = new Query(ArenaResult.class, 0, "SELECT m.* FROM cm.entityView_matches AS m,"
				+ "				cm.rounds AS r,"
				+ "				cm.divisions AS d,"
				+ "				sched.scheduleEntities AS se"
				+ "		WHERE m.roundId = r.id AND r.divisionId = d.id "
				+ "			AND se.locationId = %d AND m.id = se.entityId"
				+ "			AND d.editionId = %d AND d.subcupId = %d"
				+ "		ORDER BY se.starttime");

	/**
	 * The day condition comes right after the arena, so the arguments are arena, day, edition,
	 * subcup.
	 */
	@Cached({Taints.schedule, Taints.general})
		private static final Query getMatchesByDay = new Query(ArenaResult.class, 1, "SELECT m.* FROM cm.entityView_matches AS m,"
				+ "				cm.rounds AS r,"
				+ "				cm.divisions AS d,"
				+ "				sched.scheduleEntities AS se"
				+ "		WHERE m.roundId = r.id AND r.divisionId = d.id"
				+ "			AND se.locationId = %d AND %d = cm.get_editionDayId(0,d.editionId,se.starttime) "
				+ "			AND se.entityId = m.id AND"
				+ "			d.editionId = %d AND d.subcupId = %d"
				+ "		ORDER BY se.starttime");

	private Arena arena;
	private Edition edition;
	private SubCup subcup;

	public ArenaResult(Arena arena, Edition edition, SubCup subcup) {
		this.arena = arena;
		this.edition = edition;
		this.subcup = subcup;
	}

	@Override
	public List<Match> getAllMatches() {
		return getMatches.getEntities(Match.class, arena, edition, subcup);
	}

	public List<Match> getDayMatches(EditionDay day) {
		return getMatchesByDay.getEntities(Match.class, arena, day, edition, subcup);
	}

	@Override
	public PrintReport getPrintReport() {
		// The cup comes from the first match, or from the edition when there are no matches.
		List<Match> matches = getMatches();
		// The report is titled with this result's label and carries the matches and the cup chosen
		// above.
		MatchesPrintWrapper ppw = new MatchesPrintWrapper(getLabel(), matches,
		        matches.isEmpty() ? edition.getCup()
		                : matches.get(0).getRound().getDivision().getLocalCategory().getCup());
		// This is the same template list that ArenaLocationResult uses.
		PrintReport report = new PrintReport("templates/arenas.xslt",
				"templates/matches.xslt", "templates/matches_referees.xslt",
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

	@Override
	public String getBaseLabel() {
		// The cup's formats expand the arena_simple pattern first, and the arena's name is then
		// formatted with the result.
		return arena.getName().format(edition.getCup().getFormats().format("<*'arena_simple'*>"));
	}
}
