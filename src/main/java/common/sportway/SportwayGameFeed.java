package common.sportway;

import com.google.gson.Gson;

import common.Util;
import common.cache.Cached;
import common.cache.Taints;
import common.context.Context;
import common.pusher.PusherManager;

import db.Query;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.cup.iface.Cup;
import modules.cup.iface.Match;
import modules.cup.iface.Player;
import modules.cup.iface.Team;
import modules.cup.results.iface.BaseEvent;
import modules.cup.results.iface.Goal;
import modules.cup.results.impl.GoalImpl;
import modules.cup.results.impl.Start;
import modules.cup.results.impl.Stop;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchCache;

public class SportwayGameFeed {

	@Cached(Taints.results)
	private static Query query_events = new Query(SportwayGameFeed.class, 0, "SELECT * FROM cm.view_events WHERE matchId = %d ORDER BY id");


	// Sportway status codes
	private static int NEXT = 0;
	private static int LIVE_IST_HALF = 1;
	private static int LIVE_BREAK = 2;
	private static int LIVE_SECOND_HALF = 3;
	private static int LIVE_SECOND_BREAK = 4;
	private static int LIVE_IST_EXTENDED = 5;
	private static int LIVE_BREAK_EXTENDED = 6;
	private static int LIVE_SECOND_EXTENDED = 7;
	private static int LIVE_PENALTY = 8;
	private static int MATCH_ENDED = 9;
	private static int LIVE_SECOND_EXTENDED_BREAK = 11;


	public int game_id;

	public String systemId;

	public int status_code;

	public List<SportwayGameFeedEvent> feed;

	public static class SportwayGameFeedEvent {

		public String title;

		/*
		 * 0 Kickoff
		 * 16 Goal
		 * */
		public int type;

		public Integer teamID;

		/**
		 * Player id, either as a number or as a string
		 */
		public Object player_id;

		public String updated_at;

		/*
		 * Home or away, derived from teamID
		 * */
		public Goal.Actor _actor;

	}

	public static SportwayGameFeed parse(InputStream is) {
		return new Gson().fromJson(new InputStreamReader(is), SportwayGameFeed.class);
	}

	public static void clear(int matchId) {
		List<BaseEvent> ourEvents = query_events.getEntities(BaseEvent.class, matchId);
		for (BaseEvent be : ourEvents) {
			be.remove();
		}
		PusherManager.pushMatchHugeChange(matchId);
	}

	private static Gson gson = new Gson();

