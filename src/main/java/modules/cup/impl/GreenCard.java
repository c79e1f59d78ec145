/*
 * Green-card events stored in cm.actorEvents, with two cached lookups that read the actor-event
 * view and pass GreenCard.class as the class value to pick out this kind of event.
 */
package modules.cup.impl;

import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;
import db.Filter;
import db.Query;

import java.util.List;

import modules.common.EntityTable;
import modules.cup.iface.Match;
import modules.cup.iface.Team;
import modules.cup.results.iface.Goal;

@Taint(Taints.results)
@Cached(Taints.results)
@EntityTable("cm.actorEvents")
public class GreenCard extends ActorEventImpl{

	private static final long serialVersionUID = 5845684975615150245L;

	/**
	 * The placeholders take a match id and a class, and rows are then filtered by actor. getCards
	 * passes the actor ahead of the match and class.
	 */
	@Cached(Taints.results)
	@Filter("actor='%s'")
	private static final Query byMatchAndActor   = new Query(GreenCard.class, 0,  "SELECT * FROM cm.entityView_actorEvents WHERE matchId = %d AND class=%d");

	/**
	 * Joins events to cash.matchActors on match and role, so a team gets the cards given to
	 * whichever role it played in each match.
	 */
	@Cached(Taints.results)
	private static final Query byTeam   = new Query(GreenCard.class, 2,  "SELECT * FROM cm.entityView_actorEvents AS e, cash.matchActors AS ma " +
			"\t\t\tWHERE e.actor = ma.role AND e.matchId = ma.matchId AND ma.entityId = %d AND e.class = %d");

	public static List<GreenCard> getCards(Team team){
		return byTeam.getEntities(GreenCard.class,team,GreenCard.class);
	}

	public static List<GreenCard> getCards(Match match, Goal.Actor actor){
		return byMatchAndActor.getEntities(GreenCard.class,actor,match,GreenCard.class);
	}

	public GreenCard(DataSet ds) {
		super(ds);
	}
}
