/*
 * Serializable state kept for a result subscription: a goals flag, a team id, a day-aligned
 * timestamp, the matches already sent and the ids of finished divisions. equals compares
 * everything except time; sent matches are compared by score through matchesEquals.
 */
package modules.notify.impl;

import common.Util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import modules.cup.wrap.CachedMatch;

class ResultSubscriptionData implements Serializable
{

    private static final long serialVersionUID = -2975149029005326304L;

    static private final long msecsPerDay = 24 * 3600 * 1000;

    public boolean goals;

    public Integer teamId;

    public Long time;

    public ResultSubscriptionData()
    {
        // Integer division drops the part of the current UTC day, e.g. 90,000,000 ms becomes
        // 86,400,000, midnight of that day; teamId starts at 0.
        time = System.currentTimeMillis() / msecsPerDay * msecsPerDay;
        teamId = 0;
    }

    public Map<CachedMatch, CachedMatch> sentMatches = new HashMap<>();

    public Set<Integer> finishedDivisions = new HashSet<>();

    @Override
    public boolean equals( Object o )
    {
        if( o instanceof ResultSubscriptionData )
        {
            ResultSubscriptionData other = (ResultSubscriptionData) o;
            return goals == other.goals
                    && Util.equals( teamId, other.teamId )
                    && matchesEquals( sentMatches, other.sentMatches )
                    && Util.equals( finishedDivisions, other.finishedDivisions );
        }
        return false;
    }

    /**
     * The maps match only if they have the same size and every key of o1 is present in both, with
     * entries whose home and away results agree. Other match fields are not compared.
     */
    public static boolean matchesEquals( Map<CachedMatch, CachedMatch> o1, Map<CachedMatch, CachedMatch> o2 )
    {
        if( o1.size() != o2.size() )
        {
            return false;
        }
        for( CachedMatch key : o1.keySet() )
        {
            CachedMatch m1 = o1.get( key );
            CachedMatch m2 = o2.get( key );
            if( m1 == null || m2 == null )
            {
                return false;
            }
            if( m1.getHomeResult() != m2.getHomeResult() )
            {
                return false;
            }
            if( m1.getAwayResult() != m2.getAwayResult() )
            {
                return false;
            }
        }
        return true;
    }

}
