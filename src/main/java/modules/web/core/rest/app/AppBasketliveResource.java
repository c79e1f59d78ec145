/*
 * Serves live scorekeeping for one match: editing the roster, recording and correcting match
 * events, and starting, advancing and finishing play. Every endpoint works on the `match` field,
 * so `setMatch` must be called before any request method runs. Writes go through the cup's entity
 * and helper classes. Each endpoint then answers with either the full match snapshot from `get()`
 * or a state rebuilt by `ExternalBasketliveState.make`. That state is computed by replaying all of
 * the match's stored events in list order to derive the score, period, half, timeouts per half,
 * team fouls per period and the stopped flag.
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
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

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

/**
 * One instance serves one match. If `setMatch` has not been called, the first use of `this.match`
 * throws a `NullPointerException`.
 */
public class AppBasketliveResource {

	private static Gson gson = new Gson();
	
	/**
	 * The injected request context, passed on to `ExternalAppMatch` when `get()` builds the
	 * snapshot.
	 */
	@Context
	WebRequest wr;
	private Match match;
	
	public void setMatch(Match match) {
		this.match = match;
	}

	/**
	 * Accepts the id only if `EntityFactory` resolves it to a `Team` equal to this match's home or
	 * away team. Any other entity ends in 404, and so does a null result, because it fails the
	 * `instanceof` check.
	 */
	private Team getMatchTeam(int teamId) {
		Object entity = EntityFactory.get(teamId);
		if (entity instanceof Team && (entity.equals(this.match.getHomeTeam()) || entity.equals(this.match.getAwayTeam()))) {
			return (Team) entity;
		}
		throw new WebApplicationException(Response.Status.NOT_FOUND);
	}

	/**
	 * Looks the id up among this match's own events, so an id from another match gives 404. The
	 * returned object is fetched again through `EntityFactory`, not taken from the scanned list.
	 */
	private BaseEvent getMatchEvent(int eventId) {
		for (BaseEvent be: BaseEventImpl.getEventsForMatch(this.match.getId())) {
			if (be.getId() == eventId) return (BaseEvent) EntityFactory.get(eventId);
		}
		throw new WebApplicationException(Response.Status.NOT_FOUND);
	}

	@GET
	public AppMatchResource.ExternalAppMatch get() {
		Edition ed = this.match.getEdition();
		return new AppMatchResource.ExternalAppMatch(this.match, this.match.getCachedMatch(), wr, ed, ed.getCup());
	}

	/**
	 * `isPublic` defaults to true. If it arrives as null, `setIsPublic` is skipped and the
	 * registration keeps its own default.
	 */
	public static class AddPlayerPayload {
		public String  name;
		public int     shirtNr;
		public String  birthDate;
		public Boolean isPublic = true;
	}
	
	@POST
	@Path("team/{teamId}/players")
	public AppMatchResource.ExternalAppMatch addPlayer(@PathParam("teamId") int teamId, AddPlayerPayload _player) {
		// Registers the player on the team first, then links them to this match. The new player's
		// registration status is set to `PENDING`.
		Team team = getMatchTeam(teamId);
		
		final TeamSubPostWrapper tspw = team.getSubPostWrapper();
		final TeamPlayerSubPostWrapper tpspw = tspw.addPlayer(_player.name);
		tpspw.setBirthDate(_player.birthDate);
		tpspw.setShirtNr(_player.shirtNr);
		if (_player.isPublic != null) tpspw.setIsPublic(_player.isPublic);
		tpspw.getOverageWrapper().update();
		tpspw.setStatus(Revision.Status.PENDING);
		Player player = null;
		// A `Player` entity exists only when the team's registration is manifested. Otherwise
		// `player` stays null and the match wrapper is built with a null player.
		if (tspw.isManifested()) {
			player = (Player) tpspw.manifest();
		}
		tpspw.getForm().notifyPlayerRegistered(tpspw, true);
		
		// The payload's shirt number is set both on the team registration and as the match shirt
		// number.
		final MatchPlayerWrapper mpw = new MatchPlayerWrapper(this.match, team, player);
		mpw.setMatchShirtNr(_player.shirtNr);
		mpw.addToMatch();

		return this.get();
	}

