/*
 * Wraps a Player with match-specific data: the shirt number and position used in one match, and
 * whether the player is listed for it. These match fields change through addToMatch,
 * removeFromMatch, setMatchShirtNr and setPosition. Each of those writes through a cm stored
 * function under the player taint, which is the same taint MatchPlayersWrapper caches its player
 * list under. The remaining Player methods delegate to the wrapped player.
 */
package modules.cup.impl;

import common.cache.Taint;
import common.cache.Taints;
import common.name.Name;
import common.name.composite.CompositeName;

import db.Query;

import modules.common.iface.Entity;
import modules.common.iface.Setting;
import modules.cup.iface.Match;
import modules.cup.iface.Player;
import modules.cup.iface.Team;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;

public class MatchPlayerWrapper implements Player {

	/**
	 * The wrapped player; identity, profile and visibility calls go to it.
	 */
	public Player player;
	public Match match;

	/**
	 * The team the player is listed for in this match, passed to addToMatch; getTeam ignores it
	 * and asks the player.
	 */
	public Team team;
	public boolean isMatchPlayer;

	/**
	 * The shirt number for this match, which may differ from the player's own number.
	 */
	public Integer shirtNr;
	public String position;

	@Taint(Taints.player)
	private static final Query setMatchShirtNr = new Query(MatchPlayerWrapper.class, 0,
			"SELECT cm.setMatchShirtNr(0,%d,%d,%s)");

	@Taint(Taints.player)
	private static final Query setMatchPosition = new Query(MatchPlayerWrapper.class, 1,
			"SELECT cm.setMatchPosition(0,%d,%d,%s)");

	@Taint(Taints.player)
	private static final Query addToMatch = new Query(MatchPlayerWrapper.class, 2,
			"SELECT cm.addToMatch(0,%d,%d,%d)");

	@Taint(Taints.player)
	private static final Query removeFromMatch = new Query(MatchPlayerWrapper.class, 3,
			"SELECT cm.removeFromMatch(0,%d,%d)");

	/**
	 * For a player not yet in the match: starts from the player's own shirt number and no
	 * position.
	 */
	public MatchPlayerWrapper(final Match match, final Team team, final Player player) {
		this.match = match;
		this.team = team;
		this.player = player;
		shirtNr = player.getShirtNr();
		isMatchPlayer = false;
	}

	/**
	 * For a player already in the match, with the number and position stored for that match.
	 */
	public MatchPlayerWrapper(final Match match, final Team team, final Player player, final int shirtNr,
			final String position) {
		this.match = match;
		this.team = team;
		this.player = player;
		this.shirtNr = shirtNr;
		this.position = position;
		isMatchPlayer = true;
	}

	/**
	 * @return isMatchPlayer
	 */
	public boolean isMatchPlayer() {
		return isMatchPlayer;
	}

	/**
	 * Add player to match.
	 */
	public void addToMatch() {
		// The stored function takes the match, team and player; the flag is set only after the
		// call returns.
		addToMatch.runQuery(match, team, player);
		isMatchPlayer = true;
	}

	public void removeFromMatch() {
		// Removal needs only the match and the player, so the team field plays no part here.
		removeFromMatch.runQuery(match, player);
		isMatchPlayer = false;
	}

	/**
	 * Update shirtNr
	 * 
	 * @param nr
	 */
	public void setMatchShirtNr(final Integer nr) {
		// Updates the local number first, then the match record; setShirtNr by contrast changes
		// the player's own number.
		shirtNr = nr;
		setMatchShirtNr.runQuery(match, player, nr);
	}

	@Override
	public void setShirtNr(final Integer nr) {
		// Writes through to the player and leaves the match number in shirtNr, and so the value
		// returned by getShirtNr, unchanged.
		player.setShirtNr(nr);
	}

	@Override
	public Integer getShirtNr() {
		return shirtNr;
	}

	/**
	 * @return position in the match
	 */
	public String getPosition() {
		return position;
	}

	public void setPosition(final String position) {
		this.position = position;
		// The position goes into the string slot of the stored function call.
		setMatchPosition.runQuery(match, player, position);
	}

	public int getId() {
		return player.getId();
	}

	public boolean equals(final Entity e) {
		return player.equals(e);
	}

	public void remove() {
		player.remove();
	}

	public Setting getSetting(final String name) {
		return player.getSetting(name);
	}

	public Setting getSetting(final Enum e) {
		return player.getSetting(e);
	}

	public Team getTeam() {
		return player.getTeam();
	}

	public Name getName() {
		// Builds a new CompositeName around the player's name rather than returning that name
		// directly.
		CompositeName name = new CompositeName(player.getName());
		return name;
	}

	public String getNameString() {
		return player.getNameString();
	}

	public void setName(final String name) {
		player.setName(name);
	}

	public String getEmail() {
		return player.getEmail();
	}

	public void setEmail(final String email) {
		player.setEmail(email);
	}

	public String getBirthDate() {
		return player.getBirthDate();
	}

	public void setBirthDate(final String birthdate) {
		player.setBirthDate(birthdate);
	}

	public Integer getHeight() {
		return player.getHeight();
	}

	public void setHeight(final Integer height) {
		player.setHeight(height);
	}

	@Override
	public TeamPlayerSubPostWrapper getPostWrapper() {
		return player.getPostWrapper();
	}

	@Override
	public boolean isPublic() {
		return player.isPublic();
	}

	@Override
	public void setIsPublic(final boolean isPublic) {
		player.setIsPublic(isPublic);
	}
}
