/*
 * A transaction action that asks a yes/no question before removing one message.
 */
package renterio.main.action;

import common.T;

import db.TransAction;

import modules.common.iface.messages.Message;

import org.eclipse.jface.dialogs.IDialogConstants;

import renterio.SelectionHandler;
import renterio.dialog.QuestionDialog;

/**
 * Removes a message after confirmation.
 */
public class RemoveMessageAction extends TransAction {

	private Message message;

	public RemoveMessageAction(SelectionHandler sh, Message message) {
		super(sh);
		this.message = message;
	}

	@Override
	protected boolean fire() {
		int response = QuestionDialog.openQuestion(T.T("Ta bort meddelande"), T.T("Vill du verkligen ta bort meddelandet?"),
				IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL);
		// Only response 0 removes the message and returns true; any other response leaves the
		// message in place and returns false.
		if (response == 0) {
			message.remove();
			return true;
		}
		return false;
	}

	@Override
	public String getText() {
		return T.T("[GUD] Ta bort meddelande");
	}
}
