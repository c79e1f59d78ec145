package renterio.schedulenew.search;

import java.util.List;

import modules.cup.iface.Match;

/**
 * A fixed list of matches under a given label, as a search or a menu has found them.
 */
public class MatchListResult extends MatchTableContent {
	private String label;
	private List<Match> matches;

	public MatchListResult(String label, List<Match> matches) {
		this.label = label;
		this.matches = matches;
	}

	@Override
	public List<Match> getAllMatches() {
		return matches;
	}

	@Override
	public String getBaseLabel() {
		return label;
	}
}
