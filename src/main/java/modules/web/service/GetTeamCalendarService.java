/*
 * Sends an iCalendar file of a team's schedule, built by IcalTool. A teamId that converts to 0, or
 * that names no team, aborts with a WebApplicationException carrying HTTP 400.
 */
package modules.web.service;

import common.Util;

import java.io.PrintStream;
import java.util.Map;

import javax.ws.rs.WebApplicationException;

import modules.EntityFactory;
import modules.cup.iface.Team;
import modules.cup.impl.TeamImpl;
import modules.web.core.WebRequest;
import modules.web.tools.IcalTool;

import net.fortuna.ical4j.model.Calendar;

@ReadInBulk
public class GetTeamCalendarService implements Service {

    private WebRequest wr;

    public GetTeamCalendarService(WebRequest wr) {
        this.wr = wr;
    }

    @Override
    public void service(ServiceResponse resp, Map<String, String> params) {
        int teamId = Util.toIntSafe(params.get("teamId"));
        // An id of 0 counts as missing, so it is rejected before any header is set.
        if (teamId == 0) {
            throw new WebApplicationException(400);
        }

        resp.format = ServiceResponse.OutputFormat.Raw;
        wr.getResponse().setContentType("text/calendar;charset=utf-8");
        // The headers are set before the lookup, so they are already in place when the
        // missing-team case throws.
        wr.getResponse().setHeader("Content-Disposition", "filename=team_" + teamId + ".ics");

        Team team = EntityFactory.get(teamId, TeamImpl.class);
        if (team == null) {
            throw new WebApplicationException(400);
        } else {
            Calendar cal = new IcalTool(wr).getTeamCalendar(team);
            PrintStream out = new PrintStream(resp.getOutputStream());
            out.print(cal.toString());
            out.flush();
        }
    }
}
