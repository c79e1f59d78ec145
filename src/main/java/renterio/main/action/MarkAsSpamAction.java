/*
 * A transaction action that sets or clears the spam flag of one mail and then refreshes the viewer
 * that lists it.
 */
package renterio.main.action;

import common.T;

import db.TransAction;

import modules.common.iface.messages.Mail;

import org.eclipse.jface.viewers.Viewer;

import renterio.SelectionHandler;

/**
 * Marks a received mail as spam, or as not spam when spam is false.
 */
public class MarkAsSpamAction extends TransAction {

	private Mail mail;
	private Viewer viewer;
	private boolean spam;

	public MarkAsSpamAction(SelectionHandler sh, Mail mail, Viewer viewer, boolean spam) {
		super(sh);
		this.mail = mail;
		this.viewer = viewer;
		this.spam = spam;
	}

	@Override
	protected boolean fire() {
		mail.setIsSpam(spam);
		// The refresh comes after the flag change so the list reads the new state; fire returns
		// true in every case.
		viewer.refresh();
		return true;
	}

	@Override
	public String getText() {
		return spam ? T.T("Markera som skräppost") : T.T("Markera som inte skräppost");
	}
}
