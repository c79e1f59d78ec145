/*
 * Orders a category's teams for seeding in two passes. First, every team is sorted by the index of
 * the first seed group that claims it, in rule-template order. Then each contiguous run is passed
 * to its group's seed() to be sorted in place. create() always returns the mixed strategy, which
 * builds its groups once from the category's rule template at construction.
 */
package algorithm.seed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import modules.cup.iface.BaseTeam;
import modules.cup.iface.LocalCategory;

public abstract class TeamSeedStrategy {
	protected LocalCategory category;

	public TeamSeedStrategy(LocalCategory c) {
		this.category = c;
	}

	public abstract void execute(List<BaseTeam> group);

	public static TeamSeedStrategy create(final LocalCategory category) {
		return new MixedTeamSeedStrategy(category);
	}


	public static class MixedTeamSeedStrategy extends TeamSeedStrategy {

		ArrayList<SeedGroup> seedGroups	= new ArrayList<SeedGroup>();

		public MixedTeamSeedStrategy(LocalCategory c) {
			super(c);
			for (SeedGroup g : SeedGroupFactory.createSeedGroups(category.getRuleTemplate().getSeedGroups())) {
				seedGroups.add(g);
			}
		}

		public void execute(final List<BaseTeam> teams) {

			Collections.sort(teams, new Comparator<BaseTeam>() {
				public int compare(BaseTeam adam, BaseTeam eve) {
					// A team no group claims keeps index size() and so sorts after all grouped
					// teams; the equality checks keep the first matching group when several claim
					// a team.
					int adamIndex = seedGroups.size();
					int eveIndex = seedGroups.size();
					for (SeedGroup sG : seedGroups) {
						if (sG.has(adam) && adamIndex == seedGroups.size()) {
							adamIndex = seedGroups.indexOf(sG);
						}
						if (sG.has(eve) && eveIndex == seedGroups.size()) {
							eveIndex = seedGroups.indexOf(sG);
						}
					}
					return adamIndex - eveIndex;
				}
			});
			Iterator<SeedGroup> sG = seedGroups.iterator();
			if (sG.hasNext()) {
				int lastIndex = 0;
				SeedGroup currentSeedGroup = sG.next();

				int index = 0;
				// When a team leaves the current group, the run lastIndex..index is seeded, the
				// next group is taken and index is stepped back so that team is tested again; e.g.
				// groups [pseudo, real] and teams P,P,R,R seed 0–2, then 2–4 after the loop.
				for (index = 0; index < teams.size(); index++) {
					if (!currentSeedGroup.has(teams.get(index))) {
						currentSeedGroup.seed(teams.subList(lastIndex, index));
						lastIndex = index;
						if (!sG.hasNext()) {
							break;
						}
						currentSeedGroup = sG.next();
						index--;
					}
				}
				// Seeds the last open run; after the break, index equals lastIndex, so teams
				// claimed by no group stay unseeded.
				if (index != lastIndex) {
					currentSeedGroup.seed(teams.subList(lastIndex, index));
				}
			}
		}
	}
}
