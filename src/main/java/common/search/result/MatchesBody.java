/*
 * Matches-layout content that stores a list of cached matches under "matches" and keeps a column
 * selection beside it, outside the content map.
 */
package common.search.result;

import java.util.ArrayList;
import java.util.List;

import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchCache.MatchColumns;

public class MatchesBody extends SearchBoxContent
{

	private List<CachedMatch> matches;
	private MatchColumns[] cols;

	public MatchesBody()
	{
		super(SearchBoxLayouts.matches);
		matches = new ArrayList<CachedMatch>();
		// Default columns, seven in this order, used until setColumns replaces them.
		cols = new MatchColumns[] { MatchColumns.matchNr, MatchColumns.time, MatchColumns.arena, MatchColumns.division, MatchColumns.hometeam, MatchColumns.result, MatchColumns.awayteam,};
		content.put("matches", matches);
	}

	public void addMatch(CachedMatch match)
	{
		matches.add(match);
	}

	public void setMatches(List<CachedMatch> m)
	{
		// Clears and refills the same list rather than replacing it, so the reference stored under
		// "matches" stays current.
		matches.clear();
		matches.addAll(m);
	}

	public void setColumns(MatchColumns... cols)
	{
		this.cols = cols;
	}

	public MatchColumns[] getColumns()
	{
		return cols;
	}

}
