/*
 * Builds the departure-info cell for a club registration row. When the form collects arrival data
 * per team, getObject gathers departure methods and times from every team arrival entry, keeps one
 * of each in first-seen order, and renders the methods joined by "/" followed by a time or a time
 * range. Otherwise it reads the club-level departure method and time fields. nameMethod maps an
 * ArrivalMethod to its label and is used on both paths.
 */
package renterio.regman.manager.column;

import common.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import modules.regman.iface.Post;
import modules.regman.impl.ArrivalMethod;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamArrivalSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

public class DepartureColumn extends Column<Object> {

    @Override
    public String getTitle() {
        return common.T.T("Avreseinfo");
    }

    @Override
    public String getFormat() {
        return "";
    }

    @Override
    public Object getObject(Object object) {
        // The row object must be a Post whose wrap() yields a RegClubPostWrapper; any other type
        // fails the casts with a ClassCastException.
        RegClubPostWrapper rcpw = (RegClubPostWrapper) ((Post) object).wrap();
        if (rcpw.getForm().arrivalInformationPerTeam().isTrue()) {
            // LinkedHashSets drop duplicate methods and times across teams but keep the order in
            // which they were first met, which sets the order of names in the output.
            Set<ArrivalMethod> methods = new LinkedHashSet<ArrivalMethod>();
            Set<Long> times = new LinkedHashSet<Long>();
            for (TeamSubPostWrapper tspw : rcpw.getTeams().without("removed")) {
                for (TeamArrivalSubPostWrapper taspw : tspw.getArrivals().without("removed")) {
                    ArrivalMethod m = taspw.getDepartureMethod();
                    // Null and None are skipped, so an entry with no chosen method adds nothing to
                    // the method list.
                    if (m != null && m != ArrivalMethod.None) {
                        methods.add(m);
                    }
                    long t = taspw.getDepartureTime();
                    // Only times above 3600000 are collected, so an unset time of 0 does not
                    // produce a date.
                    if (t > 3600000) {
                        times.add(t);
                    }
                }
            }
            if (methods.isEmpty() && times.isEmpty()) {
                return "";
            } else {
                List<String> methodNames = Util.convertList(methods, new Util.Converter<ArrivalMethod, String>() {

                    @Override
                    public String convert(ArrivalMethod s) {
                        return nameMethod(s);
                    }
                });
                String methodString = Util.join(methodNames, "/");

                String timeString = "";
                // One distinct time gives the full weekday name, day of month and hour, in the
                // form "<weekday> 14 kl. 10".
                if (times.size() == 1) {
                    Long l = times.iterator().next();
                    timeString = new SimpleDateFormat("EEEE dd 'kl.' HH").format(new Date(l));
                } else if (times.size() > 1) {
                    // With several times, the list is sorted so that the range runs from the
                    // earliest time to the latest; the times between them are not shown.
                    List<Long> timeList = new ArrayList<Long>(times);
                    Collections.sort(timeList);
                    Long l1 = timeList.get(0);
                    Long l2 = timeList.get(timeList.size() - 1);
                    String day1 = new SimpleDateFormat("EEE").format(new Date(l1));
                    String day2 = new SimpleDateFormat("EEE").format(new Date(l2));
                    // When the earliest and latest times share an abbreviated weekday name, the
                    // range is compact, such as "<weekday> 14 kl. 10-16", with only the end hour
                    // added. Otherwise both ends carry a weekday and a day.
                    if (day1.equals(day2)) {
                        timeString = new SimpleDateFormat("EEEE dd 'kl.' HH").format(new Date(l1)) + "-" + new SimpleDateFormat("HH").format(new Date(l2));
                    } else {
                        timeString = new SimpleDateFormat("EEE dd 'kl.' HH").format(new Date(l1)) + "-" + new SimpleDateFormat("EEE dd 'kl.' HH").format(new Date(l2));
                    }
                }
                if (methodString.isEmpty() && timeString.isEmpty()) {
                    return "";
                } else if (methodString.isEmpty()) {
                    return timeString;
                } else if (timeString.isEmpty()) {
                    return methodString;
                } else {
                    return methodString + ", " + timeString;
                }
            }
        } else {
            // Club-level path: Util.toEnum is given None as its default, and None is shown as "-".
            // A time of 0 is also shown as "-", so a club with neither field filled gives "- -".
            ArrivalMethod method = Util.toEnum(rcpw.getPost().getValue(RegClubFormImpl.RegClubFields.DepartureMethod).get(), ArrivalMethod.None);
            long time = Util.toLong(rcpw.getPost().getValue(RegClubFormImpl.RegClubFields.DepartureTime).get());
            String timeString = null;
            if (time == 0) {
                timeString = "-";
            } else {
                timeString = new SimpleDateFormat("dd/MM 'kl.' HH").format(new Date(time));
            }
            String methodString = nameMethod(method);

            return methodString + " " + timeString;
        }
    }

    /**
     * Returns the label for one method. None maps to a literal "-" that is not passed through
     * translation.
     */
    public String nameMethod(ArrivalMethod method) {
        String methodString = null;
        switch (method) {
            case Airplane:
                methodString = common.T.T("Flyg");
                break;
            case Bus:
                methodString = common.T.T("Buss");
                break;
            case Boat:
                methodString = common.T.T("Båt");
                break;
            case Car:
                methodString = common.T.T("Bil");
                break;
            case None:
                methodString = "-";
                break;
            case Train:
                methodString = common.T.T("Tåg");
                break;
        }
        return methodString;
    }
}
