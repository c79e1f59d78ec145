/*
 * Serves one match to a live-scoring client: it edits the match lineup and records, edits and
 * removes live events such as goals, fouls, timeouts and period starts and stops. The match must
 * be set through setMatch before any request method runs, because every method reads it. Roster
 * endpoints return the full match view from get, while event endpoints return an
 * ExternalLiveState. That state is rebuilt on every call by replaying the match's stored events
 * through ExternalLiveEvent.make, summing goal values into the scores and passing each event to a
 * sport-specific tracker such as BasketState. startGame and newPeriod also clear the match's cache
 * entry, and they push the new events through PusherManager.
 */
package modules.web.core.rest.app;

import com.google.gson.Gson;

import common.HashListMap;
import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.Taints;
import common.pusher.PusherManager;
import common.solidtango.SolidTangoQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;

import modules.EntityFactory;
import modules.cup.iface.Edition;
import modules.cup.iface.Match;
import modules.cup.iface.Player;
import modules.cup.iface.Team;
import modules.cup.impl.LastEvent;
import modules.cup.impl.LeaderFoul;
import modules.cup.impl.MatchPlayerWrapper;
import modules.cup.impl.MatchPlayersWrapper;
import modules.cup.impl.PlayerFoul;
import modules.cup.impl.Timeout;
import modules.cup.results.iface.BaseEvent;
import modules.cup.results.iface.Goal;
import modules.cup.results.impl.BaseEventImpl;
import modules.cup.results.impl.Start;
import modules.cup.results.impl.Stop;
import modules.cup.wrap.MatchResultWrapper;
import modules.regman.iface.Revision;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.web.core.WebRequest;
import modules.web.service.applet.GoalUtils;

public class AppLiveResource {


	private static Gson gson = new Gson();

	/**
	 * Injected per request by JAX-RS and passed into the match view that get builds.
	 */
	@Context
	WebRequest wr;

	/**
	 * The match every endpoint acts on; no method checks it for null, so setMatch must come first.
	 */
	private Match match;
	
	public void setMatch(Match match) {
		this.match = match;
	}

	@GET
	public AppMatchResource.ExternalAppMatch get() {
		Edition ed = match.getEdition();
		return new AppMatchResource.ExternalAppMatch(match, match.getCachedMatch(), wr, ed, ed.getCup());
	}

	/**
	 * Request body for addPlayer; isPublic starts as true, and setIsPublic is skipped only when it
	 * ends up null.
	 */
	public static class AddPlayerPayload {
		public String name;
		public int shirtNr;
		public String birthDate;
		public Boolean isPublic = true;
	}

	@POST
	@Path("team/{teamId}/players")
	public AppMatchResource.ExternalAppMatch addPlayer(@PathParam("teamId") int teamId, AddPlayerPayload _player) {

		Team team = EntityFactory.get(teamId);

		// create subpost wrapper
		TeamSubPostWrapper tspw = team.getSubPostWrapper();

		// set fields
		TeamPlayerSubPostWrapper tpspw = tspw.addPlayer(_player.name);
		tpspw.setBirthDate(_player.birthDate);
		tpspw.setShirtNr(_player.shirtNr);
		if (_player.isPublic != null)
			tpspw.setIsPublic(_player.isPublic);
		tpspw.getOverageWrapper().update();

		// set status
		tpspw.setStatus(Revision.Status.PENDING);

		// manifest the player if the team is manifested
		Player player = null;
		// A Player entity is created only when the team registration is manifested; otherwise
		// player stays null and the match wrapper is built with null.
		if ( tspw.isManifested() ) {
			player = tpspw.manifest();
		}
		tpspw.getForm().notifyPlayerRegistered(tpspw, true);

		// add new player to match

		MatchPlayerWrapper mpw = new MatchPlayerWrapper(match, team, player);
		// The match shirt number is set before addToMatch, so the player joins the lineup already
		// carrying the payload's number.
		mpw.setMatchShirtNr(_player.shirtNr);
		mpw.addToMatch();

		// return
		return get();
	}

	/**
	 * Carries only the new match shirt number.
	 */
	public static class EditPlayerPayload {
		int shirtNr;
	}

