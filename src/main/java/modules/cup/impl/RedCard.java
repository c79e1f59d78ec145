/*
 * Reads red-card rows from the shared actor-event view and looks them up by team, by match and
 * actor, by player, or by edition and subcup. Each finder passes RedCard.class as its last
 * argument to fill the class=%d placeholder, so only rows of this event class come back. Whether a
 * card came from yellow cards, whether it is validated and the penalty part of its name all come
 * from the tournament penalty found for the card, with false or null when there is none.
 */
package modules.cup.impl;

import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.name.Name;
import common.name.composite.CompositeName;
import common.name.composite.NameHolder;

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
@EntityTable ("cm.actorEvents")
public class RedCard extends ActorEventImpl {
	private static final long serialVersionUID = 5845684975615150245L;

	
	// The actor argument is passed first to fill this filter, ahead of the match id and the class.
	@Cached (Taints.results)
	@Filter(value="actor='%s'") 
	private static final Query byMatchAndActor = new Query(RedCard.class, 0,
			"SELECT * FROM cm.entityView_actorEvents WHERE matchId = %d AND class=%d");

	@Cached (Taints.results)
	private static final Query byTeam = new Query(RedCard.class, 2,
			"SELECT * FROM cm.entityView_actorEvents AS e, cash.matchActors AS ma \t\t\t" +
			"WHERE e.actor = ma.role AND e.matchId = ma.matchId AND ma.entityId = %d AND e.class = %d");

	@Cached (Taints.results)
	private static final Query byPlayer = new Query(RedCard.class, 3,
			"SELECT * FROM cm.entityView_actorEvents AS e WHERE e.playerId = %d AND e.class = %d");
	@Cached (Taints.results)
	private static final Query byEditionAndSubcup = new Query(RedCard.class, 4,
			"SELECT * FROM cm.entityView_actorEvents, cash.matches WHERE matches.matchId = " +
			"entityView_actorEvents.matchId " +
			"\tAND editionid = %d " +
			"AND subcupId = %d " +
			"AND class=%d");
	
	public static List<RedCard> getCards(Team team) {
		return byTeam.getEntities (RedCard.class, team, RedCard.class);
	}
	public static List<RedCard> getCards (Match match, Goal.Actor actor) {
		return byMatchAndActor.getEntities (RedCard.class, actor, match, RedCard.class);
	}
	public static List<RedCard> getCards (Player player) {
		return byPlayer.getEntities (RedCard.class, player, RedCard.class);
	}
	public static List<RedCard> getCards (Edition ed, SubCup sub) {
		return byEditionAndSubcup.getEntities (RedCard.class, ed, sub, RedCard.class);
	}
	
	public RedCard (DataSet ds) {
		super(ds);
	}
	public boolean isFromYellowCards() {
		// A card without a recorded penalty counts as not coming from yellow cards.
		TournamentPenalty penalty = TournamentPenaltyImpl.getPenalty (this);
		if (penalty == null) {
			return false;
		}
		return penalty.isFromYellowCards();
	}
	public boolean isValidated () {
		// Without a penalty the card is treated as not validated.
		TournamentPenalty penalty = TournamentPenaltyImpl.getPenalty (this);
		if (penalty != null) {
			return penalty.isValidated();
		}
		return false;
	}
	@Override
	public Name getName() {
		// Builds on the parent's composite name and adds a penalty part, which is empty (null)
		// when no penalty exists.
		CompositeName name = (CompositeName) super.getName();
		name.add ("penalty", new NameHolder () {
			@Override
			public Name get() {
				TournamentPenalty penalty = TournamentPenaltyImpl.getPenalty (RedCard.this);
				if (penalty != null) {
					return penalty.getName();
				}
				return null;
			}
		});
		return name;
	}

}
