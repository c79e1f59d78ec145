/*
 * Manages suspensions that follow a red card, whether given directly or reached through repeated
 * yellow cards for one shirt number in a match, together with the cards tied to them. Static
 * helpers create cards for the home or away team of a match, resolve the player by shirt number,
 * and build a penalty row alongside each red card. Removal and shirt number changes can cascade
 * across the red card and the yellow cards grouped under one penalty. An instance stores only ids
 * and loads its cards, match and team on demand. Whether a penalty covers a match is worked out
 * from the team's match list, in the order the match cache returns it.
 */
package modules.cup.impl;

import common.Util;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.name.Name;
import common.name.composite.CompositeName;
import common.name.composite.NameHolder;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.Entity;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Match;
import modules.cup.iface.Player;
import modules.cup.iface.Team;
import modules.cup.iface.TournamentPenalty;
import modules.cup.results.iface.Goal;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchCache;
import modules.cup.wrap.MatchTimeWrapper;

@Taint(Taints.results)
@Cached(Taints.results)
@EntityTable("cm.tournamentPenalties")
public class TournamentPenaltyImpl extends EntityImpl implements TournamentPenalty {
	private static final long serialVersionUID = 7566225664707252278L;
	@Cached(Taints.results)
	public static final Query SQL = new Query(TournamentPenaltyImpl.class, 0, "SELECT * FROM cm.entityView_tournamentPenalties WHERE id = %d");
	@Cached(Taints.results)
	private static final Query byCard = new Query(TournamentPenaltyImpl.class, 1, "SELECT * FROM cm.entityView_tournamentPenalties WHERE redCardId = %d");
	@Cached(Taints.results)
	private static final Query byTeam = new Query(TournamentPenaltyImpl.class, 2, "SELECT * FROM cm.entityView_tournamentPenalties WHERE teamId = %d");

	private int redCardId;
	private int numberOfMatches;
	private int matchId;
	private int teamId;
	private boolean validated;
	private String notes;
	private int shirtNr;
	/**
	 * Ids of the yellow cards recorded for this penalty; null or empty when none were set.
	 */
	private int[] yellowCards;

	public static List<TournamentPenalty> getPenalties(Match match, Goal.Actor actor) {
		List<TournamentPenalty> penalties = new ArrayList<TournamentPenalty>();
		// Only a Team side is checked; if the chosen side is any other kind of entity, the result
		// stays empty.
		Entity matchActor = actor == Goal.Actor.home ? match.getHomeTeam() : match.getAwayTeam();
		if(matchActor instanceof Team) {
			Team team = (Team)matchActor;
			List<TournamentPenalty> allPenalties = getPenalties(team);
			for(TournamentPenalty penalty : allPenalties) {
				if(penalty.isActive(match))
					penalties.add(penalty);
			}
		}
		return penalties;
	}
	public static List<TournamentPenalty> getConfirmedPenalties(Match match, Goal.Actor actor) {
		// The converter returns the penalty itself when it is validated and null otherwise.
		return Util.filterList(getPenalties(match, actor), new Util.Converter<TournamentPenalty, TournamentPenalty>() {
			@Override
			public TournamentPenalty convert(TournamentPenalty s) {
				if(s.isValidated()) 
					return s;
				return null;
			}
		});
	}
	public static List<TournamentPenalty> getPenalties(Team team) {
		return byTeam.getEntities(TournamentPenalty.class, team);
	}

	public static TournamentPenalty getPenalty(RedCard card) {
		return (TournamentPenalty)byCard.getEntity(card);
	}

	public static YellowCard createYellowCard(Match match, Goal.Actor actor, int shirtNr, int period) {
		YellowCard card = EntityFactory.construct(YellowCard.class, actor, period, match);
		Team t = (Team) (actor == Goal.Actor.home ? match.getHomeTeam() : match.getAwayTeam());
		Player player = PlayerImpl.findPlayer(t, shirtNr);
		card.setPlayer(player);
		card.setShirtNumber(shirtNr);
		
		// Take a template count of 3: a red card and penalty are built once the list of yellow
		// cards for this shirt number in this match holds 3 or more entries, since size > 2. A
		// count of 0 or 1 never builds one here. The red card copies the yellow card's actor,
		// period, player and shirt number. Its penalty lasts one match and records the listed
		// yellow cards.
		int count = match.getRuleTemplate().getYellowCardPenaltyCount();
		List<YellowCard> cards = YellowCard.getCards(match, actor, shirtNr);
		if(count > 1 && cards.size() > count - 1) {
			RedCard redCard = EntityFactory.construct(RedCard.class, actor, period, match);
			redCard.setPlayer(player);
			redCard.setShirtNumber(shirtNr);
			TournamentPenalty penalty = EntityFactory.construct(TournamentPenaltyImpl.class, redCard, match, t, shirtNr);
			penalty.setNumberOfMatches(1);
			penalty.setYellowCards(cards);
		}
		return card;
	}

