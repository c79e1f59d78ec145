/*
 * Sets a team's stage to the target with no dialog and always reports success. The menu label is
 * the target stage's formatted name.
 */
package renterio.action;

import db.TransAction;

import modules.cup.iface.BaseTeam;
import modules.cup.iface.Stage;

import renterio.SelectionHandler;

public class ChangeStageAction extends TransAction {

	private BaseTeam team;
	private Stage target;
	
	public ChangeStageAction(SelectionHandler sh, BaseTeam team, Stage target) {
		super(sh);
		this.target = target;
		this.team = team;
	}

	@Override
	protected boolean fire() {
		team.setStage(target);
		return true;
	}

	@Override
	public String getText() {
		return target.getName().format("<'name'>");
	}

}
