package algorithm.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import common.ProgressAdapter;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import modules.common.iface.Setting;
import modules.cup.iface.Conference;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.RuleTemplate;
import modules.cup.iface.TeamSlot;

import org.junit.Test;

public class SeriesMatchesCalcTest {

	@Test
	public void aRoundRobinSpreadOverFiveRoundsLetsEveryTeamPlayOncePerRound() {
		SeriesMatchesCalc calc = new SeriesMatchesCalc(6, 1);
		calc.calculate(RuleTemplate.RoundTemplates.Division);
		calc.reduceRounds(5);

		Set<String> pairs = new HashSet<String>();
		Set<String> teamRounds = new HashSet<String>();
		for (MatchTemplate.Entry e : calc.getMatches().getMatches()) {
			assertTrue(e.getRound() >= 0 && e.getRound() < 5);
			assertTrue(pairs.add(Math.min(e.getFirst(), e.getSecond()) + "-" + Math.max(e.getFirst(), e.getSecond())));
			assertTrue("team twice in a round", teamRounds.add(e.getFirst() + "@" + e.getRound()));
			assertTrue("team twice in a round", teamRounds.add(e.getSecond() + "@" + e.getRound()));
		}
		assertEquals(15, pairs.size());
	}

	/**
	 * A conference of a single place with a match limit, as the conference's match update computes
	 * it: there is no one to play, so it gets no matches.
	 */
	@Test(timeout = 20000)
	public void aConferenceOfOnePlaceWithAMatchLimitGetsNoMatches() {
		Conference conference = stub(Conference.class, "size", 1, "getSlots", Collections.singletonList(stub(TeamSlot.class)),
				"getSetting", stub(Setting.class), "getLocalCategory", stub(LocalCategory.class));
		ConstraintConferenceMatchesCalc calc = new ConstraintConferenceMatchesCalc(3);
		calc.calculate(conference, new ProgressAdapter());
		assertEquals(0, calc.getTemplate().getMatches().size());
	}

	/**
	 * Ten places whose matches so far form two groups of five, each in a ring, filled up to four
	 * matches a team as the conference's "new matches" does: the two groups' matches, all in round
	 * 0, are ranked 0 to 19 in one order.
	 */
	@Test(timeout = 60000)
	public void existingMatchesFilledUpInTwoGroupsAreRankedInOneRound() {
		TeamSlot[] slots = new TeamSlot[10];
		for (int i = 0; i < slots.length; i++)
			slots[i] = stub(TeamSlot.class);
		Conference conference = stub(Conference.class, "size", 10, "getSlots", Arrays.asList(slots), "getMatches", Collections.emptyList(),
				"getSetting", stub(Setting.class, "getInt", 4), "getLocalCategory", stub(LocalCategory.class));
		ExistingMatchesCalc calc = new ExistingMatchesCalc(conference);
		for (int i = 0; i < 10; i++)
			calc.getTemplate().add(i, i / 5 * 5 + (i + 1) % 5, 0, i);
		calc.calculate(conference, new ProgressAdapter());

		assertEquals(1, calc.getTemplate().getRounds());
		Set<Integer> ranks = new HashSet<Integer>();
		for (MatchTemplate.Entry e : calc.getTemplate().getMatches())
			assertTrue("rank " + e.getRoundRank() + " twice", ranks.add(e.getRoundRank()));
		assertEquals(20, ranks.size());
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