	/**
	 * Only the match shirt number can be edited.
	 */
	public static class EditPlayerPayload {
		int shirtNr;
	}
	
	@PUT
	@Path("team/{teamId}/player/{playerId}")
	public AppMatchResource.ExternalAppMatch editPlayer(@PathParam("teamId") int teamId, @PathParam("playerId") int playerId, EditPlayerPayload _player) {
		Team team = getMatchTeam(teamId);
		
		final MatchPlayersWrapper mpw = new MatchPlayersWrapper(this.match);
		List<MatchPlayerWrapper> players = mpw.getPlayers(team);
		// Any match player of the team whose id matches is put in the match and gets the new shirt
		// number. An id that matches nobody changes nothing and raises no error; the snapshot is
		// still returned.
		for (MatchPlayerWrapper p: players) {
			if (p.getId() == playerId) {
				p.addToMatch();
				p.setMatchShirtNr(_player.shirtNr);
			}
		}
		return this.get();
	}

	@PUT
	@Path("matchPlayers")
	public AppMatchResource.ExternalAppMatch setMatchPlayers(Map<Integer, Boolean> matchPlayers) {
		final MatchPlayersWrapper mpw = new MatchPlayersWrapper(this.match);
		if (match.getHomeTeam() instanceof Team) {
			Team team = (Team) this.match.getHomeTeam();
			List<MatchPlayerWrapper> players = mpw.getPlayers(team);
			for (MatchPlayerWrapper m: players) {
				Boolean b = matchPlayers.get(m.getId());
				if (b == null) b = false;
				if (b) {
					m.addToMatch();
				} else {
					m.removeFromMatch();
				}
			}
		}
		if (match.getAwayTeam() instanceof Team) {
			Team team = (Team) this.match.getAwayTeam();
			List<MatchPlayerWrapper> players = mpw.getPlayers(team);
			for (MatchPlayerWrapper m: players) {
				Boolean b = matchPlayers.get(m.getId());
				if (b == null) b = false;
				if (b) {
					m.addToMatch();
				} else {
					m.removeFromMatch();
				}
			}
		}
		return this.get();
	}

	@DELETE
	@Path("event/{eventId}")
	public ExternalBasketliveState removeEvent(@PathParam("eventId") int eventId) {
		BaseEvent baseEvent = getMatchEvent(eventId);
		// Goals are removed through `GoalUtils.removeGoal`. Other kinds are removed directly.
		if (baseEvent instanceof Goal) {
			GoalUtils.removeGoal(eventId);
		} else if (baseEvent instanceof Start) {
			// Deleting a Start also deletes the last Stop found before it in event order, undoing
			// the Stop/Start pair that `newPeriod` records. Example: with events Start(1),
			// Stop(1), Start(2), deleting Start(2) also removes Stop(1). Deleting Start(1) finds
			// no earlier Stop and removes only itself.
			List<BaseEvent> _events = BaseEventImpl.getEventsForMatch(this.match.getId());
			BaseEvent lastStop = null;
			for (BaseEvent be: _events) {
				if (be instanceof Stop) lastStop = be;
				if (be.equals(baseEvent)) break;
			}
			if (lastStop != null) lastStop.remove();
			baseEvent.remove();
		} else {
			baseEvent.remove();
		}
		return this.getState();
	}

	/**
	 * Which fields are read depends on the event kind. A goal uses `goalValue` and `playerId`, a
	 * player foul uses `playerFoulType` and `playerId`, and a leader foul uses `leaderFoulType`.
	 */
	public static class EditEventPayload {
		
		public int goalValue;
		public PlayerFoul.PlayerFoulType playerFoulType;
		public LeaderFoul.LeaderFoulType leaderFoulType;
		public int playerId;
	}
	
