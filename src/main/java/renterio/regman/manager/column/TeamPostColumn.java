/*
 * Base for columns whose value is built from a club post's individual teams rather than from the
 * post itself. Both entry points unwrap the post, keep the active filters that are
 * PostWrapperFilter instances, and walk the teams excluding those marked "removed". The display
 * path sorts teams into accepted and rejected collections and passes both to the subclass's
 * two-collection getObject. The aggregate path folds the subclass's per-team aggregate over the
 * teams it selects.
 */
package renterio.regman.manager.column;

import common.Util;

import java.util.List;

import modules.regman.collection.PostCollection;
import modules.regman.iface.Post;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import renterio.filter.MultiFilter;
import renterio.regman.manager.filters.PostWrapperFilter;
import renterio.regman.manager.filters.PostWrapperTeamFilter;

public abstract class TeamPostColumn<T> extends Column<T> {

	/**
	 * Subclass contract: teams holds the teams accepted by the filters and filteredTeams holds
	 * those rejected, both without removed teams.
	 */
	public abstract Object getObject(PostCollection<TeamSubPostWrapper> teams,
			PostCollection<TeamSubPostWrapper> filteredTeams);
	public abstract T aggregate(TeamSubPostWrapper tspw, T aggregate);

	// Team columns are always resolved through the filter-aware variant below
	@Override
	public final Object getObject(Object object) {
		return null;
	}

	@Override
	public Object getObject(Object object, boolean invertFilters, List<MultiFilter<?>> filters) {
		RegClubPostWrapper rcpw = (RegClubPostWrapper)((Post) object).wrap();
		// filterFilters converts any filter that is not a PostWrapperFilter to null.
		List<PostWrapperFilter<RegClubPostWrapper>> validFilters = filterFilters(filters);
		PostCollection<TeamSubPostWrapper> teams = new PostCollection<TeamSubPostWrapper>();
		PostCollection<TeamSubPostWrapper> filteredTeams = new PostCollection<TeamSubPostWrapper>();
		// The display path ignores invertFilters: teams are always split by plain acceptance.
		for (TeamSubPostWrapper tspw : rcpw.getTeams().without("removed")) {
			if (PostWrapperTeamFilter.acceptTeam(tspw, validFilters)) {
				teams.add(tspw);
			} else {
				filteredTeams.add(tspw);
			}
		}
		return getObject(teams, filteredTeams);
	}

	private List<PostWrapperFilter<RegClubPostWrapper>> filterFilters(List<MultiFilter<?>> filters) {
		return Util.convertList(filters, new Util.Converter<MultiFilter<?>, PostWrapperFilter<RegClubPostWrapper>>() {
			@SuppressWarnings("unchecked")
			@Override
			public PostWrapperFilter<RegClubPostWrapper> convert(MultiFilter<?> filter) {
				if (filter instanceof PostWrapperFilter<?>) {
					return (PostWrapperFilter<RegClubPostWrapper>)filter;
				}
				return null;
			}
		});
	}

	@Override
	public final T aggregate(Object object, T aggregate, boolean invertFilters, List<MultiFilter<?>> filters) {
		RegClubPostWrapper rcpw = (RegClubPostWrapper)((Post) object).wrap();
		List<PostWrapperFilter<RegClubPostWrapper>> validFilters = filterFilters(filters);
		for (TeamSubPostWrapper tspw : rcpw.getTeams().without("removed")) {
			// The XOR selects accepted teams normally and rejected teams when inverted. For
			// example, with 4 teams and 1 rejected, a counting subclass adds 3 normally and 1 when
			// inverted.
			if (invertFilters ^ PostWrapperTeamFilter.acceptTeam(tspw, validFilters)) {
				aggregate = aggregate(tspw, aggregate);
			}
		}
		return aggregate;
	}

}
