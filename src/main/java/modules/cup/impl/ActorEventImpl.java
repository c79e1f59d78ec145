/*
 * Represents a match event credited to one side of a match and optionally to a player, loaded from
 * one row. Each setter updates its field and writes the matching cm.actorEvents column through
 * set. The team, opponent and player are looked up through the match or EntityFactory on each
 * call, not held.
 */
package modules.cup.impl;

import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.name.Name;
import common.name.Nameable;
import common.name.composite.CompositeName;
import common.name.composite.NameHolder;
import common.name.composite.NameValueHolder;

import db.DataSet;
import db.Query;

import java.util.Date;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.Entity;
import modules.cup.iface.ActorEvent;
import modules.cup.iface.Player;
import modules.cup.iface.Team;
import modules.cup.results.iface.Goal;
import modules.cup.results.impl.BaseEventImpl;

@Taint(Taints.results)
@Cached(Taints.results)
@EntityTable("cm.actorEvents")
public abstract class ActorEventImpl extends BaseEventImpl implements ActorEvent {
	private static final long serialVersionUID = -2226928590974087293L;

	@Cached(Taints.results)
	public static final Query SQL = new Query(ActorEventImpl.class, 0, "SELECT * FROM cm.entityView_actorEvents WHERE id =%d");

	private Goal.Actor actor;
	private int playerId, shirtnr;
	private String eventId;

	public ActorEventImpl(DataSet ds) {
		super(ds);
		// Enum valueOf throws when the stored text is not exactly a constant name.
		this.actor = Goal.Actor.valueOf(ds.getString("actor"));
		this.playerId = ds.getInt("playerId");
		this.shirtnr = ds.getInt("shirtNr");
		this.eventId = ds.getString("eventId");
	}

	@Override
	public Goal.Actor getActor() {
		return actor;
	}

	@Override
	public Team getTeam() {
		// Any actor other than home counts as away. The result is null when that side of the match
		// is not a Team.
		if (actor == Goal.Actor.home) {
			Entity home = getMatch().getHomeTeam();

			if (home instanceof Team) {
				return (Team) home;
			} else {
				return null;
			}
		} else {
			Entity away = getMatch().getAwayTeam();

			if (away instanceof Team) {
				return (Team) away;
			} else {
				return null;
			}
		}
	}

	@Override
	public Integer getPlayerId() {
		// Ids of zero or below mean no player, so callers get null rather than 0.
		if (playerId > 0) {
			return playerId;
		}
		return null;
	}
	
	@Override
	public Player getPlayer() {
		if (playerId > 0) {
			return EntityFactory.get(playerId, PlayerImpl.class);
		} else {
			return null;
		}
	}

	@Override
	public Player getPublicPlayer() {
		Player p = getPlayer();
		if (p == null) {
			return null;
		} else {
			// A non-public player is hidden as null, the same as no player.
			return p.isPublic() ? p : null;
		}
	}
	
	@Override
	public int getShirtNumber() {
		return shirtnr;
	}

	@Override
	public void setShirtNumber(int nr) {
		shirtnr = nr;
		set("cm.actorEvents", "shirtnr", nr);
	}

	@Override
	public void setPlayer(Player player) {
		// Writes only on a real change. Clearing stores SQL null in the column, while the field
		// holds 0.
		if (player == null) {
			if (playerId != 0) {
				playerId = 0;
				set("cm.actorEvents", "playerId", (Integer)null);
			}
		} else if (player.getId() != playerId) {
			set("cm.actorEvents", "playerId", player.getId());
			playerId = player.getId();
		}
	}
	
	/**
	 * Writes unconditionally, and 0 is stored as 0 rather than null, unlike setPlayer(null).
	 */
	public void setPlayerId(int playerId) {
		this.playerId = playerId;
		set("cm.actorEvents", "playerId", playerId);
	}

	@Override
	public Name getName() {
		CompositeName name = new CompositeName();

		// Holders are evaluated when the name is read, so later player or match changes show up.
		name.add("player", new NameHolder() {
			@Override
			public Name get() {
				if (hasPlayer()) {
					return getPlayer().getName();
				}
				return null;
			}
		});
		
		name.add("actor", actor);
		name.add("shirtnr", shirtnr);
		// The same shirt number is published under both keys.
		name.add("shirtNbr", shirtnr);
		name.add("team", new NameHolder() {
			@Override
			public Name get() {
				if (actor == Goal.Actor.home) {
					return new Nameable(getMatch().getHomeTeam()).getName();
				} else {
					return new Nameable(getMatch().getAwayTeam()).getName();
				}
			}
		});
		
		name.add("opponent", new NameHolder() {
			@Override
			public Name get() {
				// The opponent is the side other than the actor, so home resolves to the away
				// team.
				if (actor == Goal.Actor.away) {
					return new Nameable(getMatch().getHomeTeam()).getName();
				} else {
					return new Nameable(getMatch().getAwayTeam()).getName();
				}
			}
		});
		
		name.add("time", new NameValueHolder() {
			@Override
			public String get() {
				Date relative = getRelativeTime();
				// A relative time of zero or less leaves the time part empty.
				if (relative.getTime() > 0) {
					return "" + getRelativeTime().getTime();
				} else {
					return null;
				}
			}
		});
		
		name.add("realTime", new NameValueHolder() {
			@Override
			public String get() {
				return "" + getTime().getTime();
			}
		});
		
		name.add("match", new NameHolder() {
			@Override
			public Name get() {
				return getMatch().getName();
			}
		});
		
		return name;
	}

	@Override
	public void switchActor() {
		// Any actor other than away becomes away.
		if (actor == Goal.Actor.away) {
			set("cm.actorEvents", "actor", Goal.Actor.home.toString());
			actor = Goal.Actor.home;
		} else {
			set("cm.actorEvents", "actor", Goal.Actor.away.toString());
			actor = Goal.Actor.away;
		}
	}

	@Override
	public boolean hasPlayer() {
		return playerId > 0;
	}

	@Override
	public boolean hasPublicPlayer() {
		return getPublicPlayer() != null;
	}

	public String getEventId() {
		return eventId;
	}
}
