/*
 * Loads and stores like counters, each row tying a context entity, a cup and optionally an edition
 * to a count. Lookups go through cached queries on the likeCounters view. getCounter falls back to
 * building a new row through EntityFactory when no row matches, so callers get either an existing
 * counter or a newly built one. The cache-key methods build keys under the likeCounter taints for
 * the cup taken from the current request Context, not from the counter's own cupId.
 */
package modules.web.website.impl;

import common.cache.CacheKey;
import common.cache.Cached;
import common.cache.CachedId;
import common.cache.Taint;
import common.cache.Taints;
import common.context.Context;

import db.DataSet;
import db.Query;

import java.util.List;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.Entity;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.impl.CupImpl;
import modules.cup.impl.EditionImpl;
import modules.web.website.iface.LikeCounter;

@EntityTable("web.likeCounters")
@Taint(Taints.webPage)
@Cached(Taints.webPage)
public class LikeCounterImpl extends EntityImpl implements LikeCounter {
	private static final long serialVersionUID = -6014526485609687101L;

	@Cached(Taints.likeCounter)
	public static final Query SQL = new Query(LikeCounterImpl.class, 0, "SELECT * FROM web.entityView_likeCounters WHERE id = %d");
	
	/**
	 * Matches rows for the given context and cup whose edition equals the given one or is unset,
	 * so an edition-less counter also satisfies an edition-specific lookup.
	 */
	@Cached(Taints.likeCounter_id)
	@CachedId(0)
	public static final Query byContext = new Query(LikeCounterImpl.class, 1,
			"SELECT * FROM web.entityView_likeCounters WHERE contextId = %d AND cupId = %d AND (editionId = %d OR editionId IS NULL)");
	
	/**
	 * Ignores the edition column, so a counter for the context and cup can match whichever edition
	 * it belongs to.
	 */
	@Cached(Taints.likeCounter_id)
	@CachedId(0)
	public static final Query byContextCup = new Query(LikeCounterImpl.class, 2,
			"SELECT * FROM web.entityView_likeCounters WHERE contextId = %d AND cupId = %d");
	
	/**
	 * A counter is constructed only when fetchCounter finds none. With a null edition the lookup
	 * already accepts counters of any edition, so an edition-specific counter is returned instead
	 * of a new edition-less one being built.
	 */
	public static LikeCounter getCounter(Entity context,Cup cup, Edition edition) {
		LikeCounter counter = fetchCounter(context, cup, edition);
		if(counter == null) {
			counter =  EntityFactory.construct(LikeCounterImpl.class, context, cup, edition);
		}
		return counter;
	}
	
	/**
	 * A null edition selects byContextCup; any other edition selects byContext, which also accepts
	 * the edition-less row.
	 */
	public static LikeCounter fetchCounter(Entity context, Cup cup, Edition edition) {
		if(edition == null) {
			return byContextCup.getEntity(context,cup);
		} else {
			return byContext.getEntity(context,cup,edition);
		}
	}
	
	/**
	 * Same dispatch as the entity overload, for callers that hold only the context's numeric id.
	 */
	public static LikeCounter fetchCounter(int contextId, Cup cup, Edition edition) {
		if(edition == null) {
			return byContextCup.getEntity(contextId,cup);
		} else {
			return byContext.getEntity(contextId,cup,edition);
		}
	}
	
	public static boolean hasCounter(Entity context, Cup cup, Edition edition) {
		return fetchCounter(context, cup, edition) != null;
	}
	
	private int contextId;
	private int cupId;
	private int editionId;
	private int count;
	
	/**
	 * The count loaded here is the base that increaseCount adds to.
	 */
	public LikeCounterImpl(DataSet rs) {
		super(rs);
		contextId = rs.getInt("contextId");
		cupId = rs.getInt("cupId");
		editionId = rs.getInt("editionId");
		count = rs.getInt("count");
	}

	@Override
	public <T extends Entity> T getContext() {
		// Resolves the context by id alone; the result takes whatever entity type the caller
		// assigns it to.
		return EntityFactory.get(contextId);
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Cup getCup() {
		return CupImpl.SQL.getEntity(cupId);
	}
	
	@Override
	public Edition getEdition() {
		return EditionImpl.SQL.getEntity(editionId);
	}

	@Override 
	/** This should be used in a transaction, with making sure the likeCache is also deleted if this fetched count is only from a newly created counter */
	public void increaseCount() {
		// The new value is computed in memory and then written as an absolute value, so a counter
		// loaded with 4 sets the column to 5 whatever the row holds at that moment.
		count++;
		set("web.likeCounters", "count", count);
	}
	
	@Override
	public CacheKey[] getChangeCacheKey(String... column) {
		// Builds the key from the current request's cup id and this counter's context id under the
		// likeCounter_id taint.
		int cupId = Context.getContext().getCupId();
		return new CacheKey[] { new CacheKey(cupId, Taints.likeCounter_id, new int[] { contextId}) };
	}

	@Override
	public CacheKey[] getRemoveCacheKey() {
		// Same key as getChangeCacheKey, so removing a counter clears the same cached lookups as
		// changing it.
		int cupId = Context.getContext().getCupId();
		return new CacheKey[] { new CacheKey(cupId, Taints.likeCounter_id, new int[] { contextId}) };
	}
	
	@SuppressWarnings("unused")
	public static CacheKey[] getCreateCacheKey(List<?> parameters) {
		int cupId = Context.getContext().getCupId();
		int contextId = 0;
		return new CacheKey[] { new CacheKey(cupId, Taints.likeCounter_id, new int[] { contextId}) };
	}
	public static CacheKey[] getFetchCacheKey() {
		// This key has no ids under the likeCounter taint, so it covers the cup as a whole rather
		// than one context.
		int cupId = Context.getContext().getCupId();
		return new CacheKey[] { new CacheKey(cupId, Taints.likeCounter, new int[] { }) };
	}
	
}
