/*
 * Wraps an existing match so that it can be placed by team position within a conference, while
 * passing everything else through to the wrapped match. The team positions live in a separate
 * table; they are written through a database function and read back per match, with 0 when no row
 * exists. Most methods only delegate. The exceptions are getName, which returns an empty name, and
 * setFinished, which also sends a push notification. The static getMatches finds the matches
 * between two positions in either home/away order.
 */
package modules.cup.impl;

import common.cache.Taint;
import common.cache.TaintId;
import common.cache.Taints;
import common.name.Name;
import common.name.composite.CompositeName;
import common.pusher.PusherManager;

import db.DataSet;
import db.Query;

import java.util.List;

import modules.common.iface.Entity;
import modules.common.iface.Setting;
import modules.cup.iface.Conference;
import modules.cup.iface.Edition;
import modules.cup.iface.Match;
import modules.cup.iface.Round;
import modules.cup.iface.RuleTemplate;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchNumber;
import modules.web.website.iface.WebFile;

public class ConferenceMatch implements Match {
	private static final long serialVersionUID = 4296296065502802706L;
	
	/**
	 * Writes one position column; the column name is passed as a string in the third argument.
	 * Running it taints both the general cache and this match's entry.
	 */
	@Taint({Taints.general, Taints.match_id})
	@TaintId({-1, 0})
	private static final Query query01 = new Query(ConferenceMatch.class, 1, "SELECT cm.update_matchTeamPositions(0,%d,%d,'%s')");
	
	/**
	 * Sets the home and away positions in one call instead of two separate column writes.
	 */
	@Taint({Taints.general, Taints.match_id})
	@TaintId({-1, 0})
	private static final Query query02 = new Query(ConferenceMatch.class, 2, "SELECT cm.update_matchTeamPositions(0,%d,%d,%d)");
	
	private static final Query getPositions = new Query(ConferenceMatch.class, 3, "SELECT * FROM cm.matchTeamPOsitions WHERE matchId = %d");

	/**
	 * Finds the matches in a conference's rounds whose home and away positions are exactly the
	 * given pair, ordered by round rank and then by rank within the round.
	 */
	private static final Query getMatch = new Query(ConferenceMatch.class, 4765, "SELECT m.* FROM cm.matches AS m, " + 
			"\t\t\t\t cm.matchTeamPOsitions," + 
			"\t\t\t\t cm.rounds " + 
			"\t\tWHERE  matchId = m.id AND homeTeamPos = %d" + 
			"\t\t\t\tAND awayTeamPos = %d" + 
			"\t\t\t\tAND m.roundId = rounds.id" + 
			"\t\t\t\tAND rounds.divisionId = %d" + 
			"\t\tORDER BY rounds.rank, m.roundRank");
	
	public static List<Match> getMatches(Conference c, int first, int second) {
		// The first list holds the matches where first is home; the second query swaps the pair,
		// so the result holds matches in both orientations, with the home-first ones ahead.
		List<Match> matches = getMatch.getEntities(Match.class, first, second, c);
		matches.addAll(getMatch.getEntities(Match.class, second, first, c));
		return matches;
	}
	
	private Match match;
	
	public ConferenceMatch(Match match) {
		this.match = match;
	}

	public Edition getEdition() {
		return match.getEdition();
	}
	
	public void setHomeTeam(int position) {
		// The position is written for this wrapper's match id, which getId takes from the wrapped
		// match.
		query01.runQuery(this, position, "homeTeamPos");
	}
	
	public void setAwayTeam(int position) {
		query01.runQuery(this, position, "awayTeamPos");
	}
	
	public void setTeamPositions(int home, int away) {
		query02.runQuery(this, home, away);
	}
	
	public int getHomeTeamPosition() {
		// Reads the position row of the wrapped match; a match without a position row reports
		// position 0.
		DataSet ds = getPositions.runQuery(match);
		if (ds.next()) {
			return ds.getInt("hometeampos");
		} else {
			return 0;
		}
	}
	
