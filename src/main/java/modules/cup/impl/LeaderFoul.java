/*
 * Leader-foul event from cm.leaderFouls that adds a foul type to the shared actor-event data.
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
@EntityTable("cm.leaderFouls")
public class LeaderFoul extends ActorEventImpl{

	private static final long serialVersionUID = 5845684975615150245L;

	public static enum LeaderFoulType{technical, personal, unsportsmanlike, disqualifying}

	private LeaderFoulType foulType;

	public LeaderFoul(DataSet ds) {
		super(ds);
		// valueOf throws when the stored text is not one of the four constant names.
		this.foulType = LeaderFoulType.valueOf(ds.getString("foulType"));

	}

	public LeaderFoulType getFoulType(){
		return foulType;
	}

	@Override
	public Name getName() {
		// Casts the inherited name to CompositeName, which fails if the superclass returns another
		// Name type.
		CompositeName name = (CompositeName) super.getName();
		return name;
	}

	public void setFoulType(LeaderFoulType foulType){
		// Persists the new type through easySet.
		this.easySet("foulType",foulType);
	}
}
