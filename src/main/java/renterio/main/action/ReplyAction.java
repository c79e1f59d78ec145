/*
 * A transaction action that opens the reply dialog for a message and, only when the dialog closes
 * with OK, runs the dialog's task under a progress dialog.
 */
package renterio.main.action;

import common.T;

import db.TransAction;

import modules.common.iface.messages.Message;

import org.eclipse.jface.dialogs.Dialog;

import renterio.SelectionHandler;
import renterio.dialog.ProgressDialog;
import renterio.regman.manager.inbox.SimpleReplyDialog;

/**
 * Answers a received message through the reply dialog.
 */
public class ReplyAction extends TransAction {

	private Message message;

	public ReplyAction(SelectionHandler sh, Message message) {
		super(sh);
		this.message = message;
	}

	@Override
	protected boolean fire() {
		SimpleReplyDialog dialog = new SimpleReplyDialog(sh, message);
		// A cancelled dialog makes fire return false without running any task.
		if (dialog.open() == Dialog.OK) {
			ProgressDialog.run(dialog.getTask());
			return true;
		}
		return false;
	}

	@Override
	public String getText() {
		return T.T("Svara");
	}
}
