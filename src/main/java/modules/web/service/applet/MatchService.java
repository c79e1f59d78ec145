/*
 * Serves the applet that drives a live match, choosing its work from the "type" parameter: start,
 * green, yellow or red card, goal, pause, stop, referee, undo or unfinish. The match comes from
 * "mid", and an unknown match gets a placeholder reply with no change made. For a known match the
 * cup id is put into the request context before any action runs. Card and goal actions call
 * ensureLastEvent first, so a Start is inserted when the match has no events yet or is paused.
 * Replies are children of resp.root, mostly an empty Dummy element.
 */
package modules.web.service.applet;

import common.Util;
import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.Taints;
import common.context.Context;
import common.pusher.PusherManager;
import common.solidtango.SolidTangoQueue;
import common.tree.TreeNode;

import db.Query;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import modules.EntityFactory;
import modules.cup.iface.Cup;
import modules.cup.iface.Match;
import modules.cup.iface.RuleTemplate;
import modules.cup.impl.GreenCard;
import modules.cup.impl.LastEvent;
import modules.cup.impl.MatchImpl;
import modules.cup.impl.RedCard;
import modules.cup.impl.TournamentPenaltyImpl;
import modules.cup.impl.YellowCard;
import modules.cup.results.iface.Goal;
import modules.cup.results.impl.Start;
import modules.cup.results.impl.Stop;
import modules.cup.wrap.MatchResultWrapper;
import modules.referee.iface.Referee;
import modules.web.core.WebRequest;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;

public class MatchService implements Service {

	/**
	 * Finds a referee by edition id and referee number; the %s slot receives each raw entry from
	 * the comma-separated rid parameter.
	 */
	private static final Query getReferee = new Query( MatchService.class, 1, "SELECT r.* FROM cm.entityView_referees AS r \t" +
	"WHERE r.editionid = %d AND r.refereenr = '%s'"
);

	private WebRequest wr;

