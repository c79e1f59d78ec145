/*
 * Answers a team lookup by tid with a Team element holding the team's id and one label built from
 * its name using the cup's formats; an unknown id adds nothing to the response.
 */
package modules.web.service.applet;

import common.Util;
import common.tree.TreeNode;

import java.util.Map;

import modules.cup.iface.Team;
import modules.cup.impl.TeamImpl;
import modules.web.core.WebRequest;
import modules.web.service.Service;
import modules.web.service.ServiceResponse;

public class SearchTeam implements Service {

	public SearchTeam(WebRequest wr) {
	}
	@Override
	public void service(ServiceResponse resp, Map<String, String> params) {
		int tid = Util.toInt(params.get("tid"));
		Team team = (Team)TeamImpl.SQL.getEntity(tid);
		if( team != null ) {
			TreeNode ref = resp.root.addChild("Team");
			ref.setAttribute("id", team.getId() );
			TreeNode labels = ref.addChild("labels");
			TreeNode label = labels.addChild("l");
			label.setContent( team.getName().format("<*'team_simple'*> <'category.shortName'>", team.getEdition().getCup().getFormats() ));
		}
		
	}

}
