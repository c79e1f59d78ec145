/*
 * Static helpers that bring a local referee's time and license sub-posts in line with the request
 * parameters. For the values present they add or update posts, and they remove those the request
 * no longer lists. The caller passes a referee post wrapper whose edit rights it has already
 * checked, as SetRefereeLicensesService does.
 */
package modules.web.service.referee;

import common.Util;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import modules.EntityFactory;
import modules.cup.iface.EditionDay;
import modules.referee.iface.License;
import modules.referee.impl.LicenseImpl;
import modules.regman.iface.Revision;
import modules.regman.wrap.referee.LocalRefereeLicensePostWrapper;
import modules.regman.wrap.referee.LocalRefereePostWrapper;
import modules.regman.wrap.referee.LocalRefereeTimePostWrapper;
import modules.web.core.WebRequest;

public class RefereeServiceUtil {

    public static void makeTimeSubPosts(WebRequest wr, Map<String, String> params, LocalRefereePostWrapper lrpw) {

        // Existing time posts keyed by day; entries still left in this map after the loop are the
        // ones to drop.
        Map<EditionDay, LocalRefereeTimePostWrapper> map = new HashMap<EditionDay, LocalRefereeTimePostWrapper>();
        for (LocalRefereeTimePostWrapper timePost : lrpw.getTimePosts()) {
            map.put(timePost.getDay(), timePost);
        }

        for (EditionDay day : lrpw.getForm().getEdition().getEditionDays()) {
            // The parameter name uses the day's index, e.g. refereeTime_2. A day with no such
            // parameter is not touched here and so is removed below.
            String time = params.get("refereeTime_" + day.getIndex());
            if (time != null) {
                Calendar from = Util.createFromDate(day.getDate());
                Calendar to = Util.createFromDate(day.getDate());

                // "all" spans hour 0 to hour 24, which a lenient Calendar rolls to midnight of the
                // next day. "am" is 0 to 12, "pm" is 12 to 24, and any other value gives a
                // zero-length slot at midnight.
                if (time.equalsIgnoreCase("all")) {
                    from.set(Calendar.HOUR_OF_DAY, 0);
                    to.set(Calendar.HOUR_OF_DAY, 24);
                } else if (time.equalsIgnoreCase("am")) {
                    from.set(Calendar.HOUR_OF_DAY, 0);
                    to.set(Calendar.HOUR_OF_DAY, 12);
                } else if (time.equalsIgnoreCase("pm")) {
                    from.set(Calendar.HOUR_OF_DAY, 12);
                    to.set(Calendar.HOUR_OF_DAY, 24);
                } else { // none
                    from.set(Calendar.HOUR_OF_DAY, 0);
                    to.set(Calendar.HOUR_OF_DAY, 0);
                }

                // Insert/update this referee time!
                LocalRefereeTimePostWrapper lrtpw = map.get(day);
                boolean dirty = false;
                // dirty stays false when an existing post already has the same bounds and is not
                // removed, so unchanged days get no new pending status and no manifest call.
                if (lrtpw == null) {
                    lrtpw = lrpw.addTimePost(day, from.getTimeInMillis(), to.getTimeInMillis());
                    dirty = true;
                } else {
                    // A post marked REMOVED is brought back with front() instead of adding a
                    // second post for the same day.
                    if (lrtpw.matches("REMOVED")) {
                        lrtpw.front();
                        dirty = true;
                    }
                    long f = from.getTimeInMillis();
                    long t = to.getTimeInMillis();
                    if (lrtpw.getFrom() != f) {
                        lrtpw.setFrom(f);
                        dirty = true;
                    }
                    if (lrtpw.getTo() != t) {
                        lrtpw.setTo(t);
                        dirty = true;
                    }
                }
                if (dirty) {
                    lrtpw.setStatus(Revision.Status.PENDING);
                    lrtpw.manifest();
                }
                map.remove(day);
            }
        }

        // Remove all that we haven't touched!
        for (EditionDay day : map.keySet()) {
            LocalRefereeTimePostWrapper lrtpw = lrpw.findTimePost(day);
            lrtpw.getParent().removeTimePost(lrtpw);
        }
    }

    public static void makeLicenseSubPosts(WebRequest wr, Map<String, String> params, LocalRefereePostWrapper lrpw) {
        Set<LocalRefereeLicensePostWrapper> licensesToRemove = new HashSet<LocalRefereeLicensePostWrapper>();
        for (LocalRefereeLicensePostWrapper rlpw : lrpw.getLicensePosts().without("removed")) {
            licensesToRemove.add(rlpw);
        }

        // Indices are read from 0 upward and stop at the first gap or non-numeric value; with
        // refereeLicenseId_0, _1 and _3, only the first two are used.
        for (int i = 0; Util.isNumeric(params.get("refereeLicenseId_" + i)); i++) {
            int refereeLicenseId = Integer.parseInt(params.get("refereeLicenseId_" + i));
            License license = EntityFactory.get(refereeLicenseId, LicenseImpl.class);
            LocalRefereeLicensePostWrapper rlpw = lrpw.addLicensePost(license);
            rlpw.setStatus(Revision.Status.PENDING);
            rlpw.manifest();
            // A license that is sent again leaves the removal set only if the wrapper returned by
            // addLicensePost equals one collected above.
            licensesToRemove.remove(rlpw);
        }

        // Remove all licenses that where not registered.
        for (LocalRefereeLicensePostWrapper rlpw : licensesToRemove) {
            rlpw.remove();
            rlpw.setStatus(Revision.Status.PENDING);
            rlpw.removeManifestation();
        }
    }

}