	@PUT
	@Path("team/{teamId}/player/{playerId}")
	public AppMatchResource.ExternalAppMatch editPlayer(@PathParam("teamId") int teamId, @PathParam("playerId") int playerId, EditPlayerPayload _player) {

		// get team
		Team team = EntityFactory.get(teamId);

		// Searches the team's match players for the path id; the player found is put in the lineup
		// and given the new shirt number, and an unknown id changes nothing but still returns the
		// view.
		MatchPlayersWrapper mpw = new MatchPlayersWrapper(match);
		List<MatchPlayerWrapper> players = mpw.getPlayers(team);
		for(MatchPlayerWrapper p : players ) {
			if ( p.getId() == playerId ) {
				p.addToMatch();
				p.setMatchShirtNr(_player.shirtNr);
			}
		}
		return get();
	}

	@PUT
	@Path("matchPlayers")
	public AppMatchResource.ExternalAppMatch setMatchPlayers(Map<Integer, Boolean> matchPlayers ) {

		// The body maps match-player ids to inclusion flags, and each player of both teams is
		// processed; an id missing from the map counts as false, so an empty body removes every
		// player from the lineup.
		MatchPlayersWrapper mpw = new MatchPlayersWrapper(match);

		// A side is handled only when it is a Team; any other kind of participant is skipped.
		if (match.getHomeTeam() instanceof Team) {
			Team team = (Team) match.getHomeTeam();
			List<MatchPlayerWrapper> players = mpw.getPlayers(team);
			for (MatchPlayerWrapper m : players) {
				Boolean b = matchPlayers.get(m.getId());
				if (b == null)
					b = false;

				if (b)
					m.addToMatch();
				else
					m.removeFromMatch();
			}
		}
		// Same pass for the away side.
		if ( match.getAwayTeam() instanceof Team ) {
			Team team = (Team)match.getAwayTeam();
			List<MatchPlayerWrapper> players = mpw.getPlayers(team);

			for(MatchPlayerWrapper m : players ) {
				Boolean b = matchPlayers.get(m.getId());
				if ( b == null )
					b = false;

				if ( b )
					m.addToMatch();
				else
					m.removeFromMatch();
			}
		}

		return get();
	}


	@DELETE
	@Path("event/{eventId}")
	public ExternalLiveState removeEvent(@PathParam("eventId") int eventId) {

		BaseEvent baseEvent = EntityFactory.get(eventId);
		// Goals are deleted through GoalUtils.removeGoal rather than a plain remove.
		if (baseEvent instanceof Goal) {
			GoalUtils.removeGoal(eventId);
		} else if (baseEvent instanceof Start) {
			// Deleting a Start also deletes the last Stop seen before it in the returned event
			// order, so the replayed state is no longer stopped; e.g. events Start1, Stop1,
			// Start2: deleting Start2 also removes Stop1. With no earlier Stop, only the Start
			// goes.
			List<BaseEvent> _events = BaseEventImpl.getEventsForMatch(match.getId());
			BaseEvent lastStop = null;
			for (BaseEvent be : _events) {
				if (be instanceof Stop) {
					lastStop = be;
				}
				if (be.equals(baseEvent))
					break;
			}
			if (lastStop != null)
				lastStop.remove();
			baseEvent.remove();
		} else {
			baseEvent.remove();
		}

		return getState();
	}

	public static class EditEventPayload {
		public int goalValue;
		public PlayerFoul.PlayerFoulType playerFoulType;
		public LeaderFoul.LeaderFoulType leaderFoulType;
		public Integer playerId;
		public Integer assistId;
	}