	@PUT
	@Path("event/{eventId}")
	public ExternalBasketliveState editEvent(@PathParam("eventId") int eventId, EditEventPayload _event) {
		BaseEvent baseEvent = getMatchEvent(eventId);
		
		if (baseEvent instanceof Goal) {
			// The value is always overwritten. The scorer and scorer number change only if
			// `playerId` matches a match player of the goal's own team; otherwise the old scorer
			// stays.
			Goal goal = (Goal)baseEvent;
			goal.setValue(_event.goalValue);
			Team team = goal.getTeam();
			List<MatchPlayerWrapper> mpws = new MatchPlayersWrapper(this.match).getPlayers(team);
			for (MatchPlayerWrapper mpw: mpws) {
				if (mpw.getId() == _event.playerId) {
					goal.setScorer(mpw);
					goal.setScorerNumber(mpw.getShirtNr());
				}
			}
		}
		if (baseEvent instanceof LeaderFoul) {
			LeaderFoul f = (LeaderFoul)baseEvent;
			f.setFoulType(_event.leaderFoulType);
		}
		if (baseEvent instanceof PlayerFoul) {
			// As with goals, the player and shirt number are replaced only when `playerId` matches
			// a match player of the foul's team. The foul type is set either way.
			PlayerFoul f = (PlayerFoul)baseEvent;
			f.setFoulType(_event.playerFoulType);
			Team team = f.getTeam();
			List<MatchPlayerWrapper> mpws = new MatchPlayersWrapper(this.match).getPlayers(team);
			for (MatchPlayerWrapper mpw: mpws) {
				if (mpw.getId() == _event.playerId) {
					f.setPlayer(mpw);
					f.setShirtNumber(mpw.getShirtNr());
				}
			}
		}
		return this.getState();
	}

	@POST
	@Path("startGame")
	public ExternalBasketliveState startGame() {
		// The game always starts in period 1. The match's cache entries within its cup are cleared
		// before both push notifications go out.
		int period = 1;
		Start start = EntityFactory.construct(Start.class, period, match);
		CacheManager.me().broadcastClear(new CacheKey(match.getRound().getDivision().getEdition().getCup().getId(), Taints.match_id, match.getId()));
		PusherManager.pushEvent(start);
		PusherManager.pushMatchStartEvent(start);
		return getState();
	}

	@POST
	@Path("newPeriod")
	public ExternalBasketliveState newPeriod() {
		// The period comes from the match's last event. The current period is closed with a Stop
		// and the next one is opened with a Start. Example: if the last event is in period 2, this
		// records Stop(2) and then Start(3).
		LastEvent event = match.getLastEvent();
		int period = event.getPeriod();
		Stop stop = EntityFactory.construct(Stop.class, period, match);
		PusherManager.pushEvent(stop);
		Start start = EntityFactory.construct(Start.class, period+1, match);
		if (event != null) {
			CacheManager.me().broadcastClear(new CacheKey(match.getRound().getDivision().getEdition().getCup().getId(), Taints.match_id, match.getId()));
		}
		PusherManager.pushEvent(start);
		PusherManager.pushMatchStartEvent(start);
		return getState();
	}

	@POST
	@Path("endGame")
	public ExternalBasketliveState endGame() {
		// Closes the current period with a Stop without opening another one.
		LastEvent event = match.getLastEvent();
		int period = event.getPeriod();
		Stop se = EntityFactory.construct(Stop.class, period, match);
		PusherManager.pushEvent(se);
		return getState();
	}
	
