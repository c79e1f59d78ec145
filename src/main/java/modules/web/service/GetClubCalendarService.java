/*
 * Sends an iCalendar file for a club, built by IcalTool for the request's edition and sub-cup.
 * When no club matches the id, it answers with status 1 and HTTP 400 instead of a file.
 */
package modules.web.service;

import common.Util;

import java.io.PrintStream;
import java.util.Map;

import modules.EntityFactory;
import modules.cup.impl.NameClubImpl;
import modules.web.core.WebRequest;
import modules.web.tools.IcalTool;

import net.fortuna.ical4j.model.Calendar;

@ReadInBulk
public class GetClubCalendarService implements Service {

    private WebRequest wr;

    public GetClubCalendarService(WebRequest wr) {
        this.wr = wr;
    }

    @Override
    public void service(ServiceResponse resp, Map<String, String> params) {
        int clubId = Util.toIntSafe(params.get("clubId"));
        NameClubImpl club = EntityFactory.get(clubId, NameClubImpl.class);
        if (club != null) {
            resp.format = ServiceResponse.OutputFormat.Raw;
            wr.getResponse().setContentType("text/calendar;charset=utf-8");
            // The file name is built from the numeric id, for example club_42.ics for club 42.
            wr.getResponse().setHeader("Content-Disposition", "filename=club_" + clubId + ".ics");
            Calendar cal = new IcalTool(wr).getClubCalendar(club, wr.getEdition(), wr.getSubCup());
            PrintStream out = new PrintStream(resp.getOutputStream());
            out.print(cal.toString());
            // Flushing pushes the printed calendar into the response stream; the stream is not
            // closed here.
            out.flush();
        } else {
            resp.setStatus(1, "No clubId specified");
            resp.setResponseCode(400);
        }
    }
}