	public int getAwayTeamPosition() {
		DataSet ds = getPositions.runQuery(match);
		if (ds.next()) {
			return ds.getInt("awayteampos");
		} else {
			return 0;
		}
	}
	
	public boolean equals(Entity e) {
		// Equality and hashing are delegated, so the wrapper behaves like the wrapped match in
		// collections that key on the match.
		return match.equals(e);
	}

	public boolean equals(Object o) {
		return match.equals(o);
	}

	public int hashCode() {
		return match.hashCode();
	}

	public int getId() {
		return match.getId();
	}

	public Round getRound() {
		return match.getRound();
	}

	public Setting getSetting(String name) {
		return match.getSetting(name);
	}

	public Setting getSetting(Enum e) {
		return getSetting(e.toString());
	}

	public void remove() {
		match.remove();
	}

	public void setRound(Round round) {
		match.setRound(round);
	}

	public int getRoundRank() {
		return match.getRoundRank();
	}

	public void setRoundRank(int rank) {
		match.setRoundRank(rank);
	}

	public Name getName() {
		// Returns an empty name instead of the wrapped match's name.
		return new CompositeName();
	}

	public MatchNumber getMatchNumber() {
		return match.getMatchNumber();
	}

	public Entity getHomeTeam() {
		return match.getHomeTeam();
	}

	public Entity getAwayTeam() {
		return match.getAwayTeam();
	}

	public boolean isFinished() {
		return match.isFinished();
	}

	public boolean isHidden() {
		return match.isHidden();
	}

	public void setFinished(boolean finished) {
		// The notification uses the state read back from the match after the update, not the
		// argument.
		match.setFinished(finished);
		PusherManager.pushMatchFinishedChange(match.getId(), match.isFinished());
	}

	public CachedMatch getCachedMatch() {
		return match.getCachedMatch();
	}

	public Team getWinner() {
		return match.getWinner();
	}

	public boolean isReady() {
		return match.isReady();
	}

	public boolean isSimple() {
		return match.isSimple();
	}

	public LastEvent getLastEvent() {
		return match.getLastEvent();
	}

	public Team getLooser() {
		return match.getLooser();
	}

	public RuleTemplate getRuleTemplate() {
		return match.getRuleTemplate();
	}

	public SubCup getSubcup() {
		return match.getSubcup();
	}

	public boolean isPenalties() {
		return match.isPenalties();
	}

	public void setPenalties(boolean penalties) {
		match.setPenalties(penalties);
	}

	public boolean isWalkover() {
		return match.isWalkover();
	}

	public void setWalkover(boolean walkover) {
		match.setWalkover(walkover);
	}

	public int getRoundId() {
		return match.getRoundId();
	}

	public boolean isConfirmedByPhone() {
		return match.isConfirmedByPhone();
	}

	public void setConfirmedByPhone(boolean confirmed) {
		match.setConfirmedByPhone(confirmed);
	}

	public boolean isConfirmedByReport() {
		return match.isConfirmedByReport();
	}

	public void setConfirmedByReport(boolean confirmed) {
		match.setConfirmedByReport(confirmed);
	}

	public boolean isSpeakerAnnounced() {
		return match.isSpeakerAnnounced();
	}

	public void setSpeakerAnnounced(boolean announced) {
		match.setSpeakerAnnounced(announced);
	}

	public boolean isSpeakerAnnouncedResult() {
		return match.isSpeakerAnnouncedResult();
	}

	public void setSpeakerAnnouncedResult(boolean announcedResult) {
		match.setSpeakerAnnouncedResult(announcedResult);
	}

	public MatchNumber getSafeMatchNumber() {
		return match.getSafeMatchNumber();
	}

	public Entity getSafeHomeTeam() {
		return match.getSafeHomeTeam();
	}

	public Entity getSafeAwayTeam() {
		return match.getSafeAwayTeam();
	}

	@Override
	public WebFile getMatchReport() {
		return match.getMatchReport();
	}

	@Override
	public void setMatchReport(WebFile file) {
		match.setMatchReport(file);
	}

	
}
