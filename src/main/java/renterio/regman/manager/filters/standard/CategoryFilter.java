/*
 * Keeps teams whose category id equals that of the one category given to the constructor, and
 * labels itself with that category's name.
 */
package renterio.regman.manager.filters.standard;

import common.T;

import modules.cup.iface.Category;
import modules.regman.wrap.team.TeamSubPostWrapper;

import renterio.regman.manager.filters.PostWrapperTeamFilter;

public class CategoryFilter extends PostWrapperTeamFilter {
	private Category category;

	public CategoryFilter(Category category) {
		this.category = category;
	}

	@Override
	public boolean acceptTeam(TeamSubPostWrapper tspw) {
		return tspw.getCategoryId() == category.getId();
	}

	@Override
	public String toString() {
		return T.T("Anmälda till X", category.getName().get("name"));
	}
}
