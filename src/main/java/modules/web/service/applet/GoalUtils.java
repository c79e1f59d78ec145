/*
 * Records a live goal from a chained template and announces it, and removes a goal and announces
 * the corrected score. GoalTemplate collects the acting side, period, match and points, plus an
 * optional scorer and assist given either by shirt number or by player id. liveGoal builds the
 * goal entity and resolves those players against the acting side's team. It then pushes the event
 * and sends the goal and the match's home and away totals to the SolidTango and Streamify queues.
 * removeGoal loads a goal by id, removes it, pushes the removal and sends the recomputed totals to
 * the same queues.
 */
package modules.web.service.applet;

import common.pusher.PusherManager;
import common.solidtango.SolidTangoQueue;
import common.streamify.StreamifyQueue;

import java.util.List;

import modules.EntityFactory;
import modules.cup.iface.Match;
import modules.cup.iface.Player;
import modules.cup.iface.Team;
import modules.cup.impl.MatchPlayerWrapper;
import modules.cup.impl.MatchPlayersWrapper;
import modules.cup.impl.PlayerImpl;
import modules.cup.results.iface.Goal;
import modules.cup.results.impl.GoalImpl;
import modules.cup.wrap.MatchResultWrapper;

public class GoalUtils {
	/**
	 * Each setter returns this so calls chain, e.g. new GoalTemplate(home, 1,
	 * m).scorer(10).assist(7); a null scorer or assist field means that part was not given.
	 */
	public static class GoalTemplate {
		Goal.Actor actor;
		int period;
		Match match;
		public GoalTemplate( Goal.Actor actor, int period, Match match ) {
			this.actor = actor;
			this.period = period;
			this.match = match;
		}
		public GoalTemplate scorerId( int playerId ) {
			scorerPlayerId = playerId;
			return this;
		}
		public GoalTemplate scorer( int scorerShirtNumber ) {
			this.scorerShirtNumber = scorerShirtNumber;
			return this;
		}
		public GoalTemplate assist( int assistShirtNumber ) {
			this.assistShirtNumber = assistShirtNumber;
			return this;
		}
		public GoalTemplate assistId( int assistPlayerId ) {
			this.assistPlayerId = assistPlayerId;
			return this;
		}
		public GoalTemplate value( int value ) {
			this.value = value;
			return this;
		}
		/**
		 * Points default to 1 when value() is never called; MatchService also assigns this field
		 * directly from the same package.
		 */
		int value = 1;
		/**
		 * A shirt number and a player id may both be set; liveGoal applies the number first and
		 * the id second, so a matching id overrides the scorer or assist chosen by number.
		 */
		Integer scorerShirtNumber;
		Integer scorerPlayerId;
		Integer assistShirtNumber;
		Integer assistPlayerId;
	}

	public static Goal liveGoal( GoalTemplate gt ) {
		Goal g = EntityFactory.construct( GoalImpl.class, gt.actor, gt.period, gt.match );
		g.setValue(gt.value);
		if( gt.scorerShirtNumber != null ) {
			Team t = null;
			// The lookup team is the home team only for the home actor; any other actor uses the
			// away team.
			if( gt.actor == Goal.Actor.home ) {
				t = (Team) gt.match.getHomeTeam();
			}
			else {
				t = (Team) gt.match.getAwayTeam();
			}
			// The shirt number is stored next to whatever player findPlayer returns for it.
			Player player = PlayerImpl.findPlayer(t, gt.scorerShirtNumber);
			g.setScorer(player);
			g.setScorerNumber(gt.scorerShirtNumber);
		}
		if( gt.scorerPlayerId != null ) {
			Team t = null;
			if( gt.actor == Goal.Actor.home ) {
				t = (Team) gt.match.getHomeTeam();
			}
			else {
				t = (Team) gt.match.getAwayTeam();
			}
			// Scans every match player of that team without stopping early, so if several entries
			// share the id the last one wins; if none match, the scorer stays as set by shirt
			// number or unset.
			List<MatchPlayerWrapper> mpws = new MatchPlayersWrapper( gt.match ).getPlayers(t);
			for( MatchPlayerWrapper mpw: mpws ) {
				if( mpw.getId() == gt.scorerPlayerId ) {
					g.setScorer(mpw);
					g.setScorerNumber(mpw.getShirtNr());
				}
			}
		}
		// assist
		if( gt.assistShirtNumber != null ) {
			Team t = null;
			if( gt.actor == Goal.Actor.home ) {
				t = (Team) gt.match.getHomeTeam();
			}
			else {
				t = (Team) gt.match.getAwayTeam();
			}
			Player player = PlayerImpl.findPlayer(t, gt.assistShirtNumber);
			g.setAssistPlayer(player);
			g.setAssistNumber(gt.assistShirtNumber);
		}
		if( gt.assistPlayerId != null ) {
			Team t = null;
			if( gt.actor == Goal.Actor.home ) {
				t = (Team) gt.match.getHomeTeam();
			}
			else {
				t = (Team) gt.match.getAwayTeam();
			}
			List<MatchPlayerWrapper> mpws = new MatchPlayersWrapper( gt.match ).getPlayers(t);
			for( MatchPlayerWrapper mpw: mpws ) {
				if( mpw.getId() == gt.assistPlayerId ) {
					g.setAssistPlayer(mpw);
					g.setAssistNumber(mpw.getShirtNr());
				}
			}
		}
		// Pushing comes after scorer and assist are filled in, so the broadcast event already
		// carries them.
		PusherManager.pushEvent(g);
		SolidTangoQueue.goalWasMade(gt.match.getEdition().getCup(), g, gt.match );
		// A new MatchResultWrapper is built after the goal exists, and its home and away totals
		// are what both queues receive.
		MatchResultWrapper mrw = new MatchResultWrapper(gt.match);
		SolidTangoQueue.result(gt.match.getEdition().getCup(), gt.match, mrw.getResult(Goal.Actor.home), mrw.getResult(Goal.Actor.away) );
		StreamifyQueue.result( gt.match.getEdition().getCup(), gt.match, mrw.getResult(Goal.Actor.home), mrw.getResult(Goal.Actor.away) );
		return g;
	}
	public static void removeGoal(int gid) {
		GoalImpl goal = (GoalImpl)GoalImpl.SQL.getEntity( gid );
		// The match is read before remove() so the score can still be recomputed and sent after
		// the goal is gone.
		Match match = goal.getMatch();
		goal.remove();
		PusherManager.pushEventRemoved(gid, goal.getMatchId());
		MatchResultWrapper mrw = new MatchResultWrapper(match);
		SolidTangoQueue.result(match.getEdition().getCup(), match, mrw.getResult(Goal.Actor.home), mrw.getResult(Goal.Actor.away));
		StreamifyQueue.result(match.getEdition().getCup(), match, mrw.getResult(Goal.Actor.home), mrw.getResult(Goal.Actor.away));
	}
}