	@PUT
	@Path("event/{eventId}")
	public ExternalLiveState editEvent(@PathParam("eventId") int eventId, EditEventPayload _event) {

		// Overwrites fields of an existing event according to its type; goals, leader fouls and
		// player fouls are handled, and any other event is returned unchanged.
		BaseEvent baseEvent = EntityFactory.get(eventId);
		if (baseEvent instanceof Goal) {
			Goal goal = (Goal)baseEvent;

			goal.setValue(_event.goalValue);

			Team team = goal.getTeam();
			List<MatchPlayerWrapper> mpws = new MatchPlayersWrapper(match).getPlayers(team);

			// The scorer is looked up among the goal team's match players; an id matching nobody
			// keeps the old scorer, while a null id clears the scorer and sets the number to 0.
			if (_event.playerId != null) {

				for (MatchPlayerWrapper mpw : mpws) {
					if (mpw.getId() == _event.playerId) {
						goal.setScorer(mpw);
						goal.setScorerNumber(mpw.getShirtNr());
					}
				}

			} else {
				goal.setScorer(null);
				goal.setScorerNumber(0);
			}

			// Same rule for the assist: an unknown id keeps the old assist, and null clears it
			// with number 0.
			if (_event.assistId != null) {
				for (MatchPlayerWrapper mpw : mpws) {
					if (mpw.getId() == _event.assistId) {
						goal.setAssistPlayer(mpw);
						goal.setAssistNumber(mpw.getShirtNr());
					}
				}
			} else {
				goal.setAssistPlayer(null);
				goal.setAssistNumber(0);
			}

		}

		if (baseEvent instanceof LeaderFoul) {
			LeaderFoul f = (LeaderFoul)baseEvent;
			f.setFoulType(_event.leaderFoulType);
		}

		if (baseEvent instanceof PlayerFoul) {
			PlayerFoul f = (PlayerFoul)baseEvent;
			f.setFoulType(_event.playerFoulType);

			Team team = f.getTeam();
			List<MatchPlayerWrapper> mpws = new MatchPlayersWrapper(match).getPlayers(team);

			// Player and shirt number change only when the id matches a match player of the foul's
			// team.
			for (MatchPlayerWrapper mpw : mpws) {
				if (mpw.getId() == _event.playerId) {
					f.setPlayer(mpw);
					f.setShirtNumber(mpw.getShirtNr());
				}
			}
		}


		return getState();
	}

	@POST
	@Path("startGame")
	public ExternalLiveState startGame() {
		// A game always begins in period 1; the Start is constructed first, then this match's
		// cache entry is cleared and clients are notified.
		int period = 1;
		Start start = EntityFactory.construct(Start.class, period, match);
		// Broadcasts a clear of cache entries tainted by this match id, under the cup id.
		CacheManager.me().broadcastClear(new CacheKey(match.getRound().getDivision().getEdition().getCup().getId(), Taints.match_id, new int[]{match.getId()}));

		PusherManager.pushEvent(start);
		PusherManager.pushMatchStartEvent(start);
		return getState();
	}


	@POST
	@Path("newPeriod")
	public ExternalLiveState newPeriod() {
		// Closes the current period with a Stop and opens the next one with a Start one higher;
		// e.g. a last event in period 2 gives Stop(2) and then Start(3).
		LastEvent event = match.getLastEvent();
		int period = event.getPeriod();
		Stop stop = EntityFactory.construct(Stop.class, period, match);
		PusherManager.pushEvent(stop);
		Start start = EntityFactory.construct(Start.class, period + 1, match);
		if ( event != null ) {
			CacheManager.me().broadcastClear(new CacheKey(match.getRound().getDivision().getEdition().getCup().getId(), Taints.match_id, new int[]{match.getId()}));
		}

		PusherManager.pushEvent(start);
		PusherManager.pushMatchStartEvent(start);
		return getState();
	}

	@POST
	@Path("endGame")
	public ExternalLiveState endGame() {

		// Records only a Stop for the last event's period; unlike newPeriod it starts no new
		// period, clears no cache and does not mark the match finished.
		LastEvent event = match.getLastEvent();
		int period = event.getPeriod();

		Stop stop = EntityFactory.construct(Stop.class, period, match);
		PusherManager.pushEvent(stop);

		return getState();
	}
	
	@POST
	@Path("finishGame")
	public ExternalLiveState finishGame() {

		// A match already flagged finished is first reset to unfinished and that change is pushed,
		// so finishMatch always runs on an unfinished match.
		if (match.isFinished()) {
			match.setFinished(false);
			PusherManager.pushMatchFinishedChange(match.getId(), match.isFinished());
		}

		MatchResultWrapper mrw = new MatchResultWrapper(match);
		mrw.finishMatch(null);

		return getState();
	}

	/**
	 * Body for a new goal; player and assist ids are optional and reach the template only when
	 * present.
	 */
	public static class GoalPayload {
		Integer playerId;
		Integer assistId;
		int value;
		Goal.Actor actor;
		int period;
	}

