/*
 * Builds a TeamCosts tree with one Team node per team of a club registration that is not removed,
 * each carrying the team's shopping cost amount. The amounts come from the club's team cost
 * receipt, grouped by sub-form and then by post wrapper, which narrows first to the shopping
 * sub-form and then to each team.
 */
package modules.web.service.shopping;

import common.tree.TreeNode;

import modules.regman.collection.PostCollection;
import modules.regman.impl.economy.FormattedReceipt;
import modules.regman.impl.forms.club.StandardFormImpl;
import modules.regman.impl.forms.team.ShoppingSubFormImpl;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

public class ShoppingServiceUtil {

    /**
     * Builds the per-team shopping cost tree, or returns null when costs are not shown.
     */
    public static TreeNode buildReceiptTree(RegClubPostWrapper rcpw) {
        // Costs are hidden only for a StandardFormImpl without an economy task; any other form
        // type shows them.
        boolean showCosts = true;
        if(rcpw.getForm() instanceof StandardFormImpl && !((StandardFormImpl)rcpw.getForm()).hasEconomyTask()){
            showCosts = false;
        }
        
        if(showCosts){
        TreeNode teamsNode = new TreeNode("TeamCosts");
            FormattedReceipt fr = rcpw.getMoneyWrapper().getTeamCosts().getFormatted();
            fr.groupBy(ShoppingSubFormImpl.class, PostWrapper.class);
            fr = fr.getChildren(rcpw.getForm().getTeamSubForm().getShoppingSubForm());
            // When there are no shopping costs at all, an empty TeamCosts node is returned rather
            // than null.
            if (fr != null) {
                PostCollection<TeamSubPostWrapper> teams = rcpw.getTeams().without("removed");
                for (TeamSubPostWrapper tspw : teams) {
                    TreeNode teamNode = teamsNode.addChild("Team");
                    teamNode.setAttribute("teamPostId", tspw.getPost().getId());
                    FormattedReceipt teamReceipt = fr.getChildren(tspw);
                    double amount = 0.0; // Right, no costs
                    
                    // A team with no receipt entry keeps 0.0, so every listed team carries an
                    // amount attribute.
                    if (teamReceipt != null) {
                        // Set amount
                        amount = teamReceipt.getReceipt().amount();
                    }
                    teamNode.setAttribute("amount", amount);
                }
            }
            return teamsNode;
        }
        return null;
    }
}
