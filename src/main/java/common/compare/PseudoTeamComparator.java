/*
 * Orders teams: two LinkTeams compare by rank difference, every other pair by a Weight built per
 * team kind. PseudoTeam weights take their pseudo-division's size and rank from a database view,
 * one query per value, so a single comparison can run up to four queries.
 */
package common.compare;

import common.sort.Weight;

import db.DataSet;
import db.Query;

import java.util.Comparator;

import modules.cup.iface.BaseTeam;
import modules.cup.iface.Division;
import modules.cup.iface.LinkTeam;
import modules.cup.iface.PseudoStageTeam;
import modules.cup.iface.PseudoTeam;

/**
 * Compares two (baseclass) teams, either pseudoteams or realteams It ranks the pseudo-team after the
 * "size" of its pseudoDivision
 * 
 * 
 */
public class PseudoTeamComparator implements Comparator<BaseTeam> {

    private static final Query query01 = new Query(PseudoTeamComparator.class, 1, 
        "SELECT rank,size FROM cm.view_divisions WHERE id=%d");
    
    /**
     * A null division yields Integer.MAX_VALUE without querying; otherwise the rank is read from
     * the first row returned for the division.
     */
    private int getDivisionRank(Division division) {
        if (division == null) {
            return Integer.MAX_VALUE;
        }
        DataSet ds = query01.runQuery(division);
        ds.next();
        return ds.getInt("rank");
    }
    
    /**
     * A null division yields size 0 without querying; this runs the same query as the rank lookup
     * again.
     */
    private int getDivisionSize(Division division) {
        if (division == null) {
            return 0;
        }
        DataSet ds = query01.runQuery(division);
        ds.next();
        return ds.getInt("size");
    }
    
    /**
     * Compare the teams used the internal weighted rules
     * 
     * @param a
     *            first team
     * @param b
     *            second team
     * @return >0 if a>b, <0 if a<b, 0 if a=b
     */
    @Override
    public int compare(BaseTeam a, BaseTeam b) {
        // Link teams bypass weights; e.g. ranks 3 and 5 give -2. A LinkTeam paired with any other
        // kind falls through to the weight comparison.
        if (a instanceof LinkTeam && b instanceof LinkTeam) {
            LinkTeam aLink = (LinkTeam) a;
            LinkTeam bLink = (LinkTeam) b;
            return aLink.getRank() - bLink.getRank();
        }
        return getWeight(a).compareTo(getWeight(b));
    }

    public Weight getWeight(BaseTeam a) {
        Weight w;
        
        if (a instanceof PseudoTeam) {        
            PseudoTeam pt = (PseudoTeam) a;
            // Division size is negated, so a larger division gives a smaller second value: size 8
            // gives -8, size 4 gives -4.
            w = new Weight(
                    pt.getPseudoPlace()
                    , -getDivisionSize(pt.getPseudoDivision())
                    , getDivisionRank(pt.getPseudoDivision())
                    );
        } else if (a instanceof PseudoStageTeam) {
            PseudoStageTeam pt = (PseudoStageTeam) a;
            w = new Weight(pt.getConferenceRank(), 0, pt.getResultRank());
        } else {
            w = new Weight(0, 0, 0);
        }

        return w;
    }
}