	@POST
	@Path("actions/goal")
	public ExternalLiveState goal(GoalPayload goalPayload) {

		// Each GoalTemplate setter returns the template, so the result is reassigned each time.
		GoalUtils.GoalTemplate gt = new GoalUtils.GoalTemplate(goalPayload.actor, goalPayload.period, match);

		gt = gt.value(goalPayload.value);
		if (goalPayload.playerId != null)
			gt = gt.scorerId(goalPayload.playerId);
		if (goalPayload.assistId != null)
			gt = gt.assistId(goalPayload.assistId);

		// liveGoal creates the goal from the template; the result is handed to SolidTangoQueue
		// together with the cup and the match.
		Goal g = GoalUtils.liveGoal(gt);
		SolidTangoQueue.goalWasMade(match.getEdition().getCup(), g, match);

		return getState();
	}

	public static class TimeoutPayload {
		Goal.Actor actor;
		int period;
	}

	@POST
	@Path("actions/timeout")
	public ExternalLiveState timeout(TimeoutPayload timeoutPayload) {
		// Only the Timeout is stored; nothing is pushed and no cache is cleared, so the client
		// learns of it from the returned state.
		Timeout to = EntityFactory.construct(Timeout.class, timeoutPayload.actor, timeoutPayload.period, match);
		return getState();
	}

	public static class PlayerFoulPayload {
		Goal.Actor actor;
		int period;
		int playerId;
		PlayerFoul.PlayerFoulType foulType;
	}

	@POST
	@Path("actions/playerFoul")
	public ExternalLiveState playerFoul(PlayerFoulPayload playerFoulPayload) {

		// The foul is created and given the payload's player id; the shirt number is copied from
		// the matching match player on the acting side's team and is left unset when nobody
		// matches.
		PlayerFoul pf = EntityFactory.construct(PlayerFoul.class, playerFoulPayload.foulType, playerFoulPayload.actor, playerFoulPayload.period, match);


		pf.setPlayerId(playerFoulPayload.playerId);

		// The actor selects home or away; the cast requires that side to be a Team.
		Team t = (Team) (playerFoulPayload.actor == Goal.Actor.home ? match.getHomeTeam() : match.getAwayTeam());
		List<MatchPlayerWrapper> mpws = new MatchPlayersWrapper(match).getPlayers(t);

		for (MatchPlayerWrapper mpw : mpws) {
			if (mpw.getId() == playerFoulPayload.playerId) {
				pf.setShirtNumber(mpw.getShirtNr());
			}
		}

		return getState();
	}

	public static class LeaderFoulPayload {
		Goal.Actor actor;
		int period;
		LeaderFoul.LeaderFoulType foulType;
	}

	@POST
	@Path("actions/leaderFoul")
	public ExternalLiveState leaderFoul(LeaderFoulPayload leaderFoulPayload) {
		// Stores the leader foul with null as the second constructor argument, then returns the
		// state.
		LeaderFoul lf = EntityFactory.construct(LeaderFoul.class, leaderFoulPayload.actor, null, leaderFoulPayload.foulType, leaderFoulPayload.period, match);
		return getState();
	}

	@GET
	@Path("state")
	public ExternalLiveState getState() {
		return ExternalLiveState.make(match);
	}

	/**
	 * Event kinds sent to the client, one for each event class that ExternalLiveEvent.make
	 * recognizes.
	 */
	public enum ExternalLiveEventType {
		LeaderFoul,
		PlayerFoul,
		Goal,
		Timeout,
		Start,
		Stop
	}

	/**
	 * Flat client view of one stored event; fields a type does not carry stay null or 0, e.g. a
	 * Start has no actor or goalValue.
	 */
	public static class ExternalLiveEvent {
		public ExternalLiveEventType type;
		public int id;
		public Goal.Actor actor;
		public Integer goalValue;
		public Integer playerId;
		public Integer assistId;
		public int period;
		public long time;

		public long relativeTime;

		public LeaderFoul.LeaderFoulType leaderFoulType;
		public PlayerFoul.PlayerFoulType playerFoulType;

