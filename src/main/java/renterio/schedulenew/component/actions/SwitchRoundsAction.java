/*
 * Opens the round-switch dialog for a round component, runs the chosen switch as a task and
 * refreshes the schedule viewer, following the same confirm-run-refresh sequence as the other
 * schedule actions.
 */
package renterio.schedulenew.component.actions;

import common.ProgressAdapter;
import common.T;

import db.TransAction;

import modules.cup.iface.Round;

import renterio.SelectionHandler;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.schedulenew.component.dialog.SwitchRoundsDialog;
import renterio.schedulenew.component.round.RoundComponent;

public class SwitchRoundsAction extends TransAction {

	private RoundComponent round;
	
	public SwitchRoundsAction(SelectionHandler sh, RoundComponent round) {
		super(sh);
		this.round = round;
	}
	
	@Override
	protected boolean fire() {
		// The component's schedule entity is cast to Round, so this action only works on
		// components whose entity is a round.
		ActionTitleAreaDialog dialog = new SwitchRoundsDialog (
				(Round) round.getScheduleEntity().getEntity());
		if (dialog.open() != 0) return false;
		dialog.getTask().start(new ProgressAdapter());
		round.getScheduleViewer().refresh();
		return dialog.getTask().getResult();
	}
	/**
	 * Supplies the action's translated display label.
	 */
	@Override
	public String getName() {
		return T.T("Inspektera matcher...");
	}
}
