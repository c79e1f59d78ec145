/*
 * Combines the matches of several referees into one list. It prints a sheet for each referee,
 * followed by the shared match list. The span string and referee count form the base label.
 * Sorting uses start time, then location, in place of the inherited weights.
 */
package renterio.schedulenew.search;

import common.T;
import common.sort.Weight;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import modules.cup.iface.Edition;
import modules.cup.iface.Match;
import modules.cup.iface.SubCup;
import modules.cup.wrap.MatchTimeWrapper;
import modules.cup.wrap.MatchesPrintWrapper;
import modules.print.PrintReport;
import modules.referee.iface.Referee;
import modules.referee.impl.RefereePrintWrapper;

public class RefereesSearchResult extends MatchTableContent {
	private List<Referee> referees;
	private Edition edition; private SubCup subcup;
	private String span;
	
	public RefereesSearchResult(String span, List<Referee> referees, Edition edition, SubCup subcup) {
		this.referees = referees; this.edition = edition; this.subcup = subcup;
		this.span = span;
	}
	
	
	public PrintReport getPrintReport() {
		PrintReport report = new PrintReport("templates/referee_matches.xslt",
				"templates/referee_receipt.xslt",
				"templates/referee_receipt_list.xslt",
				"templates/matches.xslt", 
				"templates/matches_referees.xslt");
		for (Referee referee:referees) {
			RefereePrintWrapper rpw = new RefereePrintWrapper(referee);
			if (day != null)
				rpw.setEditionDay(day);
			report.addPrintData(rpw.getPrintData());
		}
		
		MatchesPrintWrapper mpw = new MatchesPrintWrapper(getLabel(), getMatches(), edition.getCup());
		report.addPrintData(mpw.getPrintData(null));
		return report;
	}
	
	public List<Match> getAllMatches() {
		// The LinkedHashSet keeps a match shared by two referees only once, in the order it was
		// first seen.
		Set<Match> allMatches = new LinkedHashSet<Match>();
		for (Referee referee:referees) {
			allMatches.addAll(referee.getMatches());
		}
		return new ArrayList<Match>(allMatches);
	}
	
	public String getBaseLabel() {
		return T.T("X (Y st domare)", span, referees.size());
	}
	
	public Weight getWeight(Match match) {
		// Uses the wrapper without an edition, so the key is Weight(start millis, location lft)
		// whether or not the edition has days.
		MatchTimeWrapper mtw = new MatchTimeWrapper(match);
		return new Weight(mtw.getDate().getTime().getTime(), mtw.getLocation().getLft());
	}
}