		/**
		 * Tests the event's type in a fixed order and copies the fields that type carries; an
		 * event of no listed type gives null, which ExternalLiveState.make skips.
		 */
		public static ExternalLiveEvent make(Match match, BaseEvent event) {

			if (event instanceof LeaderFoul) {
				ExternalLiveEvent e = new ExternalLiveEvent();
				e.id = event.getId();
				e.type = ExternalLiveEventType.LeaderFoul;
				e.actor = ((LeaderFoul)event).getActor();
				e.period = event.getPeriod();
				e.time = event.getTime().getTime();
				e.relativeTime = event.getRelativeTime().getTime();
				e.leaderFoulType = ((LeaderFoul)event).getFoulType();
				return e;
			}

			if (event instanceof PlayerFoul) {
				ExternalLiveEvent e = new ExternalLiveEvent();
				e.id = event.getId();
				e.type = ExternalLiveEventType.PlayerFoul;
				e.actor = ((PlayerFoul)event).getActor();
				e.playerId = ((PlayerFoul)event).getPlayerId();
				e.period = event.getPeriod();
				e.time = event.getTime().getTime();
				e.relativeTime = event.getRelativeTime().getTime();
				e.playerFoulType = ((PlayerFoul)event).getFoulType();
				return e;
			}

			if (event instanceof Goal) {
				ExternalLiveEvent e = new ExternalLiveEvent();
				Goal goal = (Goal)event;
				e.id = event.getId();
				e.type = ExternalLiveEventType.Goal;
				e.actor = goal.getActor();
				e.playerId = goal.getScorerId();
				e.period = event.getPeriod();
				e.time = event.getTime().getTime();
				e.relativeTime = event.getRelativeTime().getTime();
				e.goalValue = goal.getValue();
				// assistId stays null when the goal has no assist player, while playerId is copied
				// as returned.
				if (goal.hasAssistPlayer())
					e.assistId = goal.getAssistPlayerId();
				return e;
			}

			if (event instanceof Timeout) {
				ExternalLiveEvent e = new ExternalLiveEvent();
				e.id = event.getId();
				e.type = ExternalLiveEventType.Timeout;
				e.actor = ((Timeout)event).getActor();
				e.period = event.getPeriod();
				e.time = event.getTime().getTime();
				e.relativeTime = event.getRelativeTime().getTime();
				return e;
			}


			if (event instanceof Start) {
				ExternalLiveEvent e = new ExternalLiveEvent();
				e.id = event.getId();
				e.type = ExternalLiveEventType.Start;
				e.period = event.getPeriod();
				e.time = event.getTime().getTime();
				e.relativeTime = event.getRelativeTime().getTime();
				return e;
			}

			if (event instanceof Stop) {
				ExternalLiveEvent e = new ExternalLiveEvent();
				e.id = event.getId();
				e.type = ExternalLiveEventType.Stop;
				e.period = event.getPeriod();
				e.time = event.getTime().getTime();
				e.relativeTime = event.getRelativeTime().getTime();
				return e;
			}

			return null;
		}
	}


	public static class ExternalLiveState {
		List<ExternalLiveEvent> events;
		int homeScore;
		int awayScore;
		int period; // cached (and changing) period
		public SportSpecificState sportState;
		boolean isStopped;

		boolean isLive;

		boolean isFinished;

		/**
		 * Replays events in the order getEventsForMatch returns them; period ends as the last
		 * recognized event's period, and isStopped reflects whether the last Start or Stop seen
		 * was a Stop, false when there is neither.
		 */
		public static ExternalLiveState make(Match match) {
			List<BaseEvent> _events = BaseEventImpl.getEventsForMatch(match.getId());
			ExternalLiveState state = new ExternalLiveState();

			// The sport tracker exists before the loop so that it receives every event in order.
			state.sportState = AppMatchResource.LiveResultsSport.forSport(match.getSubcup().getSport()).makeSportSpecificState(match);

			state.events = new ArrayList<>();
			for (BaseEvent be : _events) {
				ExternalLiveEvent extevent = ExternalLiveEvent.make(match, be);
				if ( extevent != null) {
					state.events.add(extevent);

					state.period = extevent.period;

					state.sportState.handleEvent(be, extevent);

					// Scores are sums of goal values per side; e.g. home goals worth 2 and 3 give
					// homeScore 5.
					if (extevent.type == ExternalLiveEventType.Goal) {
						if (extevent.actor == Goal.Actor.home)
							state.homeScore += extevent.goalValue;
						if (extevent.actor == Goal.Actor.away)
							state.awayScore += extevent.goalValue;
					}
					if (extevent.type == ExternalLiveEventType.Start) {
						state.isStopped = false;
					}
					if (extevent.type == ExternalLiveEventType.Stop) {
						state.isStopped = true;
					}
				}
			}

			state.isLive = match.getCachedMatch().isLive();
			state.isFinished = match.isFinished();

			return state;
		}
	}

