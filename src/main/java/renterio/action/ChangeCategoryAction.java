/*
 * Moves a team to a target category and then resets its stage. The menu label is the target's
 * formatted name.
 */
package renterio.action;

import db.TransAction;

import modules.cup.iface.BaseTeam;
import modules.cup.iface.Category;

import renterio.SelectionHandler;

public class ChangeCategoryAction extends TransAction {

	private BaseTeam team;
	private Category target;
	
	public ChangeCategoryAction(SelectionHandler sh, BaseTeam team, Category target) {
		super(sh);
		this.target = target;
		this.team = team;
	}

	@Override
	protected boolean fire() {
		team.setCategory(target);
		
		// The stage is reset together with the category, so a move always puts the team at its
		// edition's initial stage.
		team.setStage(team.getEdition().getInitialStage());
		
		return true;
	}

	@Override
	public String getText() {
		return target.getName().format("<'name'>");
	}

}
