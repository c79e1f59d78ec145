/*
 * Yellow card events read from the actor event view, with static lookups by match and side, shirt
 * number, team, player, and edition with sub-cup. Each lookup passes YellowCard.class for the
 * class placeholder so that only rows of this event class come back. A card can belong to a
 * tournament penalty whose yellowCards array holds its id.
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
import modules.cup.iface.Edition;
import modules.cup.iface.Match;
import modules.cup.iface.Player;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.cup.iface.TournamentPenalty;
import modules.cup.results.iface.Goal;

@Taint(Taints.results)
@Cached(Taints.results)
@EntityTable("cm.actorEvents")
public class YellowCard extends ActorEventImpl {

	private static final long serialVersionUID = 4147798734834213629L;
	
	/**
	 * Filter values come before SQL values: getCards passes actor for the filter, then match and
	 * class for the two placeholders.
	 */
	@Cached(Taints.results)
	@Filter("actor='%s'")
	private static final Query byMatchAndActor = new Query(YellowCard.class, 0, "SELECT * FROM cm.entityView_actorEvents WHERE matchId = %d AND class=%d");

	public static List<YellowCard> getCards(Match match, Goal.Actor actor) {
		return byMatchAndActor.getEntities(YellowCard.class, actor, match, YellowCard.class);
	}

	/**
	 * Arguments follow the filter order, shirt number then actor, before match and class.
	 */
	@Cached(Taints.results)
	@Filter( { "shirtNr=%d", "actor='%s'" })
	private static final Query byMatchAndActorAndShirtNbr = new Query(YellowCard.class, 1, "SELECT * FROM cm.entityView_actorEvents WHERE matchId = %d AND class=%d");

	public static List<YellowCard> getCards(Match match, Goal.Actor actor, int shirtNbr) {
		return byMatchAndActorAndShirtNbr.getEntities(YellowCard.class, shirtNbr, actor, match, YellowCard.class);
	}

	/**
	 * Joins events to match actors on side and match, so a team's cards are those given while it
	 * held the card's role.
	 */
	@Cached(Taints.results)
	private static final Query byTeam = new Query(
			YellowCard.class,
			2,
			"SELECT * FROM cm.entityView_actorEvents AS e, cash.matchActors AS ma " +
			"\t\t\tWHERE e.actor = ma.role AND e.matchId = ma.matchId AND ma.entityId = %d AND e.class = %d");

	public static List<YellowCard> getCards(Team team) {
		return byTeam.getEntities(YellowCard.class, team, YellowCard.class);
	}

	@Cached(Taints.results)
	private static final Query getPenalty = new Query(YellowCard.class, 3, "SELECT * FROM cm.tournamentPenalties WHERE %d = ANY (yellowCards)");

	@Cached(Taints.results)
	private static final Query byPlayer = new Query(YellowCard.class, 4, "SELECT * FROM cm.entityView_actorEvents AS e WHERE e.playerId = %d AND e.class = %d");

	public static List<YellowCard> getCards(Player player) {
		return byPlayer.getEntities(YellowCard.class, player, YellowCard.class);
	}


	@Cached(Taints.results)
	private static final Query byEditionAndSubcup = new Query(
			YellowCard.class,
			5,
			"SELECT * FROM cm.entityView_actorEvents, cash.matches WHERE matches.matchId = entityView_actorEvents.matchId " +
			"\tAND editionid = %d AND subcupId = %d AND class=%d");

	public static List<YellowCard> getCards(Edition edition, SubCup subCup) {
		return byEditionAndSubcup.getEntities(YellowCard.class, edition, subCup, YellowCard.class);
	}

	public YellowCard(DataSet ds) {
		super(ds);
	}

	@Override
    public void remove() {
        super.remove();
    }

	/**
	 * isInvolvedInPenalty relies on this being null when no penalty row contains this card's id.
	 */
	public TournamentPenalty getPenalty() {
		return (TournamentPenalty) getPenalty.getEntity(this);
	}

	public boolean isInvolvedInPenalty() {
		return getPenalty() != null;
	}
}
