/*
 * Builds the print tree for a tournament penalty: a root node with the cup name, a Team child with
 * club name and category, a Player child with name and shirt number, and finally the tree for the
 * penalty's active matches. Player fields are formatted from the penalty's name using card
 * templates.
 */
package modules.cup.wrap;

import common.context.Context;
import common.tree.TreeNode;

import modules.cup.iface.TournamentPenalty;

public class TournamentPenaltyPrintWrapper{

	private TournamentPenalty penalty;

	public TournamentPenaltyPrintWrapper(TournamentPenalty penalty) {
		this.penalty = penalty;
	}

	public TreeNode getPrintData() {
		TreeNode node = new TreeNode("TournamentPenalty");
		node.setAttribute("cupName", penalty.getMatch().getEdition().getCup().getNameString());
		TreeNode team = node.addChild("Team");
		team.setAttribute("clubName", penalty.getTeam().getName().get("name"));
		team.setAttribute("category", penalty.getTeam().getCategory().getNameString());
		TreeNode player = node.addChild("Player");
		player.setAttribute("name", penalty.getName().format("<'card.player.name'>"));
		player.setAttribute("shirtNr", penalty.getName().format("<'card.shirtnr'>"));
		// The cup here comes from the current context, not from the penalty's match, so this needs
		// a context to be set when called.
		MatchesPrintWrapper mpw = new MatchesPrintWrapper(penalty.getActive(), Context.getContext().getCup());
		node.addChild(mpw.getPrintData(null));
		return node;
	}

}
