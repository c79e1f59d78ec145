package algorithm.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import algorithm.SampleCup;
import algorithm.conflict.ConflictFactory;

import common.ProgressAdapter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.common.iface.Nation;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Conference;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.Team;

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

	/**
	 * A club registered without a nation is drawn like any other: the nation-area rule of the draw
	 * finds no clash for it.
	 */
	@Test
	public void aClubWithoutANationClashesWithNoClubByNationArea() {
		Team swedish = team(stub(Nation.class, "getArea", "Sverige"));
		assertFalse(new ConflictFactory.NationAreaConflict("Sverige").hasConflict(team(null), swedish));
	}

	private static Team team(Nation nation) {
		return stub(Team.class, "getRegClub", stub(RegistrationClub.class, "getNation", nation));
	}

	/**
	 * An interface whose methods give the listed answers, by name, and otherwise false, 0 or null.
	 */
	private static <T> T stub(Class<T> type, Object... answers) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < answers.length; i += 2)
			map.put((String) answers[i], answers[i + 1]);
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> map.containsKey(method.getName()) ? map.get(method.getName())
						: method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null));
	}
}
