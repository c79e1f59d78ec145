/*
 * Removes a team's lodging booking for one alternative after checking that the session may edit
 * the team post. The post is found by alternative rather than by post id, taking the team's
 * non-removed lodging post for it. Removal zeroes the person count, marks the post removed and
 * pending, then calls BusinessRules.lodgingPostWasRemoved with it. The reply carries the club's
 * refreshed cost tree.
 */
package modules.web.service.lodging;

import common.Util;
import common.log.Logga;

import java.util.Map;

import modules.regman.iface.LodgingAlternative;
import modules.regman.iface.Post;
import modules.regman.iface.Revision;
import modules.regman.impl.LodgingAlternativeImpl;
import modules.regman.impl.PostImpl;
import modules.regman.wrap.team.BusinessRules;
import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.web.WebException;
import modules.web.core.WebRequest;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;

public class LodgingRemoveService implements Service {

	private WebRequest wr;
	
	public LodgingRemoveService(WebRequest wr) {
		this.wr = wr;
	}

	public void service(ServiceResponse resp, Map<String, String> params) {
		
		String teamPostIdStr = params.get("teamPostId");
		String lodgingAlternativeIdStr = params.get("lodgingAlternativeId");
		
		// Status 2 names the first parameter that is not numeric.
		if(!Util.isNumeric(teamPostIdStr)) { resp.setStatus(2, "Bad teamPostId: '"+teamPostIdStr+"'"); return; }
		if(!Util.isNumeric(lodgingAlternativeIdStr)) { resp.setStatus(2, "Bad lodgingAlternativeId: '"+lodgingAlternativeIdStr+"'"); return; }

		int teamPostId = Integer.parseInt(teamPostIdStr);
		int lodgingAlternativeId = Integer.parseInt(lodgingAlternativeIdStr);
		
		try {
			Post teamPost = (Post)PostImpl.SQL.getEntity(teamPostId);
			TeamSubPostWrapper tspw = new TeamSubPostWrapper(teamPost);
			
			if(!wr.getSessionGuard().mayEdit(tspw)) {
				resp.setStatus(2, "Not authorized"); return;
			}
			
			LodgingAlternative alt = (LodgingAlternative)LodgingAlternativeImpl.SQL.getEntity(lodgingAlternativeId);
			
			LodgingSubPostWrapper lspw = tspw.findLodgingNew(alt, null, "!removed");
			// With no matching post the reply is still OK, so a repeated request changes nothing
			// further.
			if(lspw != null) {
				lspw.setPersons(0);
				lspw.remove();
				lspw.setStatus(Revision.Status.PENDING);
				BusinessRules.lodgingPostWasRemoved(lspw);
			}
			resp.setStatus(0, "OK");
			resp.root.addChild(LodgingServiceUtil.buildReceiptTree(tspw.getParent()));
			
		} catch(Exception e) {
			Logga.Crash(new WebException(e, wr));
			// Failures are logged with the request and reported as status 1 with the exception's
			// full string.
			resp.setStatus(1, e.toString());
		}
		
	}

}
