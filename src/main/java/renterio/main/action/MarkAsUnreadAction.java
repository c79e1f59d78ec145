/*
 * A transaction action that clears the read-by-receiver flag of one message and refreshes the
 * given viewer.
 */
package renterio.main.action;

import common.T;

import db.TransAction;

import modules.common.iface.messages.Message;

import org.eclipse.jface.viewers.Viewer;

import renterio.SelectionHandler;

/**
 * Marks a received message as not read.
 */
public class MarkAsUnreadAction extends TransAction {

	private Message message;
	private Viewer viewer;

	public MarkAsUnreadAction(SelectionHandler sh, Message message, Viewer viewer) {
		super(sh);
		this.message = message;
		this.viewer = viewer;
	}

	@Override
	protected boolean fire() {
		message.setReadByReceiver(false);
		// The viewer is refreshed after the flag change, not before, so the list shows the message
		// as unread.
		viewer.refresh();
		return true;
	}

	@Override
	public String getText() {
		return T.T("Markera som oläst");
	}
}
