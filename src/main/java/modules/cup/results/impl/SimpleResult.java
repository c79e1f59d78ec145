/*
 * Computes a match score on demand by summing goal values from result_goal for one side, either
 * over the whole match or over one period, and picks the winner from the two totals.
 */
package modules.cup.results.impl;

import db.DataSet;
import db.Query;

import modules.cup.results.iface.Goal;
import modules.cup.results.iface.MatchResult;

public class SimpleResult implements MatchResult {
    private static final Query query01 = new Query(SimpleResult.class, 1, "SELECT SUM(value) FROM result_goal WHERE actor='%s' AND matchId=%d AND period=%d");
    private static final Query query02 = new Query(SimpleResult.class, 1, "SELECT SUM(value) FROM result_goal WHERE actor='%s' AND matchId=%d");
    private int matchId;
    
    public SimpleResult(int matchId) {
        this.matchId = matchId;
    }
    
    @Override
    public int getValue(Goal.Actor actor, int period) {
        // The actor is passed by its enum name, matching the quoted string in the SQL.
        DataSet ds = query01.runQuery(actor.toString(), matchId, period);
        return ds.getInt();
    }

    @Override
    public int getValue(Goal.Actor actor) {
        DataSet ds = query02.runQuery(actor.toString(), matchId);
        return ds.getInt();
    }

    @Override
    public void setValue(Goal.Actor actor, int value, int period) {
    }

    /**
     * Compares full-match totals; equal totals, including 0 to 0, give null rather than a side.
     */
    @Override
    public Goal.Actor getWinner() {
        int home = getValue(Goal.Actor.home);
        int away = getValue(Goal.Actor.away);
        if (home > away) {
            return Goal.Actor.home;
        } else if (away > home) {
            return Goal.Actor.away;
        } else {
            return null;
        }
    }   
}
