/*
 * Marks one team as removed for a logged-in user who may edit it, by tagging the team post rather
 * than deleting it. Errors, including a non-numeric teamPostId or refused authorization, are
 * logged and reported as status 1.
 */
package modules.web.service.teams;

import common.log.Logga;

import java.util.Map;

import modules.regman.iface.Revision;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.web.WebException;
import modules.web.core.WebRequest;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;

public class RemoveTeamService implements Service {

	private WebRequest wr;
	
	public RemoveTeamService(WebRequest wr) {
		this.wr = wr;
	}

	@Override
	public void service(ServiceResponse resp, Map<String, String> params) {
		// this method tags a single team
		try {
			if (!wr.getSessionGuard().isLoggedIn()) {
				resp.setStatus(3, "Not logged in");
				return;
			}
			int teamPostId = Integer.parseInt(params.get("teamPostId"));
			TeamSubPostWrapper tspw = (TeamSubPostWrapper) TeamSubPostWrapper.byId(teamPostId);
			// authorization check before allowing this
			if (!wr.getSessionGuard().mayEdit(tspw))
				throw new RuntimeException("Not authorized");
			tspw.setRemoved(); // tag as removed
			// The removal is saved as a pending revision, like any other edit.
			tspw.setStatus(Revision.Status.PENDING); // this is an update
			resp.setStatus(0, "OK");
		} catch (Exception e) {
			Logga.Crash(new WebException(e, wr));
			resp.setStatus(1, e.toString());
		}
	}

}
