/*
 * Draws an eight-team sample cup into conferences, then runs the lodging playoff lot on stage 2
 * and reads the bracket's ladder. Slots 4..7 of the ladder hold the two first-round pairings. The
 * test checks that each pairs teams from different conferences and of different places, and that
 * the four qualifiers are each placed once.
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

public class LodgingPlayoffLotterTest {

	/**
	 * In a cup that schedules by lodging, the playoff stage's lot draws the two best of two
	 * conferences: the winners meet the other conference's runner-up.
	 */
	@Test
	public void theBracketTakesEveryQualifierOnceAndPairsWinnersWithTheOtherConferencesRunnerUp() throws Exception {
		SampleCup cup = SampleCup.get(Edition.GameTemplates.conferencePlayoff, 1, 8, 2);
		new StandardConferenceLotter(true).execute(cup.category, new ProgressAdapter());
		LocalCategory playoffStage = cup.stage(2);
		new LodgingPlayoffLotter().execute(playoffStage, new ProgressAdapter());

		Playoff playoff = (Playoff) playoffStage.getDivisions().get(0);
		List<BaseTeam> ladder = playoff.getTeamsInLadder();
		// An eight-entry ladder whose last four slots hold the first round of a four-team bracket.
		assertEquals(8, ladder.size());
		Set<String> placed = new HashSet<String>();
		// Pairs are at slots (4, 5) and (6, 7); a different conference and a different place means
		// a winner meets the other conference's runner-up.
		for (int i = 4; i < 8; i += 2) {
			PseudoTeam home = (PseudoTeam) ladder.get(i), away = (PseudoTeam) ladder.get(i + 1);
			assertNotEquals(home.getPseudoDivisionId(), away.getPseudoDivisionId());
			assertNotEquals(home.getPseudoPlace(), away.getPseudoPlace());
			placed.add(home.getPseudoDivisionId() + "/" + home.getPseudoPlace());
			placed.add(away.getPseudoDivisionId() + "/" + away.getPseudoPlace());
		}
		Set<String> qualifiers = new HashSet<String>();
		for (Division conference : cup.category.getDivisions())
			for (int place = 1; place <= 2; place++)
				qualifiers.add(conference.getId() + "/" + place);
		// The placed set equals the four conference/place keys, so every qualifier appears exactly
		// once.
		assertEquals(qualifiers, placed);
		// two semi-finals and the final
		assertEquals(3, playoff.getCompleteLadder().size());
	}
}
