/*
 * Draws a ten-team sample cup into three conferences and runs the standard playoff lot on stage 2.
 * It then walks the first round of the bracket, slots 8..15 of the ladder. A null side marks a
 * bye, which must go to a conference winner; full pairs must come from different conferences, and
 * all six qualifiers must appear exactly once.
 */
package algorithm.playoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import algorithm.SampleCup;
import algorithm.conference.StandardConferenceLotter;

import common.ProgressAdapter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.cup.iface.BaseTeam;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Playoff;
import modules.cup.iface.PseudoTeam;

import org.junit.Test;

public class StandardPlayoffLotterTest {

	/**
	 * As the lot wizard draws the playoff after the conferences: the two best of three conferences
	 * make a bracket of eight with two byes.
	 */
	@Test
	public void theBracketTakesEveryQualifierOnceGivesTheByesToWinnersAndSeparatesConferences() throws Exception {
		SampleCup cup = SampleCup.get(Edition.GameTemplates.conferencePlayoff, 2, 10, 0);
		new StandardConferenceLotter(true).execute(cup.category, new ProgressAdapter());
		LocalCategory playoffStage = cup.stage(2);
		new StandardPlayoffLotter().execute(playoffStage, new ProgressAdapter());

		Playoff playoff = (Playoff) playoffStage.getDivisions().get(0);
		List<BaseTeam> ladder = playoff.getTeamsInLadder();
		// Sixteen entries; slots 8..15 are the four first-round pairings of an eight-team bracket.
		assertEquals(16, ladder.size());
		Set<String> placed = new HashSet<String>();
		int byes = 0;
		for (int i = 8; i < 16; i += 2) {
			PseudoTeam home = (PseudoTeam) ladder.get(i), away = (PseudoTeam) ladder.get(i + 1);
			// One side null means a bye, and the team given it must have finished first.
			if (home == null || away == null) {
				PseudoTeam team = home != null ? home : away;
				assertEquals(1, team.getPseudoPlace());
				placed.add(team.getPseudoDivisionId() + "/" + team.getPseudoPlace());
				byes++;
			} else {
				// A played pairing never meets two teams of the same conference.
				assertNotEquals(home.getPseudoDivisionId(), away.getPseudoDivisionId());
				placed.add(home.getPseudoDivisionId() + "/" + home.getPseudoPlace());
				placed.add(away.getPseudoDivisionId() + "/" + away.getPseudoPlace());
			}
		}
		// Six qualifiers in eight places leave exactly two byes.
		assertEquals(2, byes);
		Set<String> qualifiers = new HashSet<String>();
		for (Division conference : cup.category.getDivisions())
			for (int place = 1; place <= 2; place++)
				qualifiers.add(conference.getId() + "/" + place);
		// Each of the three conferences' top two is placed exactly once.
		assertEquals(qualifiers, placed);
		// two quarter-finals, two semi-finals and the final
		assertEquals(5, playoff.getCompleteLadder().size());
	}
}
