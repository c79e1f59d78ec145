/*
 * Accepts registration posts whose single league team has an empty player list.
 */
package renterio.regman.manager.filters.league;

import common.T;

import modules.regman.wrap.club.LeaguePostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;

import renterio.regman.manager.filters.PostWrapperFilter;

/**
 * Filters for posts that has no players
 */
public class NoPlayersFilter extends PostWrapperFilter<RegClubPostWrapper> {

	public NoPlayersFilter() {
	}

	@Override
	public boolean accept(RegClubPostWrapper rcpw) {
		LeaguePostWrapper lpw = new LeaguePostWrapper(rcpw.getPost());
		// A post with no single team is rejected, so a missing team is never counted as a team
		// without players.
		return lpw.getOnlyTeam() != null && lpw.getOnlyTeam().getPlayers().isEmpty();
	}

	@Override
	public String toString() {
		return T.T("Lag utan spelare");
	}

}
