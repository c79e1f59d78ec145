/*
 * Shows when a club registration's first match starts, read from the match cache for the form's
 * edition and sub-cup, and supplies a numeric sort key for the same value. Both getObject and the
 * ScalePart treat the first element of the cached club match list as the first game.
 */
package renterio.regman.manager.column;

import common.sort.ScalePart;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchCache;
import modules.regman.iface.Post;
import modules.regman.wrap.club.RegClubPostWrapper;

public class FirstGameTimeColumn extends Column<Object> {

    @Override
    public String getTitle() {
        return common.T.T("Första speltid");
    }

    @Override
    public String getFormat() {
        return "";
    }

    @Override
    public Object getObject(Object object) {
        RegClubPostWrapper rcpw = (RegClubPostWrapper) ((Post) object).wrap();
        // With no linked registration club, no matches can be looked up, so the cell shows the
        // same text as for an empty match list.
        if (rcpw.getRegClub() == null) {
            return common.T.T("Inga matcher");
        } else {
            List<CachedMatch> cms = MatchCache.me().getClubMatches(rcpw.getForm().getEdition().getId(), rcpw.getForm().getSubCup().getId(), rcpw.getRegClub().getId());
            if (cms.isEmpty()) {
                return common.T.T("Inga matcher");
            } else {
                long startTime = cms.get(0).getStartTime();
                // A start time of 0 marks the first match as not yet scheduled.
                if (startTime == 0) {
                    return common.T.T("Inte schemalagd");
                } else {
                    return new SimpleDateFormat("HH:mm dd/MM").format(new Date(cms.get(0).getStartTime()));
                }
            }
        }
    }

    @Override
    public ScalePart<Object> getScalePart() {
        return new ScalePart<Object>() {

            @Override
            public Comparable getComparable(Object object) {
                RegClubPostWrapper rcpw = (RegClubPostWrapper) ((Post) object).wrap();
                // The sort key is the first match's start time in milliseconds. Rows without a
                // club, without matches, or with an unscheduled first match all get 0L and sort
                // together.
                if (rcpw.getRegClub() == null) {
                    return 0L;
                }
                List<CachedMatch> cms = MatchCache.me().getClubMatches(rcpw.getForm().getEdition().getId(), rcpw.getForm().getSubCup().getId(), rcpw.getRegClub().getId());
                if (cms.isEmpty()) {
                    return 0L;
                } else {
                    return cms.get(0).getStartTime();
                }
            }
        };
    }
}
