/*
 * Accepts registration posts whose single league team is registered in the category given at
 * construction, and labels itself with that category's name.
 */
package renterio.regman.manager.filters.league;

import common.T;

import modules.cup.iface.Category;
import modules.regman.wrap.club.LeaguePostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;

import renterio.regman.manager.filters.PostWrapperFilter;

/**
 * Filters for posts that have registered for specific category
 */
public class LeaguePostCategoryFilter extends PostWrapperFilter<RegClubPostWrapper> {

	private Category category;

	public LeaguePostCategoryFilter(Category category) {
		this.category = category;
	}

	@Override
	public boolean accept(RegClubPostWrapper rcpw) {
		// The post is rewrapped as a league post so its team can be read; a wrapper without a post
		// or without a single team is rejected, not matched.
		LeaguePostWrapper lpw = new LeaguePostWrapper(rcpw.getPost());
		if (lpw.hasPost() && lpw.getOnlyTeam() != null) {
			return lpw.getOnlyTeam().getCategory().equals(category);
		}
		return false;
	}

	@Override
	public String toString() {
		return T.T("Anmälda till X", category.getName().get("name"));
	}

}
