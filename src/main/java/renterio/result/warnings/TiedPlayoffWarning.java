/*
 * Wraps one cached playoff match as a tied-playoff warning, resolving category, division and match
 * from it on each call.
 */
package renterio.result.warnings;

import modules.cup.iface.Category;
import modules.cup.iface.Division;
import modules.cup.iface.Match;
import modules.cup.impl.CategoryImpl;
import modules.cup.wrap.CachedMatch;

public class TiedPlayoffWarning extends ResultWarning {
	
	private CachedMatch match;

	public TiedPlayoffWarning(CachedMatch match) {
		this.match = match;
	}

	@Override public String getDescription() {
		return common.T.T("Oavgjord slutspelsmatch!");
	}

	@Override public Category getCategory() {
		// The category is looked up by its id through CategoryImpl.SQL on every call, not held in
		// a field.
		return CategoryImpl.SQL.getEntity(match.getCategoryId());
	}

	/**
	 * The division is reached through the match's round.
	 */
	@Override public Division getDivision() {
		return match.getMatch().getRound().getDivision();
	}

	@Override public Match getMatch() {
		return match.getMatch();
	}
}
