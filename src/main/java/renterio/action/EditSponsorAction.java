/*
 * Opens an edit dialog for a sponsor of an entity. If the dialog returns 0, it runs the dialog's
 * task with a ProgressAdapter and returns the task's result; otherwise it returns false.
 */
package renterio.action;

import common.ProgressAdapter;
import common.T;

import db.TransAction;

import modules.common.iface.Entity;
import modules.common.iface.Sponsor;

import renterio.SelectionHandler;
import renterio.dialog.ActionTitleAreaDialog;
import renterio.dialog.EditSponsorDialog;

public class EditSponsorAction extends TransAction {

	private Sponsor sponsor;
	private Entity entity;

	public EditSponsorAction(SelectionHandler sh, Sponsor sponsor, Entity entity) {
		super(sh);
		
		this.sponsor = sponsor;
		this.entity = entity;
	}

	@Override
	protected boolean fire() {
		ActionTitleAreaDialog dialog = new EditSponsorDialog(sponsor, entity);
		if (dialog.open() == 0) {
			dialog.getTask().start(new ProgressAdapter());
			return dialog.getTask().getResult();
		}
		
		return false;
	}
	
	/**
	 * getText and getName build the same label from the sponsor name's "name" field.
	 */
	@Override
	public String getText() {
		return T.T("Redigera X...", sponsor.getName().get("name"));
	}

	@Override
	public String getName() {
		return T.T("Redigera X...", sponsor.getName().get("name"));
	}
}