	public static void importSportwayGameFeed(SportwayGameFeed sgf) throws NotRealTeamException {

		System.out.println("Got game feed from sportway: " + gson.toJson(sgf));

		synchronized(SportwayGameFeed.class) {

			CachedMatch cm = MatchCache.me().getMatch(sgf.game_id);

			Cup cup = cm.getEdition().getCup();
			if (!cup.uses(Cup.Modules.sportway) && !Context.getContext().isDeveloperContext()) {
				throw new RuntimeException("Not a Sportway cup: " + cup.getNameString());
			}

			if (cup.getAlphaName().equals("invitationalcup")) {
				return;
			}

			Match m = cm.getMatch();
			
			// START
			boolean matchStarted = false;
			for (SportwayGameFeedEvent g : sgf.feed) {
				if (g.type == 0) matchStarted = true;
			}
			boolean matchEnded = sgf.status_code >= MATCH_ENDED;
			int period = 1;
			if (sgf.status_code >= LIVE_SECOND_HALF) period = 2;
			if (sgf.status_code >= LIVE_IST_EXTENDED) period = 3;

			// get the teams
			Entity homeEntity = m.getHomeTeam();
			if (!(homeEntity instanceof Team)) throw new NotRealTeamException(m, Goal.Actor.home, homeEntity);
			Entity awayEntity = m.getAwayTeam();
			if (!(awayEntity instanceof Team)) throw new NotRealTeamException(m, Goal.Actor.away, awayEntity);
			Team home = (Team) homeEntity;
			Team away = (Team) awayEntity;

			// extract the "actor" from the game feed
			for (SportwayGameFeedEvent g : sgf.feed) {
				if (g.teamID != null && g.teamID == home.getId()) g._actor = Goal.Actor.home;
				if (g.teamID != null && g.teamID == away.getId()) g._actor = Goal.Actor.away;
			}
			// Set the Start Event

			// get the start event, if it exists; if the match has started but we have no START event, drop all events and start anew

			Start startEvent = null;
			List<BaseEvent> ourEvents = query_events.getEntities(BaseEvent.class, m);
			for (BaseEvent be : ourEvents) {
				if (be instanceof Start) {
					startEvent = (Start) be;
					break;
				}
			}

			if (matchStarted && (startEvent == null)) {
				// drop all events!
				for (BaseEvent be : ourEvents) {
					be.remove();
				}
				ourEvents.clear();
				PusherManager.pushMatchHugeChange(m.getId());
				Start start = EntityFactory.construct(Start.class, 1, m);
				PusherManager.pushEvent(start);
				PusherManager.pushMatchStartEvent(start);
				ourEvents.add(start);
			}


			// get goal list from sportway
			List<SportwayGameFeedEvent> sportwayGoals = new ArrayList<SportwayGameFeedEvent>();
			for (SportwayGameFeedEvent g : sgf.feed) {
				if (g.type == 16) sportwayGoals.add(g);
			}

			// get goal list from us
			List<Goal> ourGoals = GoalImpl.getGoalsForMatch(sgf.game_id);


			// Walk both lists, removing / adding goals as necessary and keeping /modifying those that are ok
			for (int i=0; i < Math.max(sportwayGoals.size(), ourGoals.size()); i++) {

				// get the matching items from the two lists, or null if they are not there
				SportwayGameFeedEvent sportwayGoal = at(sportwayGoals, i);
				Goal ourGoal = at(ourGoals, i);
				Player player = null;

				if ((sportwayGoal!=null) && (sportwayGoal.player_id != null)) {
					if (sportwayGoal.player_id instanceof String && Util.isNumeric((String)sportwayGoal.player_id)) player = (Player)EntityFactory.get(Util.toInt((String)sportwayGoal.player_id));
					if (sportwayGoal.player_id instanceof Number) {
						int playerid = ((Number) (sportwayGoal.player_id)).intValue();
						player = (Player)EntityFactory.get(playerid);
					}
				}


				Player ourPlayer = null;
				if (ourGoal != null) ourPlayer = ourGoal.getScorer();

				if ((ourGoal != null) && (sportwayGoal != null)) {
					// on a mismatch, replace this goal and drop all following goals of ours
					if ((ourGoal.getActor() != sportwayGoal._actor) || !Util.equals(player, ourPlayer)) {
						PusherManager.pushEventRemoved(ourGoal.getId(), m.getId());
						ourGoal.remove();
						ourEvents.remove(ourGoal);
						Goal newGoal = EntityFactory.construct(GoalImpl.class, sportwayGoal._actor, Math.min(Math.max(0,period), 2), m);
						newGoal.setValue(1);
						if (player != null) {
							newGoal.setScorerNumber(player.getShirtNr());
							newGoal.setScorer(player);
						}
						PusherManager.pushEvent(newGoal);
						ourEvents.add(newGoal);
						// remove all future goals form the list
						for (int j=i+1; j < ourGoals.size(); j++) {
							Goal g = ourGoals.get(j);
							PusherManager.pushEventRemoved(g.getId(), m.getId());
							g.remove();
							ourEvents.remove(g);
						}
						ourGoals = new ArrayList<Goal>();
					}
					continue;
				}

				// we have a goal from sportway that we do not know -> add it
				if (ourGoal == null) {
					Goal g = EntityFactory.construct(GoalImpl.class, sportwayGoal._actor, Math.min(Math.max(0,period), 2), m);
					g.setValue(1);
					if (player != null) {
						g.setScorerNumber(player.getShirtNr());
						g.setScorer(player);
					}
					PusherManager.pushEvent(g);
					ourEvents.add(g);
					continue;
				}


				// Last case - we have a goal in our list but not in sportway's - kill it
				if (sportwayGoal == null) {
					PusherManager.pushEventRemoved(ourGoal.getId(), m.getId());
					ourGoal.remove();
					ourEvents.remove(ourGoal);
					continue;
				}
			}


			// Add / Remove the "Stop Event"
			if (matchEnded) {
				// add a Stop event if the match is still running
				boolean running = false;
				for (BaseEvent be : ourEvents) {
					if (be instanceof Start) running = true;
					if (be instanceof Stop) running = false;
				}

				if (running) {
					Stop stop = EntityFactory.construct(Stop.class, 0, m);
					PusherManager.pushEvent(stop);
				}
			} else {
				Stop lastStopEvent = null;
				for (BaseEvent be : ourEvents) {
					if (be instanceof Stop) lastStopEvent = (Stop) be;
				}
				if (lastStopEvent != null) {
					PusherManager.pushEventRemoved(lastStopEvent.getId(), m.getId());
					lastStopEvent.remove();
					ourEvents.remove(lastStopEvent);
				}
			}
			m.setFinished(matchEnded);
		}
	}

	private static <T> T at(List<T> list, int index) {
		if ((index >= 0) && (index < list.size())) return list.get(index);
		return null;
	}

	public static void test() throws IOException, NotRealTeamException {
		FileInputStream fis = new FileInputStream("src/common/sportway/sportwayfeed.json");
		SportwayGameFeed gameFeed = SportwayGameFeed.parse(fis);
		fis.close();
		importSportwayGameFeed(gameFeed);
	}


}
