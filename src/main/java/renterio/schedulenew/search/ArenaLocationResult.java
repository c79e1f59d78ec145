/*
 * Lists the matches scheduled anywhere beneath a location, for one edition and subcup, and builds
 * a printable report of them. Containment uses the location's lft and rgt bounds: a place belongs
 * to the location when its lft is greater and its rgt smaller. Both queries order by start time
 * and then by lft, so matches starting at the same time follow the location order.
 */
package renterio.schedulenew.search;

import common.cache.Cached;
import common.cache.Taints;

import db.Query;

import java.util.List;

import modules.common.iface.Location;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;
import modules.cup.iface.SubCup;
import modules.cup.wrap.MatchesPrintWrapper;
import modules.print.PrintReport;

public class ArenaLocationResult extends MatchTableContent {
	private Location location;

	private Edition edition;

	private SubCup subcup;

	public ArenaLocationResult(Location location, Edition edition, SubCup subcup) {
		this.location = location;
		this.edition = edition;
		this.subcup = subcup;
	}

	/**
	 * Arguments fill the placeholders in order lft, rgt, edition, subcup; for example, bounds 10
	 * and 20 admit a child with lft 11 and rgt 12, but not the location itself.
	 */
	@Cached({Taints.schedule, Taints.general})
		private static final Query getMatches = new Query(ArenaLocationResult.class, 0, 
				"SELECT m.* FROM cm.entityView_matches AS m," +
						"				cm.rounds AS r," +
						"				cm.divisions AS d," +
						"				sched.scheduleEntities AS se," +
						"				locations AS a" +
						"		WHERE m.roundId = r.id AND r.divisionId = d.id " +
						"			AND se.locationId = a.id AND a.lft > %d AND a.rgt < %d AND m.id = se.entityId" +
						"			AND d.editionId = %d AND d.subcupId = %d" +
						"		ORDER BY se.starttime, a.lft");

	/**
	 * The day placeholder sits between the bounds and the edition, which is why getDayMatches
	 * passes lft, rgt, day, edition, subcup in that order.
	 */
	@Cached({Taints.schedule, Taints.general})
		private static final Query getMatchesByDay = new Query(ArenaLocationResult.class, 1, 
				"SELECT m.* FROM cm.entityView_matches AS m," +
						"				cm.rounds AS r," +
						"				cm.divisions AS d," +
						"				sched.scheduleEntities AS se," +
						"				locations AS a" +
						"		WHERE m.roundId = r.id AND r.divisionId = d.id" +
						"			AND se.locationId  = a.id AND a.lft > %d AND a.rgt < %d " +
						"			AND %d = cm.get_editionDayId(0,d.editionId,se.starttime) " +
						"			AND se.entityId = m.id AND" +
						"			d.editionId = %d AND d.subcupId = %d" +
						"		ORDER BY se.starttime, a.lft");
	@Override
	public List<Match> getAllMatches() {
		return getMatches.getEntities(Match.class, location.getLft(),location.getRgt(), edition, subcup);
	}

	public List<Match> getDayMatches(EditionDay day) {
		return getMatchesByDay.getEntities(Match.class, location.getLft(), location.getRgt(), day, edition, subcup);
	}

	@Override
	public String getBaseLabel() {
		return common.T.T("Alla matcher i X", location.getName().format("<'name'>"));
	}
	
	@Override
	public PrintReport getPrintReport() {
		// The cup is read from the first match, or from the edition when there are no matches.
		List<Match> matches = getMatches();
		// The report's title is this result's current label.
		MatchesPrintWrapper ppw = new MatchesPrintWrapper(getLabel(), matches,
		        matches.isEmpty() ? edition.getCup()
		                : matches.get(0).getRound().getDivision().getLocalCategory().getCup());
		// The report is built with this fixed list of XSLT templates; the same list appears in
		// ArenaResult.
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
		// All print data comes from the wrapper, which is given the label, the matches and the
		// chosen cup.
		report.addPrintData(ppw.getPrintData(null));
		return report;
	
	
	}

	@Override
	public String getLabel(EditionDay day) {
		// The day text is concatenated into the format string itself, so the formatter receives
		// the name token followed by a comma and the day label.
		return location.getName().format("<'name'>, "+getDayLabel());
	}
}