	public static RedCard createRedCard(Match match, Goal.Actor actor, int shirtNr, int period) {
		RedCard card = EntityFactory.construct(RedCard.class, actor, period, match);
		Team t = (Team) (actor == Goal.Actor.home ? match.getHomeTeam() : match.getAwayTeam());
		Player player = PlayerImpl.findPlayer(t, shirtNr);
		card.setPlayer(player);
		card.setShirtNumber(shirtNr);
		// Every red card made here gets its own penalty row, set to one match.
		TournamentPenalty penalty = EntityFactory.construct(TournamentPenaltyImpl.class, card, match, t, shirtNr);
		penalty.setNumberOfMatches(1);
		return card;
	}

	public static GreenCard createGreenCard(Match match, Goal.Actor actor, int shirtNr, int period) {
		GreenCard card = EntityFactory.construct(GreenCard.class, actor, period, match);
		Team t = (Team) (actor == Goal.Actor.home ? match.getHomeTeam() : match.getAwayTeam());
		Player player = PlayerImpl.findPlayer(t, shirtNr);
		card.setPlayer(player);
		card.setShirtNumber(shirtNr);
		return card;
	}

	public static void removeYellowCard(YellowCard card, boolean cascade) {
		// With cascade on a card that belongs to a penalty, the penalty's red card and every
		// yellow card it lists are removed. Otherwise only this card is removed.
		if (card.isInvolvedInPenalty() && cascade) {
			TournamentPenalty penalty = card.getPenalty();
			penalty.getRedCard().remove();
			for (YellowCard c : penalty.getYellowCards()) {
				c.remove();
			}
		} else {
			card.remove();
		}
	}

	public static void removeRedCard(RedCard card, boolean cascade) {
		TournamentPenalty penalty = getPenalty(card);
		// With cascade, the yellow cards recorded on the card's penalty are removed before the red
		// card itself.
		if (cascade) {
			for (YellowCard c : penalty.getYellowCards()) {
				c.remove();
			}
		}
		card.remove();
	}

	public static void setShirtNumber(RedCard card, int shirtNr) {
		// Moves the penalty, all of its yellow cards and the red card to the new shirt number.
		// Each one also gets the player found under that number in the carded side's team.
		TournamentPenalty penalty = getPenalty(card);
		Match match = card.getMatch();
		Goal.Actor actor = card.getActor();
		Team t = (Team) (actor == Goal.Actor.home ? match.getHomeTeam() : match.getAwayTeam());
		Player player = PlayerImpl.findPlayer(t, shirtNr);
		penalty.setShirtNumber(shirtNr);
		for (YellowCard c : penalty.getYellowCards()) {
			c.setShirtNumber(shirtNr);
			c.setPlayer(player);
		}
		card.setShirtNumber(shirtNr);
		card.setPlayer(player);
	}

	public static void setShirtNumber(YellowCard card, int shirtNr, boolean cascade) {
		Match match = card.getMatch();
		Goal.Actor actor = card.getActor();
		Team t = (Team) (actor == Goal.Actor.home ? match.getHomeTeam() : match.getAwayTeam());
		Player player = PlayerImpl.findPlayer(t, shirtNr);
		// Without cascade, or when the card belongs to no penalty, only this card changes.
		if (card.isInvolvedInPenalty() && cascade) {
			TournamentPenalty penalty = card.getPenalty();
			penalty.setShirtNumber(shirtNr);
			RedCard red = penalty.getRedCard();
			red.setShirtNumber(shirtNr);
			red.setPlayer(player);
			for (YellowCard c : penalty.getYellowCards()) {
				c.setShirtNumber(shirtNr);
				c.setPlayer(player);
			}
		} else {
			card.setShirtNumber(shirtNr);
			card.setPlayer(player);
		}
	}

