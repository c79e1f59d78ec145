package algorithm.conference;

import static org.junit.Assert.assertEquals;

import algorithm.SampleCup;

import common.ProgressAdapter;

import java.util.HashSet;
import java.util.Set;

import modules.cup.iface.BaseTeam;
import modules.cup.iface.Conference;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.schedule.impl.ConferenceAreaWrapper;
import modules.schedule.impl.TeamAreaWrapper;

import org.junit.Test;

public class LodgingConferenceLotterTest {

	/**
	 * A cup that schedules by lodging: the conferences play at the arena area, and the teams sleep
	 * in two parts of town, four in each, and the draw by rank has put each part's teams together.
	 * Drawing again, as the conference stage's lot does once teams are placed, spreads the teams
	 * of each lodging area over the conferences.
	 */
	@Test
	public void theDrawByLodgingPutsTwoTeamsOfEachLodgingAreaInEachConference() throws Exception {
		SampleCup cup = SampleCup.get(Edition.GameTemplates.conferencePlayoff, 1, 8, 2);
		new StandardConferenceLotter(true).execute(cup.category, new ProgressAdapter());
		for (Division d : cup.category.getDivisions()) {
			new ConferenceAreaWrapper((Conference) d).setArea(cup.area);
			assertEquals(4, Math.abs(fromFirstLodgingArea(cup, (Conference) d) - 2) * 2);
		}

		new LodgingConferenceLotter().execute(cup.category, new ProgressAdapter());

		Set<BaseTeam> placed = new HashSet<BaseTeam>();
		assertEquals(2, cup.category.getDivisions().size());
		for (Division d : cup.category.getDivisions()) {
			assertEquals(2, fromFirstLodgingArea(cup, (Conference) d));
			placed.addAll(((Conference) d).getTeams());
		}
		assertEquals(new HashSet<BaseTeam>(cup.teams), placed);
	}

	private static int fromFirstLodgingArea(SampleCup cup, Conference conference) {
		int count = 0;
		for (BaseTeam team : conference.getTeams())
			if (new TeamAreaWrapper(team).getArea().equals(cup.lodgings.get(0).getParent()))
				count++;
		return count;
	}
}
