/*
 * Marks a point where play stops in a match, stored as a plain cm.events row. BaseEventImpl's
 * relative time query adds its time back for events after it. Its name carries time (relative play
 * time, null when zero), realTime (absolute milliseconds) and match, each computed when its holder
 * is read. Change, removal and creation invalidate the results cache plus the entry for the
 * event's match id.
 */
package modules.cup.results.impl;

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

@EntityTable("cm.events")
@Cached(Taints.results)
@Taint(Taints.results)
public class Stop extends BaseEventImpl {
    private static final long serialVersionUID = -8299664898134388134L;

    public Stop(DataSet ds) {
        super(ds);
    }
    
    public Name getName() {
        CompositeName name = new CompositeName();
        name.add("time", new NameValueHolder() {
            @Override
            public String get() {
                // Relative time is queried again on each read, so the name follows later Start or
                // Stop edits.
                Date relative = Stop.this.getRelativeTime();
                if (relative.getTime()>0) {
                    return "" + Stop.this.getRelativeTime().getTime();                        
                }
                return null;
            }
        });
        name.add("realTime", new NameValueHolder() {
            @Override
            public String get() {
                return "" + Stop.this.getTime().getTime();                        
            }
        });
        name.add("match", new NameHolder() {
            @Override
            public Name get() {
                return Stop.this.getMatch().getName();                        
            }
        });
        return name;
    }

    @Override
    public CacheKey[] getChangeCacheKey(String ... column) {
        return new CacheKey[]{new CacheKey(Taints.results),new CacheKey(Taints.match_id, new int[]{matchId})};
    }

    @Override
    public CacheKey[] getRemoveCacheKey() {
        return new CacheKey[]{new CacheKey(Taints.results),new CacheKey(Taints.match_id, new int[]{matchId})};
    }

    /**
     * Expects the second creation parameter to be the match entity.
     */
    public static CacheKey[] getCreateCacheKey(List<?> parameters) {
        int matchId = ((Entity)parameters.get(1)).getId();
        return new CacheKey[]{new CacheKey(Taints.results),new CacheKey(Taints.match_id, new int[]{matchId})};
    }
}