	/**
	 * Per-sport accumulator that ExternalLiveState.make feeds with each recognized event in replay
	 * order.
	 */
	public static abstract class SportSpecificState {
		public abstract void handleEvent(BaseEvent be, ExternalLiveEvent extevent);
	}

	/**
	 * Tracks nothing; handleEvent ignores every event.
	 */
	public static class GeneralState extends SportSpecificState {

		public GeneralState(Match match) {
		}

		@Override
		public void handleEvent(BaseEvent be, ExternalLiveEvent extevent) {
		}
	}

	/**
	 * Basketball counters: timeouts per half, team fouls per period, leader fouls across the whole
	 * match and each player's fouls keyed by player id.
	 */
	public static class BasketState extends SportSpecificState {
		int half;
		int homeTimeoutsInHalf;
		int awayTimeoutsInHalf;
		List<PlayerFoul.PlayerFoulType> homeTeamFouls = new ArrayList<>();
		List<PlayerFoul.PlayerFoulType> awayTeamFouls = new ArrayList<>();
		List<LeaderFoul.LeaderFoulType> homeTeamleaderFouls = new ArrayList<>();
		List<LeaderFoul.LeaderFoulType> awayTeamleaderFouls = new ArrayList<>();
		HashListMap<Integer, PlayerFoul.PlayerFoulType> playerFouls = new HashListMap<>();

		/**
		 * transient keeps these bookkeeping fields out of the serialized state.
		 */
		private transient Match match;
		/**
		 * -1 means no half or period seen yet, so the first event always resets the counters.
		 */
		private transient int countingTimeoutsInHalf = -1;
		private transient int collectingFoulsForPeriod = -1;
		private transient int periodCount;

		public BasketState(Match match) {
			this.match = match;
			this.periodCount = match.getRuleTemplate().getPeriodCount();
		}

		@Override
		public void handleEvent(BaseEvent be, ExternalLiveEvent extevent) {
			// how many timeouts in this half
			int currentHalf = periodToHalf(extevent.period, periodCount);

			half = currentHalf;
			// Timeout counts restart whenever the half changes; e.g. with four periods, moving
			// from period 2 to 3 moves from half 1 to half 2 and zeroes both counts.
			if (countingTimeoutsInHalf != currentHalf) {
				countingTimeoutsInHalf = currentHalf;
				homeTimeoutsInHalf = 0;
				awayTimeoutsInHalf = 0;
			}

			if (extevent.type == ExternalLiveEventType.Timeout) {
				if (extevent.actor == Goal.Actor.home)
					homeTimeoutsInHalf++;
				if (extevent.actor == Goal.Actor.away)
					awayTimeoutsInHalf++;
			}

			// how many player fouls in this period

			if (collectingFoulsForPeriod != extevent.period) {
				// Team foul lists restart each period, while playerFouls and the leader foul lists
				// keep growing over the whole match.
				collectingFoulsForPeriod = extevent.period;
				homeTeamFouls.clear();
				awayTeamFouls.clear();
			}

			if (extevent.type == ExternalLiveEventType.PlayerFoul) {
				if (extevent.actor == Goal.Actor.home)
					homeTeamFouls.add(extevent.playerFoulType);
				if (extevent.actor == Goal.Actor.away)
					awayTeamFouls.add(extevent.playerFoulType);

				playerFouls.add(extevent.playerId, extevent.playerFoulType);
			}

			if (extevent.type == ExternalLiveEventType.LeaderFoul) {
				if (extevent.actor == Goal.Actor.home)
					homeTeamleaderFouls.add(extevent.leaderFoulType);
				if (extevent.actor == Goal.Actor.away)
					awayTeamleaderFouls.add(extevent.leaderFoulType);
			}

		}

		/**
		 * With four periods, periods 1–2 map to half 1, periods 3–4 to half 2, and any later
		 * period p to p - 2, e.g. 5 gives 3; any other period count keeps period and half equal.
		 */
		private static int periodToHalf(int period, int periodCount) {
			if (periodCount == 4) {
				if (period == 1)
					return 1;
				else if (period == 2)
					return 1;
				else if (period == 3)
					return 2;
				else if (period == 4)
					return 2;
				else
					return period - 2;
			} else
				return period;
		}
	}
}
