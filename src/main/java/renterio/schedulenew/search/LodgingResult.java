/*
 * Collects the matches of every team staying at one lodging during an edition, and prints them.
 * getTeams loads the lodging's teams once and keeps them in a field, and getAllMatches runs the
 * per-team query for each of them and concatenates the results. The print report differs from the
 * inherited one by an extra leading per-team template.
 */
package renterio.schedulenew.search;

import common.cache.Cached;
import common.cache.Taints;

import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.cup.iface.Edition;
import modules.cup.iface.Match;
import modules.cup.iface.Team;
import modules.cup.wrap.MatchesPrintWrapper;
import modules.lodging.iface.Lodging;
import modules.print.PrintReport;

public class LodgingResult extends MatchTableContent {
	@Cached({Taints.schedule, Taints.general})
	private final static Query getMatches = new Query(LodgingResult.class, 0, 
			"SELECT m.* FROM cm.entityView_matches AS m," +
				"\t\t\t\tcash.matchActors AS ma" +
			"\t\tWHERE m.id = ma.matchId AND ma.entityId = %d" +
			"\t\tORDER BY COALESCE((SELECT starttime FROM sched.scheduleEntities WHERE entityId = m.id),0)");
	private List<Team> teams;
	private Lodging lodging;
	private Edition edition;
	
	public LodgingResult(Lodging l, Edition e) {
		lodging = l; edition = e;
	}
	
	
	
	public PrintReport getPrintReport() {
		List<Match> matches = getMatches();
		
		// The cup is read from the first match, so the current selection must hold at least one
		// match.
		MatchesPrintWrapper ppw = new MatchesPrintWrapper(getLabel(), matches, matches.get(0).getRound().getDivision().getLocalCategory().getCup());
		PrintReport report = new PrintReport("templates/matchesPerTeam.xslt",
				"templates/matches.xslt", 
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
	
	public List<Match> getAllMatches() {
		teams = getTeams();
		List<Match> matches = new ArrayList<Match>(); 
		// Each team's block is ordered by start time, with unscheduled matches keyed 0 through
		// COALESCE. Blocks follow team order, so the combined list is not sorted across teams.
		for (Team team:teams) {
			matches.addAll(getMatches.getEntities(Match.class, team));
		}
		return matches;
	}
	
	public String getBaseLabel() {
		return lodging.getName().get("name");
	}
	
	public List<Team> getTeams() {
		if (teams == null)
			teams = lodging.getTeams(edition);
		return teams;
	}
	
}
