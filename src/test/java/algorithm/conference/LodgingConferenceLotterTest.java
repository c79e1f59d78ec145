package algorithm.conference;

import static org.junit.Assert.assertEquals;

import algorithm.SampleCup;

import common.ProgressAdapter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.cup.iface.BaseTeam;
import modules.cup.iface.Conference;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.Team;
import modules.regman.wrap.util.TeamLodgingWrapper;
import modules.schedule.impl.ConferenceAreaWrapper;
import modules.schedule.impl.TeamAreaWrapper;

import org.junit.Test;

public class LodgingConferenceLotterTest {

	/**
	 * A cup that schedules by lodging: both conferences play at the arena area, and the teams of
	 * each conference sleep together in one part of town. Drawing again, as the conference stage's
	 * lot does once teams are placed, spreads the teams of each lodging area over the conferences.
	 */
	@Test
	public void theDrawByLodgingPutsTwoTeamsOfEachLodgingAreaInEachConference() throws Exception {
		SampleCup cup = SampleCup.get(Edition.GameTemplates.conferencePlayoff, 1, 8, 2);
		new StandardConferenceLotter(true).execute(cup.category, new ProgressAdapter());
		List<Division> conferences = cup.category.getDivisions();
		assertEquals(2, conferences.size());
		for (int i = 0; i < 2; i++) {
			Conference conference = (Conference) conferences.get(i);
			new ConferenceAreaWrapper(conference).setArea(cup.area);
			for (BaseTeam team : conference.getTeams())
				new TeamLodgingWrapper((Team) team).requestLodging(cup.lodgings.get(i));
		}

		new LodgingConferenceLotter().execute(cup.category, new ProgressAdapter());

		Set<BaseTeam> placed = new HashSet<BaseTeam>();
		for (Division d : cup.category.getDivisions()) {
			int fromFirst = 0;
			for (BaseTeam team : ((Conference) d).getTeams()) {
				if (new TeamAreaWrapper(team).getArea().equals(cup.lodgings.get(0).getParent()))
					fromFirst++;
				placed.add(team);
			}
			assertEquals(2, fromFirst);
		}
		assertEquals(new HashSet<BaseTeam>(cup.teams), placed);
	}
}
