package common.compare;

import common.Util;

import java.util.Comparator;

import modules.cup.iface.Round;
import modules.cup.iface.Stage;
import modules.cup.iface.Team;
import modules.cup.impl.RoundImpl;
import modules.cup.impl.StageImpl;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchCache;

/**
 * Compares two teams and checks if one has a better result than another in the cup
 * 
 * 
 */
public class TeamResultComparator implements Comparator<Team> {

    @Override
    public int compare(Team first, Team second) {
        // A team without a latest match is sorted after a team with one

        CachedMatch am = MatchCache.me().getLatestTeamMatch(first.getId(), true);
        CachedMatch bm = MatchCache.me().getLatestTeamMatch(second.getId(), true);

        // Two teams that both lack a latest match compare as equal.
        if (Util.coalesce(am, bm) == null) {
            return 0;
        } else if (bm == null) {
            return -1;
        } else if (am == null) {
            return 1;
        }

        Stage as = StageImpl.SQL.getEntity(am.getStageId());
        Stage bs = StageImpl.SQL.getEntity(bm.getStageId());

        // Teams that last played in different stages are ordered by stage rank.
        if (as.equals(bs)) {
            // Within the same playoff stage, the round reached decides the order.
            if (as.getType() == Stage.StageType.playoff) {
                // Compare rounds and return based on that
                Round ar = RoundImpl.SQL.getEntity(am.getRoundId());
                Round br = RoundImpl.SQL.getEntity(bm.getRoundId());
                if (ar.equals(br)) {
                    return 0;
                } else {
                    return ar.rank() - br.rank();
                }
            } else {
                return 0;
            }
        } else {
            return as.getRank() - bs.getRank();
        }
    }

}
