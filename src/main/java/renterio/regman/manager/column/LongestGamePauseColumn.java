/*
 * Shows, for a club registration post, the longest wait in minutes between consecutive matches on
 * the same calendar day, and supplies a sort key for the same column. getObject fetches the club's
 * cached matches for the form's edition and sub-cup, walks them in list order and keeps the
 * largest gap. getScalePart repeats that walk to return a long. Both skip matches whose start time
 * is zero, and both compare each match only with the previous timed match.
 */
package renterio.regman.manager.column;

import common.T;
import common.Util;
import common.sort.ScalePart;

import java.util.Date;
import java.util.List;

import modules.cup.iface.RegistrationClub;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchCache;
import modules.regman.iface.Post;
import modules.regman.wrap.club.RegClubPostWrapper;

public class LongestGamePauseColumn extends Column<Object> {

    @Override
    public String getTitle() {
        return T.T("Längsta vila");
    }

    @Override
    public String getFormat() {
        return "";
    }

    @Override
    public Object getObject(Object object) {
        Post post = (Post) object;
        RegClubPostWrapper rcpw = (RegClubPostWrapper) post.wrap();

        RegistrationClub rc = rcpw.getRegClub();
        if (rc != null) {
            // The list order decides which matches count as consecutive, since each gap is
            // measured from the match just before it.
            List<CachedMatch> cms = MatchCache.me().getClubMatches(rcpw.getForm().getEdition().getId(), rcpw.getForm().getSubCup().getId(), rc.getId());
            
            if (cms.isEmpty()) {
                return T.T("Inga matcher");
            }
            
            // Starting from the epoch means the first timed match usually falls on another day, so
            // no gap is measured for it and it only becomes the reference for the next match.
            Date lastMatch = new Date(0);
            Date thisMatch;
            long pause, longestWait = 0;
            for (CachedMatch cm : cms) {
                if (cm.getStartTime() == 0) {
                    continue;
                }
                thisMatch = new Date(cm.getStartTime());

                if (Util.isSameDay(Util.getCalendar(lastMatch), Util.getCalendar(thisMatch))) {
                    // Example: starts at 10:00 and 13:00 on one day give 10,800,000 ms. A
                    // 50-minute match length for the current match's stage and a 10-minute pause
                    // then leave 7,200,000 ms, shown as "120 min".
                    pause = (thisMatch.getTime() - lastMatch.getTime());
                    //Calculate 'the real' pause by removing cup timings
                    pause -= (cm.getRuleTemplate().getMatchLengths().getForStage(cm.getStage().getRank())) * 60000;
                    pause -= (cm.getRuleTemplate().getPauseLength() * 60000);
                    if (pause > longestWait) {
                        longestWait = pause;
                    }
                }
                
                lastMatch = thisMatch;
            }
            
            // When every adjusted gap is zero or negative, the cell shows "-" rather than "0 min".
            if (longestWait == 0)
                return "-";
            // Integer division truncates to whole minutes, so 7,259,999 ms becomes 120.
            return ((longestWait/1000)/60) + " min";
        } else 
            return "-";
    }

    @Override
    public ScalePart<Object> getScalePart() {
        // The sort key is the raw start-to-start gap in milliseconds, with no match or pause
        // length subtracted, so ordering follows raw gaps rather than the displayed minutes.
        return new ScalePart<Object>() {
            @Override
            public Comparable getComparable (Object object) {
                Post post = (Post) object;
                RegClubPostWrapper rcpw = (RegClubPostWrapper) post.wrap();

                RegistrationClub rc = rcpw.getRegClub();
                if (rc != null) {
                    List<CachedMatch> cms = MatchCache.me().getClubMatches(rcpw.getForm().getEdition().getId(), rcpw.getForm().getSubCup().getId(), rc.getId());

                    Date lastMatch = new Date(0);
                    Date thisMatch;
                    long pause, longestWait = 0;
                    for (CachedMatch cm : cms) {
                        if (cm.getStartTime() == 0) {
                            continue;
                        }
                        thisMatch = new Date(cm.getStartTime());

                        if (Util.isSameDay(Util.getCalendar(lastMatch), Util.getCalendar(thisMatch))) {
                            pause = (thisMatch.getTime() - lastMatch.getTime());
                            if (pause > longestWait) {
                                longestWait = pause;
                            }
                        }

                        lastMatch = thisMatch;
                    }
                    
                    return longestWait;
                } 
                // A post without a club sorts as 0L, the same as a club with no same-day gap or no
                // matches.
                return 0L;
            }
        };
    }
}
