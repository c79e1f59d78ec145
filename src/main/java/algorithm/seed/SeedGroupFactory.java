/*
 * Turns a rule template's list of seed-group enum values into SeedGroup instances by reflection,
 * resolving each value to the nested class of the same name in this factory. The nested groups
 * sort teams into pseudo teams, real teams and elite pseudo teams. Each group sorts only the
 * sublist it is given: pseudo and elite teams with PseudoTeamComparator, real teams by their
 * category's sort order. A caller first asks has() to bucket the teams and then calls seed() on
 * each bucket's sublist.
 */
package algorithm.seed;

import common.compare.InvalidComparatorException;
import common.compare.PseudoTeamComparator;
import common.compare.SuffixableComparator;
import common.compare.TeamRankComparator;
import common.log.Logga;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import modules.cup.iface.BaseTeam;
import modules.cup.iface.Division;
import modules.cup.iface.LinkTeam;
import modules.cup.iface.PseudoTeam;
import modules.cup.iface.RuleTemplate;

public class SeedGroupFactory {

	/**
	 * @param compList
	 * @return list containing all seed groups that could be created.
	 */
	public static List<SeedGroup> createSeedGroups(final List<RuleTemplate.SeedGroups> compList) {
		List<SeedGroup> groups = new ArrayList<SeedGroup>();

		// A value whose class cannot be created is skipped after its stack trace is printed, so
		// the result can be shorter than compList and keeps the input order of the rest.
		Iterator<RuleTemplate.SeedGroups> it = compList.iterator();
		while (it.hasNext()) {
			try {
				RuleTemplate.SeedGroups name = it.next();
				groups.add(createSeedGroup(name));
			} catch (InvalidComparatorException e) {
				e.printStackTrace();
			}
		}

		return groups;
	}

	private static SeedGroup createSeedGroup(final RuleTemplate.SeedGroups name) throws InvalidComparatorException {
		try {
			// The class name is built from the constant's string form, so a constant
			// RealTeamSeedGroup maps to SeedGroupFactory$RealTeamSeedGroup; newInstance needs a
			// static nested class with an accessible no-argument constructor.
			return (SeedGroup) Class.forName(SeedGroupFactory.class.getCanonicalName() + "$" + name).newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			// Every reflection failure is turned into InvalidComparatorException with the
			// constant's name, which createSeedGroups catches and skips.
			throw new InvalidComparatorException(name.name());
		}
	}

	/**
	 * Pseudo teams are sorted by the pseudo team comparator.
	 */
	public static class PseudoTeamSeedGroup implements SeedGroup {
		public boolean has(final BaseTeam team) {
			return team.isPseudo();
		}

		public void seed(final List<BaseTeam> teams) {
			System.out.println("oseudoteam seed group");
			Collections.sort(teams, new PseudoTeamComparator());
		}
	}

	/**
	 * Real teams are sorted by the sort order of the category's rule template.
	 *
	 */
	public static class RealTeamSeedGroup implements SeedGroup {
		public boolean has(final BaseTeam team) {
			return !team.isPseudo();

		}

		@SuppressWarnings("unchecked")
		public void seed(List<BaseTeam> teams) {
			if (teams.size() > 0) {
				// The sort order is read from the first team's category only, so the whole list is
				// sorted by that one rule; an empty list is left as it is.
				RuleTemplate.SortOrders type = teams.get(0).getLocalCategory().getRuleTemplate().getSortOrder();
				if (type == RuleTemplate.SortOrders.Lexicographic) {
					Collections.sort(teams, new SuffixableComparator.TeamSuffixableComparator());
				} else if (type == RuleTemplate.SortOrders.Ranking) {
					Collections.sort(teams, new TeamRankComparator());
				} else if (type == RuleTemplate.SortOrders.Random) {
					// The seed is drawn and logged so a shuffle can be repeated with the same
					// Random seed; a sort order matching none of the branches leaves the list
					// unchanged.
					int seed = (int) (Math.random() * Integer.MAX_VALUE);
					Collections.shuffle(teams, new Random(seed));
					Logga.Debug("Seed", "Seed was " + seed);
				}
			}
		}
	}

	/**
	 * The elite team group is those pseudo teams whose division has the setting eliteDivision.
	 * These teams are sorted the same way as other pseudoteams.
	 */
	public static class EliteTeamSeedGroup implements SeedGroup {

		public boolean has(final BaseTeam team) {
			if (team.isPseudo()) {
				// Only PseudoTeam and LinkTeam instances can be elite; a PseudoTeam without a
				// division and any other pseudo type return false.
				if (team instanceof PseudoTeam) {
					Division d = ((PseudoTeam)team).getPseudoDivision();
					if (d == null)
						return false;
					return d.getSetting("eliteDivision").isTrue();
				} else if (team instanceof LinkTeam) {
					return ((LinkTeam)team).getLinkDivision().getSetting("eliteDivision").isTrue();
				}
			}		
			return false;
		}

		public void seed(final List<BaseTeam> teams) {
			Collections.sort(teams, new PseudoTeamComparator());
		}

	}
}
