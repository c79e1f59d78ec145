/*
 * Shows the matches assigned to one referee and prints them together with the referee's own sheet.
 * The day filter is the inherited one, applied to the referee's match list.
 */
package renterio.schedulenew.search;

import java.util.List;

import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;
import modules.cup.wrap.MatchesPrintWrapper;
import modules.print.PrintReport;
import modules.referee.iface.Referee;
import modules.referee.impl.RefereePrintWrapper;

public class RefereeSearchResult extends MatchTableContent {
	private Referee referee;
	
	public RefereeSearchResult(Referee referee) {
		this.referee = referee;
	}
	
	
	public PrintReport getPrintReport() {
		RefereePrintWrapper rpw = new RefereePrintWrapper(referee);
		// The referee sheet is narrowed to the selected day only when one is set, matching the day
		// used for the match list.
		if (day != null)
			rpw.setEditionDay(day);
		MatchesPrintWrapper mpw = new MatchesPrintWrapper(getLabel(), getMatches(), referee.getEdition().getCup());
		PrintReport report = new PrintReport("templates/referee_matches.xslt", 
				"templates/matches.xslt",
				"templates/referee_receipt.xslt",
				"templates/referee_receipt_list.xslt");
		report.addPrintData(rpw.getPrintData());
		report.addPrintData(mpw.getPrintData(null));
		return report;
	}
	
	public List<Match> getAllMatches() {
		return referee.getMatches();
	}
	
	public String getBaseLabel() {
		return referee.getName().get("name")+" (domare)";
	}
	
	public String getLabel(EditionDay d) {
		return referee.getName().get("name") + ", " + getDayLabel();
	}
}
