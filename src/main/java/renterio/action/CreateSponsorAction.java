/*
 * Opens a dialog to add a sponsor to an entity. If the dialog returns 0, it runs the dialog's task
 * with a ProgressAdapter and returns the task's result; otherwise it returns false.
 */
package renterio.action;

import common.ProgressAdapter;
import common.T;

import db.TransAction;

import modules.common.iface.Entity;

import renterio.SelectionHandler;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.dialog.CreateSponsorDialog;

public class CreateSponsorAction extends TransAction {

	private Entity entity;

	public CreateSponsorAction(SelectionHandler sh, Entity entity) {
		super(sh);
		this.entity = entity;
	}

	@Override
	protected boolean fire() {
		ActionTitleAreaDialog dialog = new CreateSponsorDialog(entity, sh);
		
		if (dialog.open() == 0) {
			dialog.getTask().start(new ProgressAdapter());
			return dialog.getTask().getResult();
		}
		
		return false;
	}

	@Override
	public String getText() {
		return T.T("Lägg till sponsor...");
	}

	/**
	 * Delegates to getText, so the menu name and text stay the same label.
	 */
	@Override
	public String getName() {
		return getText();
	}
}
