package algorithm.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import algorithm.SampleCup;

import common.ProgressAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.cup.iface.BaseTeam;
import modules.cup.iface.Conference;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;

import org.junit.Test;

public class StandardConferenceLotterTest {

	/**
	 * As the lot wizard draws a category: the conferences are made from the rule template's sizes
	 * (4 or 3), and the ranked teams are spread over them.
	 */
	@Test
	public void theLotWizardsDrawPlacesEveryTeamOnceInConferencesOfTheRuleTemplatesSize() throws Exception {
		SampleCup cup = SampleCup.build("Lottning Cup", Edition.GameTemplates.conference, 1, 10);
		new StandardConferenceLotter(true).execute(cup.category, new ProgressAdapter());

		List<Division> conferences = cup.category.getDivisions();
		assertEquals(3, conferences.size());
		List<BaseTeam> placed = new ArrayList<BaseTeam>();
		Set<Integer> topSeeds = new HashSet<Integer>();
		for (Division d : conferences) {
			List<BaseTeam> teams = ((Conference) d).getTeams();
			assertTrue(teams.size() == 3 || teams.size() == 4);
			placed.addAll(teams);
			for (BaseTeam t : teams)
				if (cup.teams.indexOf(t) < 3)
					topSeeds.add(d.getId());
		}
		assertEquals(10, placed.size());
		assertTrue(placed.containsAll(cup.teams));
		// the three best ranked teams are in three different conferences
		assertEquals(3, topSeeds.size());
	}
}
