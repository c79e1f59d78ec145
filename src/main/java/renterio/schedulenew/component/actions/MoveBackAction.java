/*
 * Asks the user to confirm moving a scheduled component back, and on a zero return code runs the
 * dialog's task, refreshes the schedule viewer and reports the task's result.
 */
package renterio.schedulenew.component.actions;

import common.ProgressAdapter;

import db.TransAction;

import renterio.SelectionHandler;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.schedulenew.component.ScheduleComponent;
import renterio.schedulenew.component.dialog.MoveBackDialog;

public class MoveBackAction extends TransAction {
	private ScheduleComponent entity;
	
	public MoveBackAction (SelectionHandler sh, ScheduleComponent entity) {
		super(sh);
		this.entity = entity;
	}

	@Override
	public boolean fire() {
		ActionTitleAreaDialog dialog = new MoveBackDialog(entity);
		// Any other return code ends the action with false, so no task runs and the viewer is not
		// refreshed.
		if (dialog.open() != 0) return false;
		dialog.getTask().start(new ProgressAdapter());
		entity.getScheduleViewer().refresh();
		return dialog.getTask().getResult();
	}
}
