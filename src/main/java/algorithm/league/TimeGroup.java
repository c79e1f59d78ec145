/*
 * Exposes the teams that belong to a group as a list.
 */
package algorithm.league;

import java.util.List;

import modules.cup.iface.BaseTeam;

public interface TimeGroup {

	public List<BaseTeam> getChildren();
}
