/*
 * Prints the six-team, single-repeat Round schedule built by SeriesMatchesCalc, then prints the
 * same template again after reduceRounds(2).
 */
package algorithm.match;

import modules.cup.iface.RuleTemplate;

public class SeriesMatchTest {
	/**
	 * Test stub
	 */
	public static void main(String[] args) {
		SeriesMatchesCalc s = new SeriesMatchesCalc(6, 1);
		// Round reads the current cup's name from the global Context before it tests the team
		// count, so a cup must be available even for six teams.
		s.calculate(RuleTemplate.RoundTemplates.Round);
		for (MatchTemplate.Entry e : s.getMatches().getMatches())
			System.out.println(e.getRoundRank() + "/" + e.getRound() + " :: " + e.getFirst() + " " + e.getSecond());
		System.out.println();
		s.reduceRounds(2);
		for (MatchTemplate.Entry e : s.getMatches().getMatches())
			System.out.println(e.getRoundRank() + "/" + e.getRound() + " :: " + e.getFirst() + " " + e.getSecond());
	}

}
