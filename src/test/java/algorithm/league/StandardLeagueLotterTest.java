package algorithm.league;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import algorithm.SampleCup;

import common.ProgressAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import modules.EntityFactory;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.League;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.TimeAlternative;
import modules.cup.impl.LeagueImpl;
import modules.cup.impl.LeagueStageImpl;
import modules.cup.impl.TimeAlternativeImpl;
import modules.cup.wrap.TeamTimeWrapper;

import org.junit.Test;

public class StandardLeagueLotterTest {

	/**
	 * Two divisions of three made as the create-league dialog makes them, then the category dealt
	 * as the league stage's lot deals it.
	 */
	@Test
	public void theDealFillsTheDivisionsWithEveryTeamOnceAndSeparatesTheBestTwo() throws Exception {
		SampleCup cup = SampleCup.get(Edition.GameTemplates.league, 1, 6, 0);
		LocalCategory category = cup.category;
		for (int i = 0; i < 2; i++) {
			League league = EntityFactory.construct(LeagueImpl.class, category, category.getStage(), category.getEdition(), category.getSubCup());
			league.setSize(3);
		}
		new StandardLeagueLotter().execute(category, new ProgressAdapter());

		List<Division> leagues = category.getDivisions();
		assertEquals(2, leagues.size());
		List<BaseTeam> placed = new ArrayList<BaseTeam>();
		for (Division d : leagues) {
			List<BaseTeam> teams = ((League) d).getTeams();
			assertEquals(3, teams.size());
			placed.addAll(teams);
		}
		assertEquals(6, placed.size());
		assertTrue(placed.containsAll(cup.teams));
		assertNotEquals(placed.indexOf(cup.teams.get(0)) / 3, placed.indexOf(cup.teams.get(1)) / 3);
	}

	/**
	 * A league locked before it got a time keeps no time alternative, and leaves the others free
	 * to pick.
	 */
	@Test
	public void aLockedLeagueWithoutATimeLeavesTheTimeAlternativesFree() throws Exception {
		SampleCup cup = SampleCup.get(Edition.GameTemplates.league, 1, 4, 0);
		LocalCategory category = cup.category;
		TimeAlternative time = EntityFactory.construct(TimeAlternativeImpl.class, 18 * 3600 * 1000L, cup.arenas.get(0), cup.subCup, cup.edition);
		League league = EntityFactory.construct(LeagueImpl.class, category, category.getStage(), category.getEdition(), category.getSubCup());
		league.setTimeAlternative(null);
		league.lock(true);

		assertEquals(Arrays.asList(time), LeagueStageImpl.getFreeTimeAlternatives(category));
	}

	/**
	 * A team's time, as the league registration stores it, and a time alternative ticked at that
	 * time in the lot's time page, both read back with the date in milliseconds.
	 */
	@Test
	public void aTeamTimeAndItsTimeAlternativeKeepTheirDate() throws Exception {
		SampleCup cup = SampleCup.get(Edition.GameTemplates.league, 1, 6, 0);
		Date date = new Date(1718640000000L);
		TeamTimeWrapper times = new TeamTimeWrapper(cup.teams.get(0));
		times.addTimes(date);
		TimeAlternative time = EntityFactory.construct(TimeAlternativeImpl.class, date.getTime(), cup.arenas.get(0), cup.subCup, cup.edition);

		assertEquals(Arrays.asList(date), times.getTimes());
		assertEquals(date, time.getDate());
	}
}
