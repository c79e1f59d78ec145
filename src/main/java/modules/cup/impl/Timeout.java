/*
 * Records a timeout taken by the home or away side during a match, built on the shared match event
 * base. The side is read from the actor column by enum name and can be flipped in place, which
 * persists at once. Its name is made of lazy holders. All three cache key methods return the same
 * two keys, the results taint and the match id, so changes, removals and creations clear the same
 * cached data.
 */
package modules.cup.impl;

import common.cache.CacheKey;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.name.Name;
import common.name.composite.CompositeName;
import common.name.composite.NameHolder;
import common.name.composite.NameValueHolder;

import db.DataSet;

import java.util.Date;
import java.util.List;

import modules.common.EntityTable;
import modules.common.iface.Entity;
import modules.cup.results.iface.Goal;
import modules.cup.results.impl.BaseEventImpl;

@Taint(Taints.results)
@Cached(Taints.results)
@EntityTable("cm.timeouts")
public class Timeout extends BaseEventImpl {
	private static final long serialVersionUID = 459435650901531L;

	private Goal.Actor actor;

	public Timeout(DataSet ds) {
		super(ds);
		// valueOf throws IllegalArgumentException when the stored text matches no Goal.Actor
		// constant name.
		this.actor = Goal.Actor.valueOf(ds.getString("actor"));
	}

	public Goal.Actor getActor() {
		return actor;
	}

	/**
	 * Any actor other than away, home included, becomes away. The column and the field are both
	 * set to the same constant, so the stored name and the in-memory value agree.
	 */
	public void switchActor() {
		if (actor == Goal.Actor.away) {
			set("cm.timeouts", "actor", Goal.Actor.home.toString());
			actor = Goal.Actor.home;
		} else {
			set("cm.timeouts", "actor", Goal.Actor.away.toString());
			actor = Goal.Actor.away;
		}
	}

	public Name getName() {
		CompositeName name = new CompositeName();
		name.add("time", new NameValueHolder() {
			@Override
			public String get() {
				// A relative time of zero or less yields null instead of "0" for the time part.
				Date relative = getRelativeTime();
				if(relative.getTime() > 0) {
					return getRelativeTime().getTime() + "";
				} else {
					return null;
				}
			}
		});
		
		name.add("realTime", new NameValueHolder() {
			@Override
			public String get() {
				return getTime().getTime() + "";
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
	public CacheKey[] getChangeCacheKey(String... column) {
		return new CacheKey[] { new CacheKey(Taints.results), new CacheKey(Taints.match_id, matchId) };
	}

	public CacheKey[] getRemoveCacheKey() {
		return new CacheKey[] { new CacheKey(Taints.results), new CacheKey(Taints.match_id, matchId) };
	}

	/**
	 * Being static, this has no matchId field to read, so it takes the match from the creation
	 * parameters. The second parameter must be the match entity, or the cast fails.
	 */
	public static CacheKey[] getCreateCacheKey(List<?> parameters) {
		int matchId = ((Entity) parameters.get(1)).getId();
		return new CacheKey[] { new CacheKey(Taints.results), new CacheKey(Taints.match_id, matchId) };
	}
}
