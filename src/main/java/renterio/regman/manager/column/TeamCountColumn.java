/*
 * Counts a club's teams that are not removed. TeamPostColumn splits them into teams that pass the
 * active filters and teams that are filtered out, and this column reports both counts.
 */
package renterio.regman.manager.column;

import common.T;

import modules.regman.collection.PostCollection;
import modules.regman.wrap.team.TeamSubPostWrapper;

public class TeamCountColumn extends TeamPostColumn<Column.SimpleIntegerColumnAggregate> {

	@Override
	public String getTitle() {
		return T.T("Antal lag");
	}

	@Override
	public String getFormat() {
		return "";
	}

	@Override
	public Object getObject(PostCollection<TeamSubPostWrapper> teams, PostCollection<TeamSubPostWrapper> filteredTeams) {
		if (filteredTeams.isEmpty()) {
			return "" + teams.size();							
		}
		// With 3 passing teams and 2 filtered ones, "X (av Y)" gets 3 and 5. With none filtered,
		// only "3" is shown.
		return T.T("X (av Y)", teams.size(), teams.size() + filteredTeams.size());
	}

	@Override
	public SimpleIntegerColumnAggregate aggregate(TeamSubPostWrapper tspw, SimpleIntegerColumnAggregate aggregate) {
		// Each team that reaches this method adds 1 to the running integer aggregate.
		return SimpleIntegerColumnAggregate.aggregate(aggregate, 1, "", T.T(" lag"));
	}

}
