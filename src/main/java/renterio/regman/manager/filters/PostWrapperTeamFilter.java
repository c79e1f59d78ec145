/*
 * Base for filters judged per team. accept removes the teams that fail acceptTeam from the
 * wrapper's filteredTeams list in place and keeps the post while any team remains. Several team
 * filters applied to one wrapper therefore narrow the same list in turn. The static acceptTeam
 * checks one team against a list, judging team filters on the team and other filters on its
 * parent.
 */
package renterio.regman.manager.filters;

import java.util.ArrayList;
import java.util.List;

import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import renterio.regman.manager.filters.StandardFormFilterCollection.FilteredStandardPostWrapper;

public abstract class PostWrapperTeamFilter extends PostWrapperFilter<FilteredStandardPostWrapper> {
	public abstract boolean acceptTeam(TeamSubPostWrapper tspw);

	@Override
	public boolean accept(FilteredStandardPostWrapper pw) {
		// Iterates over a copy so that removing from filteredTeams during the loop does not throw
		// ConcurrentModificationException.
		for (TeamSubPostWrapper tspw : new ArrayList<TeamSubPostWrapper>(pw.filteredTeams)) {
			if (!acceptTeam(tspw)) {
				pw.filteredTeams.remove(tspw);
			}
		}
		return !pw.filteredTeams.isEmpty();
	}

	/**
	 * Returns false at the first rejecting filter and true when the list is empty or every filter
	 * accepts.
	 */
	public static <T extends RegClubPostWrapper> boolean acceptTeam(TeamSubPostWrapper tspw, List<PostWrapperFilter<T>> filters) {
		for (PostWrapperFilter<T> f : filters) {
			if (f instanceof PostWrapperTeamFilter) {
				PostWrapperTeamFilter tf = (PostWrapperTeamFilter) f;
				if (!tf.acceptTeam(tspw))
					return false;
			}
			else {
				if (!f.accept((T) tspw.getParent()))
					return false;
			}
		}
		return true;
	}

}
