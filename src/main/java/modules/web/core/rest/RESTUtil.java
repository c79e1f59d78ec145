/*
 * Builds PDF responses from print reports and checks whether a request may edit a registration
 * post. Both PDF builders hand rendering to a StreamingOutput, so ReportPDFPrinter writes to the
 * response stream only when the container sends the body. The auth methods first accept a valid
 * code and consumer parameter pair through RegResource.isValidCode, then fall back to the session:
 * a logged-in user without edit rights gets 403, and a request with no login gets 401.
 */
package modules.web.core.rest;

import common.Util;
import common.session.SessionGuard;

import java.io.IOException;
import java.io.OutputStream;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import modules.print.PrintReport;
import modules.print.ReportPDFPrinter;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.web.core.WebRequest;

public class RESTUtil {
	/**
	 * The name is passed through Util.toUnlimitedAlphaName before it goes into the
	 * Content-Disposition header, which marks the PDF as an attachment to save.
	 */
	public static Response makePDFResponse(final PrintReport report, String name) {
        final String filename = Util.toUnlimitedAlphaName(name);
        StreamingOutput output = new StreamingOutput() {
            @Override
            public void write(OutputStream out) throws IOException, WebApplicationException {
                ReportPDFPrinter printer = new ReportPDFPrinter(out);
                printer.print(report);
            }
        };
        return Response.ok().entity(output).header("Content-Disposition", "attachment; filename=" + filename + ".pdf;").type("application/pdf").build();
    }
    
    /**
     * Sends no Content-Disposition header, so the browser may display the PDF inline.
     */
    public static Response makeInlinePDFResponse(final PrintReport report, String name) {
        StreamingOutput output = new StreamingOutput() {
            @Override
            public void write(OutputStream out) throws IOException, WebApplicationException {
                ReportPDFPrinter printer = new ReportPDFPrinter(out);
                printer.print(report);
            }
        };
        return Response.ok().type("application/pdf").entity(output).build();
    }
    
    /**
     * The code is checked against the parent post, so a valid code for the parent also authorizes
     * this sub post.
     */
    public static void auth(WebRequest wr, TeamSubPostWrapper tspw) {
        if (authedByCode(wr, tspw.getParent()))
            return;

        SessionGuard sessionGuard = wr.getSessionGuard();
        if (sessionGuard.isLoggedIn()) {
            if (! sessionGuard.mayEdit(tspw)) {
                throw new WebApplicationException(Response.Status.FORBIDDEN);
            }
        } else {
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }
    }

    private static boolean authedByCode(WebRequest wr, RegClubPostWrapper pw) {
        String code = wr.getParam("code");
        String consumer = wr.getParam("consumer");
        return RegResource.isValidCode(pw.getPost(), code, consumer);
    }
    
    public static void auth(WebRequest wr, RegClubPostWrapper rcpw) {
        if (authedByCode(wr, rcpw))
            return;

        SessionGuard sessionGuard = wr.getSessionGuard();
        if (sessionGuard.isLoggedIn()) {
            if (! sessionGuard.mayEdit(rcpw)) {
                throw new WebApplicationException(Response.Status.FORBIDDEN);
            }
        } else {
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }
    }
}
