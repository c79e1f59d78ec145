/*
 * Renders a cup for printing as a single "Cup" tree node, whose name attribute comes from the name
 * map of the cup held by the PrintWrapper base class.
 */
package modules.cup.wrap;

import common.tree.TreeNode;

import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.print.PrintWrapper;

public class CupPrintWrapper extends PrintWrapper<Cup>{
	
	private static final long serialVersionUID = 7915314154783439518L;
	
	public CupPrintWrapper(Object item, Cup cup, Edition edition,
			SubCup subcup) {
		super(item, cup, edition, subcup);
	}	
	
	@Override
	public TreeNode getPrintData() {
		TreeNode node = new TreeNode("Cup");
		node.setAttribute("name", cup.getName().get("name"));
		return node;
	}

}
