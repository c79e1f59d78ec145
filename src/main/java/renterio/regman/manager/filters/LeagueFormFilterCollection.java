/*
 * Builds the league form's filter set from the registration categories of the handler's edition
 * and sub-cup. It adds one category filter per category, then paid, unpaid, no-players, lotted and
 * not-lotted filters and a combined unpaid-but-lotted filter. Every filter is ungrouped and named
 * by its toString. convertElement gives each element a new FilteredStandardPostWrapper, so the
 * team filters have a team list they can prune.
 */
package renterio.regman.manager.filters;

import common.T;

import java.util.List;

import modules.cup.iface.Category;
import modules.cup.iface.LocalCategory;
import modules.cup.impl.TournamentImpl;
import modules.regman.iface.Post;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import renterio.SelectionHandler;
import renterio.filter.MultiFilter;
import renterio.regman.manager.filters.StandardFormFilterCollection.FilteredStandardPostWrapper;
import renterio.regman.manager.filters.general.LottedFilter;
import renterio.regman.manager.filters.general.PaymentFilter;
import renterio.regman.manager.filters.league.LeaguePostCategoryFilter;
import renterio.regman.manager.filters.league.NoPlayersFilter;

public class LeagueFormFilterCollection extends FilterCollection<RegClubPostWrapper, MultiFilter<? extends RegClubPostWrapper>> {

	private static final long serialVersionUID = 2717367639922215472L;
	
	public LeagueFormFilterCollection(SelectionHandler sh) {
		List<LocalCategory> categories = TournamentImpl.get(sh.getEdition(), sh.getSubCup()).getRegistrationCategories();
		for (Category c : categories)
			add(new LeaguePostCategoryFilter(c));
		add(new PaymentFilter(true));
		add(new PaymentFilter(false));
		add(new NoPlayersFilter());
		add(new LottedFilter(true));
		add(new LottedFilter(false));
		// Payment is judged at club level through the team's parent, while lotting is judged per
		// team; teams failing either are pruned from the wrapper.
		add(new PostWrapperTeamFilter() {
			private PaymentFilter pf = new PaymentFilter(false);
			private LottedFilter lf = new LottedFilter(true);
			@Override
			public boolean acceptTeam(TeamSubPostWrapper tspw) {
				return pf.accept(tspw.getParent()) && lf.acceptTeam(tspw);
			}
			
			@Override
			public String toString() {
				return T.T("Obetalda men inlottade");
			}
		});
	}
	
	@Override
	public FilteredStandardPostWrapper convertElement(Object element) {
		if (element instanceof RegClubPostWrapper)
			return new FilteredStandardPostWrapper(((RegClubPostWrapper)element).getPost());
		else
			return new FilteredStandardPostWrapper((Post) element);
	}
}