	public TournamentPenaltyImpl(DataSet rs) {
		super(rs);
		this.redCardId = rs.getInt("redCardId");
		this.yellowCards = rs.getIntArray("yellowcards");
		this.numberOfMatches = rs.getInt("numberOfMatches");
		this.validated = rs.isTrue("validated");
		this.teamId = rs.getInt("teamid");
		this.shirtNr = rs.getInt("shirtNr");
		this.notes = rs.getString("notes");
		this.matchId = rs.getInt("matchId");
	}

	@Override
	public RedCard getRedCard() {
		return (RedCard) RedCard.SQL.getEntity(redCardId);
	}

	@Override
	public List<YellowCard> getYellowCards() {
		List<YellowCard> cards = new ArrayList<YellowCard>();
		if (yellowCards != null) {
			for (int cardId : yellowCards) {
				cards.add((YellowCard) YellowCard.SQL.getEntity(cardId));
			}
		}
		return cards;
	}

	@Override
	public int getNumberOfMatches() {
		return numberOfMatches;
	}

	@Override
	public void setNumberOfMatches(int numberOfMatches) {
		this.numberOfMatches = numberOfMatches;
		set("cm.tournamentPenalties", "numberOfMatches", numberOfMatches);
	}

	@Override
	public Match getMatch() {
		return (Match) MatchImpl.SQL.getEntity(matchId);
	}

	@Override
	public Calendar getDate() {
		return new MatchTimeWrapper(getMatch()).getDate();
	}

	@Override
	public Team getTeam() {
		return (Team) TeamImpl.SQL.getEntity(teamId);
	}

	@Override
	public boolean isValidated() {
		return validated;
	}

	@Override
	public void setValidated(boolean validated) {
		this.validated = validated;
		set("cm.tournamentPenalties", "validated", validated);
	}

	@Override
	public String getNotes() {
		return notes;
	}

	@Override
	public void setNotes(String notes) {
		this.notes = notes;
		set("cm.tournamentPenalties", "notes", notes);
	}

	@Override
	public int getShirtNbr() {
		return shirtNr;
	}

	@Override
	public void setYellowCards(List<YellowCard> cards) {
		// The id array is rebuilt from the given cards, so getYellowCards and isFromYellowCards
		// see the new set straight away.
		int[] ids = new int[cards.size()];
		for (int i = 0; i < cards.size(); i++) {
			ids[i] = cards.get(i).getId();
		}
		this.yellowCards = ids;
		set("cm.tournamentPenalties", "yellowcards", cards);
	}

	@Override
	public boolean isActive(Match match) {
		// Walks the team's matches: the penalty's own match sets the count to 1, each later match
		// adds one, and the walk stops at the asked match. Take the list [A, B, C] with the
		// penalty in A and numberOfMatches 1. Asking for B gives count 1, so true. Asking for C
		// gives 2, so false. Asking for A stops at 0, so false, as does any match listed before A.
		List<CachedMatch> matches = MatchCache.me().getTeamMatches(teamId);
		int count = 0;
		for (CachedMatch _match : matches) {
			if (_match.getMatchId() == match.getId()) {
				break;
			} else if (_match.getMatchId() == matchId) {
				count = 1;
			} else if (count > 0) {
				count++;
			}
		}
		return count > 0 && count <= numberOfMatches;
	}

	@Override
	public List<Match> getActive() {
		List<Match> active = new ArrayList<Match>();
		List<CachedMatch> matches = MatchCache.me().getTeamMatches(teamId);
		// The count starts at -1, so nothing counts until the penalty's match appears. That match
		// sets the count to 0 and is never added. The next numberOfMatches matches are collected,
		// for example only B for [A, B, C] with numberOfMatches 1.
		int count = -1;
		for (CachedMatch _match : matches) {
			if (_match.getMatchId() == matchId) {
				count = 0;
			} else if (count > -1) {
				count++;
			}
			if (count > 0 && count <= numberOfMatches) {
				active.add(_match.getMatch());
			}
		}
		return active;
	}

	@Override
	public Name getName() {
		CompositeName name = new CompositeName();
		name.add("match", NameHolder.entity(matchId, MatchImpl.class));
		name.add("team", NameHolder.entity(teamId, TeamImpl.class));
		name.add("card", NameHolder.entity(redCardId, RedCard.class));
		name.add("numberOfMatches", numberOfMatches);
		return name;
	}

	@Override
	public boolean isFromYellowCards() {
		// True only when at least one yellow card id is stored.
		return yellowCards != null && yellowCards.length > 0;
	}

	@Override
	public void setShirtNumber(int shirtNr) {
		this.shirtNr = shirtNr;
		set("cm.tournamentPenalties", "shirtNr", shirtNr);
	}

}
