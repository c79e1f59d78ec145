/*
 * Lists, adds, edits and removes the team leaders of one team post, which must be set through
 * setPostWrapper before any request. Edit and delete find a leader by post id through
 * findTeamleader. Add and edit set the status to PENDING.
 */
package modules.web.core.rest.reg;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import modules.regman.iface.Revision;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.regman.wrap.team.TeamTeamleaderSubPostWrapper;
import modules.web.core.WebRequest;
import modules.web.core.rest.model.reg.SimpleExternalTeamLeaderPost;
import modules.web.core.rest.providers.storer.SideEffects;

public class SimpleTeamLeaderResource {

    @Context
    WebRequest wr;

    private TeamSubPostWrapper tspw;

    public void setPostWrapper(TeamSubPostWrapper tspw) {
        this.tspw = tspw;
    }

    @GET
    public List<SimpleExternalTeamLeaderPost> getLeaders() {
        List<SimpleExternalTeamLeaderPost> list = new ArrayList<SimpleExternalTeamLeaderPost>();
        // Removed leaders are left out of the list.
        for (TeamTeamleaderSubPostWrapper ttspw : tspw.getTeamleaders().without("removed")) {
            list.add(new SimpleExternalTeamLeaderPost(ttspw));
        }
        return list;
    }

    @POST
    @SideEffects(".")
    public SimpleExternalTeamLeaderPost add(SimpleExternalTeamLeaderPost leader) throws URISyntaxException {
        // Name, email and phone come straight from the request body, and the result is built from
        // the stored wrapper.
        TeamTeamleaderSubPostWrapper tlspw = tspw.addTeamleader(leader.name);
        tlspw.setEmail(leader.email);
        tlspw.setPhone(leader.phone);
        tlspw.setStatus(Revision.Status.PENDING);

        return new SimpleExternalTeamLeaderPost(tlspw);
    }

    @PUT
    @Path("{teamTeamleaderPostId}")
    @SideEffects("..")
    public SimpleExternalTeamLeaderPost edit(@PathParam("teamTeamleaderPostId") int teamTeamleaderPostId, SimpleExternalTeamLeaderPost leader) {
        // An unknown id ends in 404 before any field is changed.
        TeamTeamleaderSubPostWrapper ttspw = findTeamleader(teamTeamleaderPostId);

        ttspw.setName(leader.name);
        ttspw.setEmail(leader.email);
        ttspw.setPhone(leader.phone);
        ttspw.setStatus(Revision.Status.PENDING);

        return new SimpleExternalTeamLeaderPost(ttspw);
    }

    @DELETE
    @Path("{teamTeamleaderPostId}")
    @SideEffects("..")
    public void delete(@PathParam("teamTeamleaderPostId") int teamTeamleaderPostId) {
        TeamTeamleaderSubPostWrapper ttspw = findTeamleader(teamTeamleaderPostId);

        // Only marks the leader as removed; findTeamleader can still find it afterwards.
        ttspw.setRemoved();
    }

    /**
     * Scans every leader, removed ones included, so a removed leader can still be edited or
     * deleted; an id that matches none gives NOT_FOUND.
     */
    private TeamTeamleaderSubPostWrapper findTeamleader(int teamTeamleaderPostId) {
        for (TeamTeamleaderSubPostWrapper ttspw : tspw.getTeamleaders()) {
            if (ttspw.getPost().getId() == teamTeamleaderPostId) {
                return ttspw;
            }
        }
        throw new WebApplicationException(Response.Status.NOT_FOUND);
    }

}
