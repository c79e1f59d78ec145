/*
 * Maps a foul row to an actor event that carries one of four foul kinds; everything else,
 * including the name, comes from ActorEventImpl.
 */
package modules.cup.impl;

import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.name.Name;
import common.name.composite.CompositeName;

import db.DataSet;

import modules.common.EntityTable;

@Taint(Taints.results)
@Cached(Taints.results)
@EntityTable("cm.playerFouls")
public class PlayerFoul extends ActorEventImpl {

	private static final long serialVersionUID = 584568415150245l;

	public enum PlayerFoulType {
		technical, personal, unsportsmanlike, disqualifying
	}

	private PlayerFoulType foulType;

	/**
	 * valueOf needs the stored text to match a constant exactly, such as "personal"; any other
	 * text or null makes construction throw.
	 */
	public PlayerFoul(DataSet ds) {
		super(ds);
		foulType = PlayerFoulType.valueOf(ds.getString("foulType"));
	}

	public PlayerFoulType getFoulType() {
		return foulType;
	}

	public void setFoulType(PlayerFoulType foulType) {
		easySet("foulType", foulType);
	}

	@Override
	public Name getName() {
		// Returns the parent's name unchanged; the cast requires the parent to build a
		// CompositeName.
		CompositeName name = (CompositeName) super.getName();
		return name;
	}
}
