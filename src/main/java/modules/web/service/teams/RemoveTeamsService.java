/*
 * Removes count teams of one category from a club's registration and reports which teams were
 * tagged. After the login check and the edit-permission check on the club post, the work goes to a
 * RegClubTeamsWrapper built for that post. That wrapper's removedTeams list is then read back to
 * build the response.
 */
package modules.web.service.teams;

import common.log.Logga;
import common.tree.TreeNode;

import java.util.Map;

import modules.cup.iface.Category;
import modules.cup.impl.CategoryImpl;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.RegClubTeamsWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.web.WebException;
import modules.web.core.WebRequest;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;

public class RemoveTeamsService implements Service {

	private WebRequest wr;
	
	public RemoveTeamsService(WebRequest wr) {
		this.wr = wr;
	}

	@Override
	public void service(ServiceResponse resp, Map<String, String> params) {
		// this method tags teams within a certain category 
		try {
			if (!wr.getSessionGuard().isLoggedIn()) {
				resp.setStatus(3, "Not logged in");
				return;
			}
			int regClubPostId = Integer.parseInt(params.get("regClubPostId"));
			int categoryId = Integer.parseInt(params.get("categoryId"));
			// regClubPostId, categoryId and count are all required. A missing or non-numeric value
			// throws and ends with status 1 before any change.
			int count = Integer.parseInt(params.get("count"));
			// authorization check before allowing this
			RegClubPostWrapper rcpw = (RegClubPostWrapper) RegClubPostWrapper.byId(regClubPostId);
			if (!wr.getSessionGuard().mayEdit(rcpw))
				throw new RuntimeException("Not authorized");
			// resolve category
			Category category = (Category) CategoryImpl.SQL.getEntity(categoryId);
			// removing teams requires use of RegClubTeamsWrapper
			RegClubTeamsWrapper rctw = new RegClubTeamsWrapper(rcpw);
			// do the remove/untag thing
			rctw.delTeams(category, count);
			// return IDs of the removed teams
			for (TeamSubPostWrapper tspw : rctw.removedTeams) {
				// One Team child carrying the post ID is added for each team the wrapper recorded
				// as removed, so an empty list gives an OK response with no children.
				TreeNode teamNode = resp.root.addChild("Team");
				teamNode.setAttribute("id", tspw.getPost().getId());
			}
			resp.setStatus(0, "OK");
		} catch (Exception e) {
			Logga.Crash(new WebException(e, wr));
			resp.setStatus(1, e.toString());
		}
	}

}
