/*
 * Lists a team's players for one match and pairs each with its match row when there is one.
 * getPlayers builds a fresh MatchPlayerWrapper list on every call. The list comes from a query
 * cached under the player taint, the same taint MatchPlayerWrapper's writes carry.
 */
package modules.cup.impl;

import common.Util;
import common.cache.Cached;
import common.cache.Taints;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.cup.iface.Match;
import modules.cup.iface.Player;
import modules.cup.iface.Team;

/**
 * @see MatchPlayerWrapper
 *
 */
public class MatchPlayersWrapper {

	/**
	 * The left join keeps players without a match row; mp.teamId is aliased nullIfNotInMatch and
	 * is null for those players.
	 */
	@Cached(Taints.player)
	private static final Query getPlayers = new Query(MatchPlayersWrapper.class, 1,
			"SELECT p.*, mp.shirtNr AS matchShirtNr, mp.position, mp.teamId AS nullIfNotInMatch"
					+ " FROM cm.players AS p LEFT JOIN cm.rel_matchPlayers AS mp ON mp.playerId = p.id AND mp.matchId = %d "
					+ "	WHERE p.teamId = %d ");

	private Match match;

	public MatchPlayersWrapper(final Match match) {
		this.match = match;
	}

	public List<MatchPlayerWrapper> getPlayers(final Team actor) {
		// Defaults to public players only.
		return getPlayers(actor, true);
	}

	public List<MatchPlayerWrapper> getPlayers(final Team actor, final boolean onlyPublic) {
		List<MatchPlayerWrapper> list = new ArrayList<MatchPlayerWrapper>();
		DataSet ds = getPlayers.runQuery(match, actor);
		while (ds.next()) {
			Player player = (Player) ds.getEntity();

			// Non-public players are skipped only when onlyPublic is true.
			if (!player.isPublic() && onlyPublic) {
				continue;
			}

			if (ds.getString("nullIfNotInMatch") == null) {
				list.add(new MatchPlayerWrapper(match, actor, player));
			} else {
				// The match shirt number wins over the player's own: a null matchShirtNr with
				// player number 7 gives 7.
				list.add(new MatchPlayerWrapper(match, actor, player,
						Util.coalesce(new Integer[] { ds.getInteger("matchShirtNr"), player.getShirtNr() })
								.intValue(),
						ds.getString("position")));
			}
		}

		return list;
	}
}