	@POST
	@Path("finishGame")
	public ExternalBasketliveState finishGame() {
		// An already finished match is first set back to unfinished, and that change is pushed. So
		// `finishMatch` runs from the unfinished state on every call.
		if (match.isFinished()) {
			match.setFinished(false);
			PusherManager.pushMatchFinishedChange(match.getId(), match.isFinished());
		}
		MatchResultWrapper mrw = new MatchResultWrapper(match);
		mrw.finishMatch(null);
		return getState();
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Actions
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static class GoalPayload {
		int        playerId;
		int        value;
		Goal.Actor actor;
		int        period;
	}
	
	@POST
	@Path("actions/goal")
	public ExternalBasketliveState goal(GoalPayload goalPayload) {
		// Builds a goal template from the actor, period and match, adds the scorer id and value,
		// and creates the goal through `GoalUtils.liveGoal`. The new goal is then queued to
		// `SolidTangoQueue` with the edition's cup.
		GoalUtils.GoalTemplate gt = new GoalUtils.GoalTemplate(goalPayload.actor, goalPayload.period, match);
		gt = gt.scorerId(goalPayload.playerId).value(goalPayload.value);
		Goal g = GoalUtils.liveGoal(gt);
		SolidTangoQueue.goalWasMade(match.getEdition().getCup(), g, match);
		return this.getState();
	}
	
	public static class TimeoutPayload {
		Goal.Actor actor;
		int        period;
	}

	@POST
	@Path("actions/timeout")
	public ExternalBasketliveState timeout(TimeoutPayload timeoutPayload) {
		// Only constructs the timeout. The response is rebuilt from the match's stored events.
		Timeout to = EntityFactory.construct(Timeout.class, timeoutPayload.actor, timeoutPayload.period, match);
		return this.getState();
	}
	
	public static class PlayerFoulPayload {
		Goal.Actor actor;
		int        period;
		int playerId;
		PlayerFoul.PlayerFoulType foulType;
	}

	@POST
	@Path("actions/playerFoul")
	public ExternalBasketliveState playerFoul(PlayerFoulPayload playerFoulPayload) {
		// The shirt number is copied from the match player with the given id. The home team is
		// used when the actor is `home`, and the away team for any other actor. If no player
		// matches, no shirt number is set.
		PlayerFoul pf = EntityFactory.construct(PlayerFoul.class, playerFoulPayload.foulType, playerFoulPayload.actor, playerFoulPayload.period, match);
		pf.setPlayerId(playerFoulPayload.playerId);
		Team t = (Team) (playerFoulPayload.actor == Goal.Actor.home ? match.getHomeTeam() : match.getAwayTeam());
		List<MatchPlayerWrapper> mpws = new MatchPlayersWrapper(match).getPlayers(t);
		for (MatchPlayerWrapper mpw: mpws) {
			if (mpw.getId() == playerFoulPayload.playerId) {
				pf.setShirtNumber(mpw.getShirtNr());
			}
		}
		return this.getState();
	}

	public static class LeaderFoulPayload {
		Goal.Actor actor;
		int        period;
		LeaderFoul.LeaderFoulType foulType;
	}

	@POST
	@Path("actions/leaderFoul")
	public ExternalBasketliveState leaderFoul(LeaderFoulPayload leaderFoulPayload) {
		@SuppressWarnings("unused")
		LeaderFoul lf = EntityFactory.construct(LeaderFoul.class, leaderFoulPayload.actor, null, leaderFoulPayload.foulType, leaderFoulPayload.period, match);
		return this.getState();
	}


	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Data
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@GET
	@Path("state")
	public ExternalBasketliveState getState() {
		return ExternalBasketliveState.make(this.match);
	}
	
	/**
	 * One constant for each event kind that `ExternalBasketliveEvent.make` maps.
	 */
	public enum ExternalBasketliveEventType {
		LeaderFoul,
		PlayerFoul,
		Goal,
		Timeout,
		Start,
		Stop,
	}
	
	/**
	 * `goalValue` and `playerId` are boxed, so they stay null for kinds that do not fill them.
	 * `time` and `relativeTime` hold the long values read through `getTime()`.
	 */
	public static class ExternalBasketliveEvent {
		public ExternalBasketliveEventType type;
		public int          id;
		public Goal.Actor   actor;
		public Integer      goalValue;
		public Integer      playerId;
		public int          period;
		public long         time;
		public long         relativeTime;
		public LeaderFoul.LeaderFoulType leaderFoulType;
		public PlayerFoul.PlayerFoulType playerFoulType;
		
		/**
		 * Checks the kinds in a fixed order, and the first match builds the result. Any other
		 * event kind gives null, which `ExternalBasketliveState.make` skips.
		 */
		public static ExternalBasketliveEvent make(Match match, BaseEvent event) {
			if (event instanceof LeaderFoul) {
				ExternalBasketliveEvent e = new ExternalBasketliveEvent();
				e.id = event.getId();
				e.type = ExternalBasketliveEventType.LeaderFoul;
				e.actor = ((LeaderFoul)event).getActor();
				e.period = event.getPeriod();
				e.time = event.getTime().getTime();
				e.relativeTime = event.getRelativeTime().getTime();
				e.leaderFoulType = ((LeaderFoul)event).getFoulType();
				return e;
			}
			if (event instanceof PlayerFoul) {
				ExternalBasketliveEvent e = new ExternalBasketliveEvent();
				e.id = event.getId();
				e.type = ExternalBasketliveEventType.PlayerFoul;
				e.actor = ((PlayerFoul)event).getActor();
				e.playerId = ((PlayerFoul)event).getPlayerId();
				e.period = event.getPeriod();
				e.time = event.getTime().getTime();
				e.relativeTime = event.getRelativeTime().getTime();
				e.playerFoulType = ((PlayerFoul)event).getFoulType();
				return e;
			}
			if (event instanceof Goal) {
				ExternalBasketliveEvent e = new ExternalBasketliveEvent();
				e.id = event.getId();
				e.type = ExternalBasketliveEventType.Goal;
				e.actor = ((Goal)event).getActor();
				e.playerId = ((Goal)event).getScorerId();
				e.period = event.getPeriod();
				e.time = event.getTime().getTime();
				e.relativeTime = event.getRelativeTime().getTime();
				e.goalValue = ((Goal)event).getValue();
				return e;
			}
			if (event instanceof Timeout) {
				ExternalBasketliveEvent e = new ExternalBasketliveEvent();
				e.id = event.getId();
				e.type = ExternalBasketliveEventType.Timeout;
				e.actor = ((Timeout)event).getActor();
				e.period = event.getPeriod();
				e.time = event.getTime().getTime();
				e.relativeTime = event.getRelativeTime().getTime();
				return e;
			}
			if (event instanceof Start) {
				ExternalBasketliveEvent e = new ExternalBasketliveEvent();
				e.id = event.getId();
				e.type = ExternalBasketliveEventType.Start;
				e.period = event.getPeriod();
				e.time = event.getTime().getTime();
				e.relativeTime = event.getRelativeTime().getTime();
				return e;
			}
			if (event instanceof Stop) {
				ExternalBasketliveEvent e = new ExternalBasketliveEvent();
				e.id = event.getId();
				e.type = ExternalBasketliveEventType.Stop;
				e.period = event.getPeriod();
				e.time = event.getTime().getTime();
				e.relativeTime = event.getRelativeTime().getTime();
				return e;
			}
			return null;
		}
	}
	
	/**
	 * Its scores, counters and flags are filled only by `make`. Unless `make` sets them, the
	 * numbers stay 0 and the lists stay empty.
	 */
	public static class ExternalBasketliveState {
		List<ExternalBasketliveEvent> events;
		int         homeScore;
		int         awayScore;
		int         period;
		int         half;
		int         homeTimeoutsInHalf;
		int         awayTimeoutsInHalf;
		List<PlayerFoul.PlayerFoulType> homeTeamFouls = new ArrayList<PlayerFoul.PlayerFoulType>();
		List<PlayerFoul.PlayerFoulType> awayTeamFouls = new ArrayList<PlayerFoul.PlayerFoulType>();
		List<LeaderFoul.LeaderFoulType> homeTeamleaderFouls = new ArrayList<LeaderFoul.LeaderFoulType>();
		List<LeaderFoul.LeaderFoulType> awayTeamleaderFouls = new ArrayList<LeaderFoul.LeaderFoulType>();
		HashListMap<Integer, PlayerFoul.PlayerFoulType> playerFouls = new HashListMap<Integer, PlayerFoul.PlayerFoulType>();
		boolean isStopped;
		boolean isLive;
		boolean isFinished;
		
		public static ExternalBasketliveState make(Match match) {
			// The rule template's period count decides how periods group into halves for the
			// timeout count.
			int periodCount = match.getRuleTemplate().getPeriodCount();
			List<BaseEvent> _events = BaseEventImpl.getEventsForMatch(match.getId());
			ExternalBasketliveState state = new ExternalBasketliveState();
			// The `-1` starting values differ from any positive half or period number, so the
			// first mapped event always resets both counters.
			int countingTimeoutsInHalf = -1;
			int collectingFoulsForPeriod = -1;
			state.events = new ArrayList<ExternalBasketliveEvent>();
			for (BaseEvent be: _events) {
				ExternalBasketliveEvent extevent = ExternalBasketliveEvent.make(match, be);
				
				if (extevent != null) {
					state.events.add(extevent);

					// After the loop, `period` and `half` are those of the last mapped event. With
					// no mapped events, both stay 0.
					state.period = extevent.period;
					int currentHalf = periodToHalf(extevent.period, periodCount);
					state.half = currentHalf;

					if (extevent.type == ExternalBasketliveEventType.Goal) {
						if (extevent.actor == Goal.Actor.home) state.homeScore += extevent.goalValue;
						if (extevent.actor == Goal.Actor.away) state.awayScore += extevent.goalValue;
					}
					
					// Check if we are in a new half
					if (countingTimeoutsInHalf != currentHalf) {
						// Timeouts are counted per half. Example with four periods: home timeouts
						// in periods 1 and 2 give 2, and the first event in period 3 resets the
						// count to 0.
						countingTimeoutsInHalf = currentHalf;
						state.homeTimeoutsInHalf = 0;
						state.awayTimeoutsInHalf = 0;
					}
					if (extevent.type == ExternalBasketliveEventType.Timeout) {
						if (extevent.actor == Goal.Actor.home) state.homeTimeoutsInHalf++;
						if (extevent.actor == Goal.Actor.away) state.awayTimeoutsInHalf++;
					}

					// Check if we are in a new period
					if (collectingFoulsForPeriod != extevent.period) {
						// Team fouls are counted per period and cleared by any event whose period
						// differs from the last one seen. Leader fouls and `playerFouls` are not
						// cleared, so they cover the whole match.
						collectingFoulsForPeriod = extevent.period;
						state.homeTeamFouls.clear();
						state.awayTeamFouls.clear();
					}
					if (extevent.type == ExternalBasketliveEventType.PlayerFoul) {
						if (extevent.actor == Goal.Actor.home) state.homeTeamFouls.add(extevent.playerFoulType);
						if (extevent.actor == Goal.Actor.away) state.awayTeamFouls.add(extevent.playerFoulType);
						// Each foul type is also recorded under the fouling player's id.
						state.playerFouls.add(extevent.playerId, extevent.playerFoulType);
					}
					if (extevent.type == ExternalBasketliveEventType.LeaderFoul) {
						if (extevent.actor == Goal.Actor.home) state.homeTeamleaderFouls.add(extevent.leaderFoulType);
						if (extevent.actor == Goal.Actor.away) state.awayTeamleaderFouls.add(extevent.leaderFoulType);
					}
					// `isStopped` follows the last Start or Stop in event order. With neither, it
					// stays false.
					if (extevent.type == ExternalBasketliveEventType.Start) {
						state.isStopped = false;
					}
					if (extevent.type == ExternalBasketliveEventType.Stop) {
						state.isStopped = true;
					}
				}
			}
			
			// `isLive` comes from the cached match, while `isFinished` is read from the match
			// itself.
			state.isLive = match.getCachedMatch().isLive();
			state.isFinished = match.isFinished();
			
			return state;
		}

		// Maps a period to its half; with four periods, periods 1-2 and 3-4 form the two halves
		private static int periodToHalf(int period, int periodCount) {
			// Example: with four periods, period 5 maps to half 3, so timeouts reset again. With
			// any other period count, each period is its own half.
			if (periodCount == 4) {
				if (period == 1) return 1;
				if (period == 2) return 1;
				if (period == 3) return 2;
				if (period == 4) return 2;
				else return period - 2;
			}
			return period;
		}
	}

}
