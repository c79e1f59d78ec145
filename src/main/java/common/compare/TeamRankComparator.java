package common.compare;

import java.util.Comparator;

import modules.cup.iface.BaseTeam;

/**
 * Compares two teams using their ranks
 * 
 * 
 */
public class TeamRankComparator implements Comparator<BaseTeam> {
    
    /**
     * Compare the teams by rank, teams without rank last, equal ranks by suffix
     * 
     * @param a
     *            first team
     * @param b
     *            second team
     * @return >0 if a>b, <0 if a<b, 0 if a=b
     */
    @Override
    public int compare(BaseTeam a, BaseTeam b) {
        int aRank = a.getRank();
        int bRank = b.getRank();
        // Equal ranks, including two unranked teams, are ordered by name suffix.
        if (aRank == bRank) {
            return new SuffixableComparator.TeamSuffixableComparator().compare(a, b);
        } else if (aRank == 0) {
            return 1;
        } else if (bRank == 0) {
            return -1;
        }
        // Ranked teams come in ascending order. For example, ranks 2 and 5 give -3, so rank 2
        // comes first.
        return aRank - bRank;
    }
}
