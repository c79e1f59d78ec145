/*
 * Saves a logged-in user's arrival details onto a post, plus departure details when the post's
 * form asks for them, and then marks the post pending. service checks the session and the post id,
 * loads the post, wraps it, and passes the wrapper to doRegClub or doReferee depending on its
 * type. Each helper checks edit rights and validates every field before writing any of them. It
 * then combines a day value with an hour and minute into a Date. The status codes are shared: 0
 * success, 1 bad method or thrown error, 2 non-numeric value, 3 not logged in, 4 no edit rights.
 */
package modules.web.service;

import common.Util;
import common.log.Logga;

import java.util.Calendar;
import java.util.Map;

import modules.regman.iface.Post;
import modules.regman.iface.Revision;
import modules.regman.impl.ArrivalMethod;
import modules.regman.impl.PostImpl;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.referee.LocalRefereePostWrapper;
import modules.web.WebException;
import modules.web.core.WebRequest;

public class SaveArrivalInformationService implements Service {

    /**
     * Request this service acts for; its session guard decides both login and edit rights.
     */
    private WebRequest wr;

    /**
     * Raw request values, gathered once in service and read by both helpers; all stay strings
     * until a helper validates them.
     */
    private static class Input {

        public String postIdStr;
        public String arrivalMethodStr;
        public String arrivalDayStr;
        public String arrivalHourStr;
        public String arrivalMinuteStr;
        public String arrivalInformation;
        public String arrivalFlightNr;
        public String departureInformation;
        public String departureMethodStr;
        public String departureDayStr;
        public String departureHourStr;
        public String departureMinuteStr;
        public String departureFlightNr;
    }

    public SaveArrivalInformationService(WebRequest wr) {
        this.wr = wr;
    }

    @Override
    public void service(ServiceResponse resp, Map<String, String> params) {

        // Login is checked before any parameter is read, so an anonymous call gets status 3 and no
        // post is loaded.
        if (!wr.getSessionGuard().isLoggedIn()) {

            resp.setStatus(3, "Not logged in");
            return;
        }

        Input input = new Input();

        input.postIdStr = params.get("postId");
        input.arrivalMethodStr = params.get("ArrivalMethod");
        input.arrivalDayStr = params.get("ArrivalDay");
        input.arrivalHourStr = params.get("ArrivalHour");
        input.arrivalMinuteStr = params.get("ArrivalMinute");
        input.arrivalInformation = params.get("ArrivalInformation");
        input.arrivalFlightNr = params.get("ArrivalFlightNr");
        input.departureInformation = params.get("DepartureInformation");
        input.departureMethodStr = params.get("DepartureMethod");
        input.departureDayStr = params.get("DepartureDay");
        input.departureHourStr = params.get("DepartureHour");
        input.departureMinuteStr = params.get("DepartureMinute");
        input.departureFlightNr = params.get("DepartureFlightNr");

        // Only the id is checked here; the remaining fields are validated inside the helper chosen
        // for the post's type.
        if (!Util.isNumeric(input.postIdStr)) {

            resp.setStatus(2, "Bad post id: '" + input.postIdStr + "'");
            return;
        }

        try {

            // Parsing sits inside the try, so a numeric string that does not fit an int ends as
            // status 1 with the exception text.
            int postId = new Integer(input.postIdStr);

            Post post = PostImpl.SQL.getEntity(postId);

            PostWrapper pw = post.wrap();

            // Success is set before dispatch and a helper only overwrites it on failure, so a post
            // that is neither club nor referee type returns 0 with nothing changed.
            resp.setStatus(0, "OK");

            if (pw instanceof RegClubPostWrapper) {
                doRegClub(pw, input, resp);
            }
            if (pw instanceof LocalRefereePostWrapper) {
                doReferee(pw, input, resp);
            }

        } catch (Exception e) {
            // Any thrown error, including one from a helper's setters, is logged together with the
            // request and reported as status 1 with the exception text.
            Logga.Crash(new WebException(e, wr));
            resp.setStatus(1, e.toString());
        }
	}

