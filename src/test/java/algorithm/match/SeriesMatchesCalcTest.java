package algorithm.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import modules.cup.iface.RuleTemplate;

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
}
