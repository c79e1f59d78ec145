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
	 * As the lot wizard draws a category: ten teams make conferences of the rule template's sizes
	 * (4 or 3), and the ranked teams are spread over them.
	 */
	@Test
	public void theLotWizardsDrawPlacesEveryTeamOnceAndSpreadsTheBestTeams() throws Exception {
		SampleCup cup = SampleCup.get(Edition.GameTemplates.conferencePlayoff, 2, 10, 0);
		new StandardConferenceLotter(true).execute(cup.category, new ProgressAdapter());

		List<Division> conferences = cup.category.getDivisions();
		assertEquals(3, conferences.size());
		List<BaseTeam> placed = new ArrayList<BaseTeam>();
		Set<Division> ofTheBest = new HashSet<Division>();
		for (Division d : conferences) {
			List<BaseTeam> teams = ((Conference) d).getTeams();
			assertTrue(teams.size() == 3 || teams.size() == 4);
			placed.addAll(teams);
			for (BaseTeam t : teams)
				if (cup.teams.indexOf(t) < 3)
					ofTheBest.add(d);
		}
		assertEquals(10, placed.size());
		assertTrue(placed.containsAll(cup.teams));
		assertEquals(3, ofTheBest.size());
	}
}
