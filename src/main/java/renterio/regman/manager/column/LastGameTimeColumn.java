/*
 * Shows when a club registration's last match starts, using the cached match list for the form's
 * edition and sub-cup, and gives a matching sort key. The last element of the list is taken as the
 * last game, but whether anything is scheduled is judged by the first element only.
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

public class LastGameTimeColumn extends Column<Object> {

    @Override
    public String getTitle() {
        return common.T.T("Sista speltid");
    }

    @Override
    public String getFormat() {
        return "";
    }

    @Override
    public Object getObject(Object object) {
        RegClubPostWrapper rcpw = (RegClubPostWrapper) ((Post) object).wrap();
        // Without a linked registration club the cell is empty, rather than showing "Inga
        // matcher".
        if (rcpw.getRegClub() == null) {
            return "";
        } else {
            List<CachedMatch> cms = MatchCache.me().getClubMatches(rcpw.getForm().getEdition().getId(), rcpw.getForm().getSubCup().getId(), rcpw.getRegClub().getId());
            if (cms.isEmpty()) {
                return common.T.T("Inga matcher");
            } else {
                long startTime = cms.get(0).getStartTime();
                // If the first match has start time 0, the whole cell reads as not scheduled,
                // whatever the later matches hold.
                if (startTime == 0) {
                    return common.T.T("Inte schemalagd");
                } else {
                    startTime = cms.get(cms.size() - 1).getStartTime();
                    return new SimpleDateFormat("HH:mm dd/MM").format(new Date(startTime));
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
                // The sort key is the last match's start time in milliseconds. It is 0L when there
                // is no club, no match or an unscheduled first match, mirroring the cases that
                // getObject treats as having no time.
                if (rcpw.getRegClub() == null) {
                    return 0L;
                }
                List<CachedMatch> cms = MatchCache.me().getClubMatches(rcpw.getForm().getEdition().getId(), rcpw.getForm().getSubCup().getId(), rcpw.getRegClub().getId());
                if (cms.isEmpty()) {
                    return 0L;
                } else {
                    long startTime = cms.get(0).getStartTime();
                    if (startTime == 0) {
                        return 0L;
                    }
                    return cms.get(cms.size() - 1).getStartTime();
                }
            }
        };
    }
}
