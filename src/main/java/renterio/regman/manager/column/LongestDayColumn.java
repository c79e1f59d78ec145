/*
 * Measures how long each playing day lasts for a club registration, from its first to its last
 * scheduled match, using the cached match list for the form's edition and sub-cup. getObject lists
 * every day as day/month with its minutes; the ScalePart repeats the same grouping and sorts by
 * the largest day value. Both drop matches with start time 0, take one match length from the first
 * scheduled match, and split the list into runs of matches on the same day.
 */
package renterio.regman.manager.column;

import common.Util;
import common.sort.ScalePart;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import modules.cup.iface.EditionDay;
import modules.cup.iface.RegistrationClub;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchCache;
import modules.regman.iface.Post;
import modules.regman.wrap.club.RegClubPostWrapper;

public class LongestDayColumn extends Column<Object> {

    @Override
    public String getTitle() {
        return common.T.T("Längsta dag");

    }

    @Override
    public String getFormat() {
        return "";
    }

    @Override
    public Object getObject(Object object) {
        RegClubPostWrapper rcpw = (RegClubPostWrapper) ((Post) object).wrap();
        RegistrationClub rc = rcpw.getRegClub();
        if (rc != null) {
            List<CachedMatch> cms = MatchCache.me().getClubMatches(rcpw.getForm().getEdition().getId(), rcpw.getForm().getSubCup().getId(), rc.getId());
            // Iterating over a copy lets matches be removed from cms during the loop without a
            // ConcurrentModificationException.
            for (CachedMatch cm : new ArrayList<CachedMatch>(cms)) {
                if (cm.getStartTime() == 0) {
                    cms.remove(cm);
                }
            }
            if (cms.isEmpty()) {
                return common.T.T("Inga schemalagda matcher");
            } else {
                Map<EditionDay, Integer> days = new LinkedHashMap<EditionDay, Integer>();
                // The first scheduled match opens the first day and is taken out of the list, so
                // the loop below starts from the second match.
                CachedMatch match = cms.remove(0);
                // Match length plus pause, in minutes, converted to milliseconds; for example, 20
                // and 5 minutes give 1500000. The first match's rule template and stage set this
                // value for every day.
                int matchLength = (match.getRuleTemplate().getMatchLengths().getForStage(match.getStage().getRank()) + match.getRuleTemplate().getPauseLength()) * 60000;

                Date firstMatch = new Date(match.getStartTime());
                Date lastMatch = firstMatch;

                for (CachedMatch cm : cms) {
                    Date thisMatch = new Date(cm.getStartTime());
                    // A day closes when a match falls on a different day from the current day's
                    // first match. cms therefore needs to be in start-time order; if a day came up
                    // again later, its map entry would be overwritten.
                    if (!Util.isSameDay(Util.getCalendar(thisMatch), Util.getCalendar(firstMatch))) {
                        if (lastMatch != null) {
                            long pause = lastMatch.getTime() - firstMatch.getTime();
                            // The span from the first to the last start time, plus one match
                            // length. For example, matches at 09:00 and 15:00 with 1500000 give
                            // 23100000, shown as 385.
                            pause += matchLength;
                            days.put(rcpw.getForm().getEdition().getEditionDay(firstMatch), (int) pause);
                            lastMatch = null;
                        }
                        firstMatch = thisMatch;
                    }
                    lastMatch = thisMatch;
                }
                // Stores the day still open when the loop ends, including a single-match day,
                // whose value is just the match length.
                if (lastMatch != null) {
                    long pause = lastMatch.getTime() - firstMatch.getTime();
                    pause += matchLength;
                    days.put(rcpw.getForm().getEdition().getEditionDay(firstMatch), (int) pause);
                }
                List<String> strings = new ArrayList<String>();
                for (Map.Entry<EditionDay, Integer> e : days.entrySet()) {
                    // Each day is printed as day/month followed by its value in whole minutes.
                    strings.add(e.getKey().getDay() + "/" + e.getKey().getMonth() + ": " + e.getValue() / 60000);
                }
                return Util.join(strings, ", ", ", ");
            }
        } else {
            return "-";
        }
    }

    @Override
    public ScalePart<Object> getScalePart() {
        return new ScalePart<Object>() {

            @Override
            public Comparable getComparable(Object object) {
                RegClubPostWrapper rcpw = (RegClubPostWrapper) ((Post) object).wrap();
                RegistrationClub rc = rcpw.getRegClub();
                if (rc != null) {
                    List<CachedMatch> cms = MatchCache.me().getClubMatches(rcpw.getForm().getEdition().getId(), rcpw.getForm().getSubCup().getId(), rc.getId());
                    for (CachedMatch cm : new ArrayList<CachedMatch>(cms)) {
                        if (cm.getStartTime() == 0) {
                            cms.remove(cm);
                        }
                    }
                    if (cms.isEmpty()) {
                        // A row with no club or no scheduled match sorts as 0.
                        return 0;
                    } else {
                        Map<EditionDay, Integer> days = new LinkedHashMap<EditionDay, Integer>();
                        CachedMatch match = cms.remove(0);
                        int matchLength = (match.getRuleTemplate().getMatchLengths().getForStage(match.getStage().getRank()) + match.getRuleTemplate().getPauseLength()) * 60000;

                        Date firstMatch = new Date(match.getStartTime());
                        Date lastMatch = firstMatch;

                        for (CachedMatch cm : cms) {
                            Date thisMatch = new Date(cm.getStartTime());
                            if (!Util.isSameDay(Util.getCalendar(thisMatch), Util.getCalendar(firstMatch))) {
                                if (lastMatch != null) {
                                    long pause = lastMatch.getTime() - firstMatch.getTime();
                                    // For sorting, each day's value is its span less one match
                                    // length, in milliseconds; Util.max then picks the largest
                                    // value over all days.
                                    pause -= matchLength;
                                    days.put(rcpw.getForm().getEdition().getEditionDay(firstMatch), (int) pause);
                                    lastMatch = null;
                                }
                                firstMatch = thisMatch;
                            }
                            lastMatch = thisMatch;
                        }
                        if (lastMatch != null) {
                            long pause = lastMatch.getTime() - firstMatch.getTime();
                            pause -= matchLength;
                            days.put(rcpw.getForm().getEdition().getEditionDay(firstMatch), (int) pause);
                        }
                        return Util.max(days.values());
                    }
                } else {
                    return 0;
                }
            }
        };
    }
}