    /**
     * Writes arrival and, if required, departure onto a club registration post, returning with a
     * status at the first invalid field.
     */
    private void doRegClub(PostWrapper pw, Input input, ServiceResponse resp) {

        RegClubPostWrapper rcpw = (RegClubPostWrapper) pw;

        if (!wr.getSessionGuard().mayEdit(rcpw)) {
            resp.setStatus(4, "Not owner of this club.");
            return;
        }

        // valueOf throws for null and for any name that is not an ArrivalMethod constant, so a
        // missing or misspelled method gives status 1.
        ArrivalMethod arrivalMethod = null;
        try {
            arrivalMethod = ArrivalMethod.valueOf(input.arrivalMethodStr);
        } catch (Exception e) {
            resp.setStatus(1, "Bad arrival method: " + input.arrivalMethodStr);
            return;
        }

        if (!Util.isNumeric(input.arrivalDayStr)) {
            resp.setStatus(2, "Bad arrival day");
            return;
        }

        if (!Util.isNumeric(input.arrivalHourStr)) {
            resp.setStatus(2, "Bad arrival hour");
            return;
        }

        if (!Util.isNumeric(input.arrivalMinuteStr)) {
            resp.setStatus(2, "Bad arrival minute");
            return;
        }

        // The day is a millisecond timestamp, hence long; hour and minute are combined with it
        // further down.
        long arrivalDay = Util.toLong(input.arrivalDayStr);
        int arrivalHour = Util.toInt(input.arrivalHourStr);
        int arrivalMinute = Util.toInt(input.arrivalMinuteStr);

        // These defaults are only written inside the askForDeparture branches, so they never reach
        // the post when departure is not asked for.
        ArrivalMethod departureMethod = null;
        long departureDay = 0L;
        int departureHour = 0;
        int departureMinute = 0;

        // The form setting decides whether departure fields are required; when it is false,
        // departure parameters are ignored even if they are sent.
        boolean askForDeparture = rcpw.getForm().shouldAskForDepartureInformation().isTrue();

        // All departure checks run before anything is written, so a bad departure value also
        // leaves the arrival unchanged.
        if (askForDeparture) {

            try {
                departureMethod = ArrivalMethod.valueOf(input.departureMethodStr);
            } catch (Exception e) {
                resp.setStatus(1, "Bad departure method: " + input.departureMethodStr);
                return;
            }

            if (!Util.isNumeric(input.departureDayStr)) {
                resp.setStatus(2, "Bad departure day");
                return;
            }

            if (!Util.isNumeric(input.departureHourStr)) {
                resp.setStatus(2, "Bad departure hour");
                return;
            }

            if (!Util.isNumeric(input.departureMinuteStr)) {
                resp.setStatus(2, "Bad departure minute");
                return;
            }

            departureDay = Util.toLong(input.departureDayStr);
            departureHour = Util.toInt(input.departureHourStr);
            departureMinute = Util.toInt(input.departureMinuteStr);
        }

        // Takes the day's millis and replaces hour and minute: with ArrivalDay at the start of a
        // day, ArrivalHour 14 and ArrivalMinute 30, the stored time is 14:30 on that day; seconds
        // are not touched here.
        Calendar arrivalCalendar = Util.createFromMillis(arrivalDay);
        arrivalCalendar.set(Calendar.HOUR_OF_DAY, arrivalHour);
        arrivalCalendar.set(Calendar.MINUTE, arrivalMinute);

        rcpw.setArrivalMethod(arrivalMethod);
        rcpw.setArrivalFlightNr(input.arrivalFlightNr);
        rcpw.setArrival(arrivalCalendar.getTime());

        // Free text is only overwritten when it is sent, so an absent parameter keeps the stored
        // text; the flight number above is set even when null.
        if (input.arrivalInformation != null) {
            rcpw.setArrivalInformation(input.arrivalInformation);
        }

        if (askForDeparture) {
            Calendar departureCalendar = Util.createFromMillis(departureDay);
            departureCalendar.set(Calendar.HOUR_OF_DAY, departureHour);
            departureCalendar.set(Calendar.MINUTE, departureMinute);

            rcpw.setDepartureMethod(departureMethod);
            rcpw.setDepartureFlightNr(input.departureFlightNr);
            rcpw.setDeparture(departureCalendar.getTime());

            if (input.departureInformation != null) {
                rcpw.setDepartureInformation(input.departureInformation);
            }
        }

        // Set last, after all values are written, moving the post's revision to pending.
        rcpw.setStatus(Revision.Status.PENDING);

    }

