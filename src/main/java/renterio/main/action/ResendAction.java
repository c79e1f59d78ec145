/*
 * A transaction action that hands the mail to the mailer again and then refreshes the viewer
 * listing it.
 */
package renterio.main.action;

import common.T;
import common.mail.Mailer;

import db.TransAction;

import modules.common.iface.messages.Mail;

import org.eclipse.jface.viewers.Viewer;

import renterio.SelectionHandler;

/**
 * Sends a mail once more.
 */
public class ResendAction extends TransAction {

	private Mail mail;
	private Viewer viewer;

	public ResendAction(SelectionHandler sh, Mail mail, Viewer viewer) {
		super(sh);
		this.mail = mail;
		this.viewer = viewer;
	}

	@Override
	protected boolean fire() {
		Mailer.mail(mail);
		// The refresh runs only after the send call returns; fire then returns true.
		viewer.refresh();
		return true;
	}

	@Override
	public String getText() {
		return T.T("Skicka igen");
	}
}
