/*
 * Handles a request that books or changes a team's lodging: it checks four numeric parameters,
 * checks that the session may edit the team post, then either creates a new lodging sub-post or
 * updates an existing one. A full alternative is accepted only for an existing post that already
 * holds it and does not raise its person count. Switching an existing post to another alternative
 * retires the old post and adds a new one instead of editing it in place. On success the reply
 * carries the lodging post id and the club's cost tree; status 2 marks rejected input or access,
 * status 1 a thrown exception.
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
import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.web.WebException;
import modules.web.core.WebRequest;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;

public class LodgingEditService implements Service {
	
	private WebRequest wr;
	
	public LodgingEditService(WebRequest wr) {
		this.wr = wr;
	}
	
	public void service(ServiceResponse resp, Map<String,String> params) {
			
		String teamPostIdStr = params.get("teamPostId");
		String lodgingPostIdStr = params.get("lodgingPostId");
		String lodgingAlternativeIdStr = params.get("lodgingAlternativeId");
		String personCountStr = params.get("personCount");
		
		// The first non-numeric parameter ends the request with status 2 and its raw value.
		if(!Util.isNumeric(teamPostIdStr)) { resp.setStatus(2, "Bad teamPostId: '"+teamPostIdStr+"'"); return; }
		if(!Util.isNumeric(lodgingPostIdStr)) { resp.setStatus(2, "Bad lodgingPostId: '"+lodgingPostIdStr+"'"); return; }
		if(!Util.isNumeric(lodgingAlternativeIdStr)) { resp.setStatus(2, "Bad lodgingAlternativeId: '"+lodgingAlternativeIdStr+"'"); return; }
		if(!Util.isNumeric(personCountStr)) { resp.setStatus(2, "Bad personCount: '"+personCountStr+"'"); return; }
		
		int teamPostId = Integer.parseInt(teamPostIdStr);
		int lodgingPostId = Integer.parseInt(lodgingPostIdStr);
		int lodgingAlternativeId = Integer.parseInt(lodgingAlternativeIdStr);
		int personCount = Integer.parseInt(personCountStr);
		
		try {
			Post teamPost = (Post)PostImpl.SQL.getEntity(teamPostId);
			TeamSubPostWrapper tspw = new TeamSubPostWrapper(teamPost);
			
			if(!wr.getSessionGuard().mayEdit(tspw)) {
				resp.setStatus(2, "Not authorized"); return;
			}
			
			LodgingAlternative alt = (LodgingAlternative)LodgingAlternativeImpl.SQL.getEntity(lodgingAlternativeId);
			// Example: an existing post holds 4 persons on a full alternative; a request for 3 on
			// that alternative passes, but 5, another alternative, or id 0 throws.
			if(!alt.available()) {
				LodgingSubPostWrapper oldLspw = lodgingPostId == 0 ? null : new LodgingSubPostWrapper((Post)PostImpl.SQL.getEntity(lodgingPostId));
				if(oldLspw == null || !alt.equals(oldLspw.getLodgingAlternative()) || personCount > oldLspw.getPersons()) { throw new IllegalArgumentException("This alternative is full!"); }
			}
			LodgingSubPostWrapper lspw = null;
			
			// existerande?
			if(lodgingPostId == 0) {
				// Id 0 means the team has no post to update, so a new lodging sub-post is added
				// for the chosen alternative.
				lspw = tspw.addLodging(alt, null);
			} else {
				Post post = (Post)PostImpl.SQL.getEntity(lodgingPostId);
				// The post must be this team's current non-removed lodging for its own
				// alternative; otherwise it is refused as not authorized.
				lspw = new LodgingSubPostWrapper(post);
				// kontrollera att posten hör till laget:
				if(!lspw.equals(tspw.findLodgingNew(lspw.getLodgingAlternative(), null, "!removed"))) {
					resp.setStatus(2, "Not authorized"); return;
				}
				// kontrollera att ingen vald alt har samma post:
				LodgingSubPostWrapper existingLspw = tspw.findLodgingNew(alt, null, "!removed");
				if(existingLspw != null && !lspw.equals(existingLspw))
					throw new IllegalArgumentException("There is another lodging post with same alternative!");
				
				// fixa historiken
				if(!alt.equals(lspw.getLodgingAlternative())) {
					// On a change of alternative the old post is zeroed, removed and set pending
					// so its record stays, and a fresh post is added for the new alternative.
					lspw.setPersons(0);
					lspw.remove();
					lspw.setStatus(Revision.Status.PENDING);
					lspw = tspw.addLodging(alt, null);
				}
			}
			
			// Applies to either the kept post or the newly added one; every edit sets the status
			// back to pending.
			lspw.setPersons(personCount);
			lspw.setStatus(Revision.Status.PENDING);
			
			resp.setStatus(0, "OK");
			// The client can send this id as lodgingPostId next time; it differs from the
			// request's id when a post was created or replaced.
			resp.root.setAttribute("lodgingPostId", lspw.getPost().getId());
			
			resp.root.addChild(LodgingServiceUtil.buildReceiptTree(tspw.getParent()));
		} catch(Exception e) {
			Logga.Crash(new WebException(e, wr));
			resp.setStatus(1, e.getMessage());
		}
	}
	
}
