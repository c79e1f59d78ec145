/*
 * Maps player rows to entities tied to a team and offers static lookups by team, by match side and
 * by shirt number, with lists ordered by shirt number. Visibility uses a three-state flag: a
 * stored true or false wins, and an unset value falls back to the player's registration post. If
 * that post gives no answer, the player is treated as public. onlyPublicPlayers applies that rule
 * to a list.
 */
package modules.cup.impl;

import com.google.common.base.Predicate;

import common.Util;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.name.Name;
import common.name.composite.CompositeName;

import db.DataSet;
import db.Query;

import java.util.List;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.Entity;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Match;
import modules.cup.iface.Player;
import modules.cup.iface.Team;
import modules.cup.results.iface.Goal;
import modules.regman.impl.PostImpl;
import modules.regman.impl.forms.team.TeamPlayerSubFormImpl;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;

@Taint(Taints.player)
@Cached(Taints.player)
@EntityTable("cm.players")
public class PlayerImpl extends EntityImpl implements Player {

	private static final long serialVersionUID = 6580257872264092819l;

	@Cached(Taints.player)
	public static final Query query_getAllInTeam = new Query(PlayerImpl.class, 0, "SELECT * FROM cm.entityView_players WHERE teamId = %d ORDER BY shirtnr");

	@Cached(Taints.player)
	public static final Query query_find = new Query(PlayerImpl.class, 1, "SELECT * FROM cm.entityView_players WHERE teamId = %d AND shirtnr = %d");

	/**
	 * Creates a player for the team, also passing the team's edition to EntityFactory.
	 */
	public static Player construct(Team team) {
		return EntityFactory.construct(PlayerImpl.class, team, team.getEdition());
	}

	public static List<Player> getPlayers(Team team) {
		return getPlayers(team.getId());
	}

	public static List<Player> getPlayers(int teamId) {
		return query_getAllInTeam.getEntities(Player.class, teamId);
	}

	/**
	 * Filters with isPublic, so players without a stored flag each trigger a registration post
	 * lookup.
	 */
	public static List<Player> onlyPublicPlayers(List<Player> players) {
		return Util.filter(players, new Predicate<Player>() {
			@Override
			public boolean apply(Player input) {
				return input.isPublic();
			}
		});
	}

	/**
	 * Any actor other than home selects the away side. Null is returned when that side is not a
	 * Team entity.
	 */
	public static List<Player> getPlayers(Match match, Goal.Actor actor) {
		Entity e;
		if (actor == Goal.Actor.home)
			e = match.getHomeTeam();
		else
			e = match.getAwayTeam();
		if (e instanceof Team)
			return getPlayers((Team) e);
		return null;
	}

	public static List<Player> findPlayers(Team team, int shirtNr) {
		return query_find.getEntities(Player.class, team, shirtNr);
	}

	/**
	 * Returns the first player found with this shirt number via Util.first; several players may
	 * share a number, which findPlayers returns in full.
	 */
	public static Player findPlayer(Team team, int shirtNr) {
		return Util.first(findPlayers(team, shirtNr));
	}

	private int teamId;
	private String name;
	private String email;
	private String birthdate;
	private Integer shirtNr;
	private Integer height;
	/**
	 * Null means no explicit setting, which makes isPublic consult the registration post.
	 */
	private Boolean isPublic;

	public PlayerImpl(DataSet rs) {
		super(rs);
		teamId = rs.getInt("teamId");
		name = rs.getString("name");
		email = rs.getString("email");
		birthdate = rs.getString("birthdate");
		shirtNr = rs.getInteger("shirtnr");
		height = rs.getInteger("height");
		// Read as a Boolean object so a missing value stays null instead of becoming false.
		isPublic = rs.isTrueObject("isPublic");
	}

	@Override
	public Name getName() {
		CompositeName name = new CompositeName();
		name.add("name", this.name);
		name.add("shirtNr", shirtNr);
		return name;
	}

	@Override
	public Team getTeam() {
		return (Team) TeamImpl.SQL.getEntity(teamId);
	}

	@Override
	public String getNameString() {
		return name;
	}

	@Override
	public void setName(String name) {
		easySet("name", name);
	}

	@Override
	public String getEmail() {
		return email;
	}

	@Override
	public void setEmail(String email) {
		easySet("email", email);
	}

	@Override
	public String getBirthDate() {
		return birthdate;
	}

	@Override
	public void setBirthDate(String birthdate) {
		easySet("birthdate", birthdate);
	}

	@Override
	public Integer getShirtNr() {
		return shirtNr;
	}

	@Override
	public void setShirtNr(Integer nr) {
		easySet("shirtNr", nr);
	}

	@Override
	public Integer getHeight() {
		return height;
	}

	@Override
	public void setHeight(Integer height) {
		easySet("height", height);
	}

	/**
	 * Finds this player's sub-post by walking from the team's registration wrapper to its form and
	 * then to the player sub-form, and matching posts by Player relation to this entity.
	 */
	@Override
	public TeamPlayerSubPostWrapper getPostWrapper() {
		Team team = getTeam();
		TeamPlayerSubFormImpl playerSubForm = team.getSubPostWrapper().getForm().getPlayerSubForm();
		TeamPlayerSubPostWrapper tpspw = TeamPlayerSubPostWrapper.findEntityPostsByRelationAndForm(this, PostImpl.RelationTypes.Player, playerSubForm);
		return tpspw;
	}

	private Boolean isPlayerPostPublic() {
		return getPostWrapper().isPublic();
	}

	/**
	 * An explicit flag wins. Otherwise the post's visibility is used, and a null answer from it
	 * counts as public.
	 */
	@Override
	public boolean isPublic() {
		if (isPublic == null) {
			Boolean p = isPlayerPostPublic();
			if (p == null) p = true; // If no post, we force it public.
			return p;
		} else {
			return isPublic;
		}
	}

	@Override
	public void setIsPublic(boolean isPublic) {
		easySet("isPublic", isPublic);
	}

}
