/*
 * Tests whether a team belongs to a group and orders a group in place.
 */
package algorithm.seed;

import java.util.List;

import modules.cup.iface.BaseTeam;

public interface SeedGroup {
	boolean has(BaseTeam team);

	void seed(List<BaseTeam> group);
}
