/*
 * Builds the TeamCosts node for a reply, with one Team child per non-removed team carrying that
 * team's lodging cost as amount.
 */
package modules.web.service.lodging;

import common.tree.TreeNode;

import modules.regman.collection.PostCollection;
import modules.regman.impl.economy.FormattedReceipt;
import modules.regman.impl.forms.club.StandardFormImpl;
import modules.regman.impl.forms.team.LodgingSubFormImpl;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

public class LodgingServiceUtil {

	public static TreeNode buildReceiptTree(RegClubPostWrapper rcpw) {
		boolean showCosts = true;
		// Costs are hidden, and null returned, only for a StandardFormImpl form without an economy
		// task; any other form shows them.
		if(rcpw.getForm() instanceof StandardFormImpl && !((StandardFormImpl)rcpw.getForm()).hasEconomyTask())
			showCosts = false;
		
		if(showCosts) {
			TreeNode teamsNode = new TreeNode("TeamCosts");
			FormattedReceipt fr = rcpw.getMoneyWrapper().getTeamCosts().getFormatted();
			// Groups team costs by lodging sub-form and then by post, so the lodging branch and
			// each team's share can be picked out below.
			fr.groupBy(LodgingSubFormImpl.class, PostWrapper.class);
			fr = fr.getChildren(rcpw.getForm().getTeamSubForm().getLodgingSubForm());
			// Without lodging costs the node is returned with no Team children.
			if(fr != null) {
				
				PostCollection<TeamSubPostWrapper> teams = rcpw.getTeams().without("removed");
				for(TeamSubPostWrapper tspw : teams) {
					TreeNode teamNode = teamsNode.addChild("Team");
					teamNode.setAttribute("teamPostId", tspw.getPost().getId());
					FormattedReceipt teamReceipt = fr.getChildren(tspw);
					// A team with no receipt entry gets amount 0 instead of being left out.
					double amount = 0d;
					if(teamReceipt != null)
						amount = teamReceipt.getReceipt().amount();
					teamNode.setAttribute("amount", amount);
				}
			}
			return teamsNode;
		}
		return null;
	}
	
	
}