    /**
     * Same steps as doRegClub, applied to a local referee post and with its own refusal message.
     */
    private void doReferee(PostWrapper pw, Input input, ServiceResponse resp) {

        LocalRefereePostWrapper lrpw = (LocalRefereePostWrapper) pw;

        if (!wr.getSessionGuard().mayEdit(lrpw)) {
            resp.setStatus(4, "Not allowed.");
            return;
        }

        ArrivalMethod arrivalMethod = null;
        try {
            arrivalMethod = ArrivalMethod.valueOf(input.arrivalMethodStr);
        } catch (Exception e) {
            resp.setStatus(1, "Bad arrival method: " + input.arrivalMethodStr);
            return;
        }

        if (!Util.isNumeric(input.arrivalDayStr)) {
            resp.setStatus(2, "Bad arrival day");
            return;
        }

        if (!Util.isNumeric(input.arrivalHourStr)) {
            resp.setStatus(2, "Bad arrival hour");
            return;
        }

        if (!Util.isNumeric(input.arrivalMinuteStr)) {
            resp.setStatus(2, "Bad arrival minute");
            return;
        }

        long arrivalDay = Util.toLong(input.arrivalDayStr);
        int arrivalHour = Util.toInt(input.arrivalHourStr);
        int arrivalMinute = Util.toInt(input.arrivalMinuteStr);

        ArrivalMethod departureMethod = null;
        long departureDay = 0L;
        int departureHour = 0;
        int departureMinute = 0;

        // Whether departure is required is read from the referee post's form.
        boolean askForDeparture = lrpw.getForm().shouldAskForDepartureInformation().isTrue();

        if (askForDeparture) {

            try {
                departureMethod = ArrivalMethod.valueOf(input.departureMethodStr);
            } catch (Exception e) {
                resp.setStatus(1, "Bad departure method: " + input.departureMethodStr);
                return;
            }

            if (!Util.isNumeric(input.departureDayStr)) {
                resp.setStatus(2, "Bad departure day");
                return;
            }

            if (!Util.isNumeric(input.departureHourStr)) {
                resp.setStatus(2, "Bad departure hour");
                return;
            }

            if (!Util.isNumeric(input.departureMinuteStr)) {
                resp.setStatus(2, "Bad departure minute");
                return;
            }

            departureDay = Util.toLong(input.departureDayStr);
            departureHour = Util.toInt(input.departureHourStr);
            departureMinute = Util.toInt(input.departureMinuteStr);
        }

        Calendar arrivalCalendar = Util.createFromMillis(arrivalDay);
        arrivalCalendar.set(Calendar.HOUR_OF_DAY, arrivalHour);
        arrivalCalendar.set(Calendar.MINUTE, arrivalMinute);

        lrpw.setArrivalMethod(arrivalMethod);
        lrpw.setArrivalFlightNr(input.arrivalFlightNr);
        lrpw.setArrival(arrivalCalendar.getTime());

        if (input.arrivalInformation != null) {
            lrpw.setArrivalInformation(input.arrivalInformation);
        }

        if (askForDeparture) {
            Calendar departureCalendar = Util.createFromMillis(departureDay);
            departureCalendar.set(Calendar.HOUR_OF_DAY, departureHour);
            departureCalendar.set(Calendar.MINUTE, departureMinute);

            lrpw.setDepartureMethod(departureMethod);
            lrpw.setDepartureFlightNr(input.departureFlightNr);
            lrpw.setDeparture(departureCalendar.getTime());

            if (input.departureInformation != null) {
                lrpw.setDepartureInformation(input.departureInformation);
            }
        }

        lrpw.setStatus(Revision.Status.PENDING);

    }
}