	public MatchService(WebRequest wr) {
		this.wr = wr;
	}
	@Override
	public void service(ServiceResponse resp, Map<String, String> params) {

		// Integer.parseInt throws NumberFormatException when mid is missing or not numeric, so no
		// reply is built in that case.
		int matchid = Integer.parseInt(params.get("mid"));
		Match match = (Match)MatchImpl.SQL.getEntity(matchid);
		String action = params.get("type");
		// unknown match: reply with a placeholder
		if( match == null ) {
			// A goal request gets a Goal element with id 0 and the requested actor; every other
			// action, including an unknown one, gets a Dummy element.
			if( action.equals("goal")) {
				Goal.Actor actor = Goal.Actor.valueOf(params.get("a"));
				TreeNode goal = resp.root.addChild("Goal");
				goal.setAttribute("id", 0);
				goal.setAttribute("actor", actor );
			}
			else {
				resp.root.addChild("Dummy");
			}
			return;
		}
		Cup cup = match.getRound().getDivision().getEdition().getCup();

		// Set before the branches so anything called later in this request sees this match's cup.
		Context.getContext().setCupId( cup.getId() );
		if( action.equals("start") ) {
			LastEvent event = match.getLastEvent();
			// A start is recorded only when nothing has happened yet or the match is paused;
			// restarting from a pause also clears cached entries tainted by this match id, and a
			// Dummy reply is sent in every case.
			if( event == null || event.getState() == LastEvent.States.paused ) {
				int period = Integer.parseInt(params.get("p"));
				Start start = EntityFactory.construct( Start.class, period, match );
				if( event != null ) {
					CacheManager.me().broadcastClear( new CacheKey( match.getRound().getDivision().getEdition().getCup().getId(), Taints.match_id, new int[]{ match.getId() } ) );
				}
				PusherManager.pushEvent(start);
				PusherManager.pushMatchStartEvent(start);
			}
			resp.root.addChild("Dummy");
		}
		else if( action.equals("green") ) {

			// Guarantees a running match before the card is created; the card's shirt number is
			// converted with Util.toInt while the reply echoes the raw sn string.
			ensureLastEvent(match, params);

			Goal.Actor actor = Goal.Actor.valueOf(params.get("a"));
			int period = Integer.parseInt(params.get("p"));
			String sn = params.get("sn");
			String eventId = params.get("eid");
			GreenCard card = TournamentPenaltyImpl.createGreenCard( match, actor, Util.toInt(sn), period );
			TreeNode goal = resp.root.addChild("GreenCard");
			goal.setAttribute("shirtNr", sn );
			goal.setAttribute("actor", actor );
			PusherManager.pushEvent(card);
		}	
		else if( action.equals("yellow") ) {

			ensureLastEvent(match, params);

			Goal.Actor actor = Goal.Actor.valueOf(params.get("a"));
			int period = Integer.parseInt(params.get("p"));
			String sn = params.get("sn");
			String eventId = params.get("eid");
			YellowCard card = TournamentPenaltyImpl.createYellowCard( match, actor, Util.toInt(sn), period );
			TreeNode goal = resp.root.addChild("YellowCard");
			goal.setAttribute("shirtNr", sn );
			goal.setAttribute("actor", actor );
			PusherManager.pushEvent(card);
		}	
		else if( action.equals("red") ) {

			ensureLastEvent(match, params);

			Goal.Actor actor = Goal.Actor.valueOf(params.get("a"));
			int period = Integer.parseInt(params.get("p"));
			String sn = params.get("sn");
			String eventId = params.get("eid");
			RedCard card = TournamentPenaltyImpl.createRedCard( match, actor, Util.toInt(sn), period );
			TreeNode goal = resp.root.addChild("RedCard");
			goal.setAttribute("shirtNr", sn );
			goal.setAttribute("actor", actor );
			PusherManager.pushEvent(card);
		}		
		else if( action.equals("goal") ) {
			// The event returned here, which may be a freshly inserted Start, is what the score
			// guard below reads.
			LastEvent event = ensureLastEvent(match, params);
			Goal.Actor actor = Goal.Actor.valueOf(params.get("a"));
			// r is the client's current score for the acting side.
			int currentScore = new Integer(params.get("r"));
			int period = Integer.parseInt(params.get("p"));
			int value = 1;
			// The optional pv parameter overrides the default of 1 point.
			if( params.containsKey("pv") ) {
				value = Util.toInt(params.get("pv"));
			}
			// some guards
			List<RuleTemplate.PeriodTypes> periodTypes = match.getRuleTemplate().getPeriodTypes();
			int periodCount = match.getRuleTemplate().getPeriodCount();
			boolean penalty = false;
			// determine if we are into over- or extratime.
			if( periodCount >= (period+1) ) { // within the regular period count, check the period type
				if( period < periodTypes.size() && periodTypes.get(period) != RuleTemplate.PeriodTypes.period ) {
					penalty = true;
				}
			}
			else {
				penalty = true;
			}
			String sn = params.get("sn");
			String asn = params.get("asn");
			// Rejects the goal when the stored total for that side already exceeds r, e.g. stored
			// away 3 with r = 2 replies NoGoal, while r = 3 goes on to insert.
			if( actor == Goal.Actor.away ) {
				if( event.getAwayResult() > currentScore ) {
					TreeNode goal = resp.root.addChild("NoGoal");
					goal.setAttribute("message", "currentScore > score" );
					return; // no insert
				}	
			}
			else {
				if( event.getHomeResult() > currentScore ) {
					TreeNode goal = resp.root.addChild("NoGoal");
					goal.setAttribute("message", "currentScore > score" );
					return; // no insert
				}	
			}
			GoalUtils.GoalTemplate gt = new GoalUtils.GoalTemplate( actor, period, match );
			// Scorer and assist are attached only when their parameters are numeric; otherwise the
			// goal is stored without them.
			if( Util.isNumeric(sn) ) {
				Integer scorerNr = Util.toInt(sn);
				gt = gt.scorer(scorerNr);
			}
			if( Util.isNumeric(asn) ) {
				Integer assistNr = Util.toInt(asn);
				gt = gt.assist(assistNr);
			}
			gt.value = value;
			Goal g = GoalUtils.liveGoal( gt );
			TreeNode goal = resp.root.addChild("Goal");
			goal.setAttribute("id", g.getId() );
			goal.setAttribute("actor", actor );
			goal.setAttribute("points", value );

			// The penalties flag is written after the goal has been recorded.
			match.setPenalties(penalty);

			SolidTangoQueue.goalWasMade( cup, g, match );
		}
		else if( action.equals("pause") ) {
			LastEvent event = match.getLastEvent();
			// only a running match can be paused
			if( event != null && event.getState() == LastEvent.States.alive ) {
				int period = Integer.parseInt(params.get("p"));
				Stop stop = EntityFactory.construct( Stop.class, period, match );
				PusherManager.pushEvent(stop);
			}
			resp.root.addChild("Dummy");
		}
		else if( action.equals("stop") ) {
			// A match already finished is first reopened and the change pushed, and wasFinished is
			// passed on to finishMatch.
			resp.root.addChild("Dummy");
			boolean wasFinished = false;
			if( match.isFinished() ) {
				wasFinished = true;
				match.setFinished(false);
				PusherManager.pushMatchFinishedChange(match.getId(), match.isFinished());
				}
			MatchResultWrapper mrw = new MatchResultWrapper(match);
			int home = mrw.getResult(Goal.Actor.home);
			int away = mrw.getResult(Goal.Actor.away);
			// The final score defaults to the computed totals, and a numeric hs or as overrides
			// its side, e.g. computed 2-1 with hs=3 finishes 3-1.
			int hs = home;
			int as = away;
			String shs = params.get("hs");
			String sas = params.get("as");
			if( Util.isNumeric(shs) ) {
				hs = Integer.parseInt(shs);
			}
			if( Util.isNumeric(sas) ) {
				as = Integer.parseInt(sas);
			}
			mrw.finishMatch(hs, as, null, wasFinished );
		}
		else if( action.equals("referee") ) {
			// Referee numbers are paired in order with the rule template's referee positions; once
			// positions run out the rest get None, e.g. three ids and two positions give the third
			// None.
			String[] ids = params.get("rid").split(",");
			Iterator<Referee.RefereePositions> positionIt = match.getRuleTemplate().getRefereePositions().iterator();
			for( String id: ids ) {
				Referee r = (Referee)getReferee.getEntity( match.getEdition(), id);
				Referee.RefereePositions position = Referee.RefereePositions.None;
				if( positionIt.hasNext() ) {
					position = positionIt.next();
				}
				r.assignMatch(match, position);
			}
			resp.root.addChild("Dummy");
		}
		else if( action.equals("undo") ) {
			// Removal and the score broadcast that follows are done by GoalUtils.removeGoal.
			int gid = Integer.parseInt(params.get("gid"));
			GoalUtils.removeGoal( gid );
			resp.root.addChild("Dummy");
		}
		else if( action.equals("unfinish") ) {
			resp.root.addChild("Dummy");
		}
	}

	/**
	 * The last event is re-read after constructing the Start so the caller receives the new state;
	 * when the match is already running the existing event is returned unchanged.
	 */
	public LastEvent ensureLastEvent(Match match, Map<String, String> params) {
			// Insert a start if the match has no events yet or is paused.
			LastEvent event = match.getLastEvent();
			if( event == null || event != null && event.getState() == LastEvent.States.paused ) {
				int period = Integer.parseInt(params.get("p"));
				Start start = EntityFactory.construct( Start.class, period, match );
				event = match.getLastEvent();
				PusherManager.pushEvent(start);
				PusherManager.pushMatchStartEvent(start);
			}
			return event;
	}
}
