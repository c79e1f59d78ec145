/*
 * Toggles approval of a local referee post. If the wrapped post is already manifested, firing
 * removes the manifestation. Otherwise it asks for confirmation and, on yes, sets the status to
 * APPROVED and manifests the post. It then sends mail if the form says so and shows a message that
 * states whether mail went out.
 */
package renterio.action;

import common.T;

import db.TransAction;

import modules.referee.RefereeApprovedMail;
import modules.regman.iface.Post;
import modules.regman.iface.Revision;
import modules.regman.wrap.referee.LocalRefereePostWrapper;

import org.eclipse.jface.dialogs.IDialogConstants;

import renterio.SelectionHandler;
import renterio.dialog.MessageDialog;
import renterio.dialog.QuestionDialog;

public class ApproveLocalRefereeAction extends TransAction {

	private Post post;
	
	public ApproveLocalRefereeAction(SelectionHandler sh, Post post) {
		super(sh);
		
		this.post = post;
	}
	
	@Override
	protected boolean fire() {

		LocalRefereePostWrapper lrpw = (LocalRefereePostWrapper) post.wrap();
		
		// Undoing an approval happens at once, without a question, as the viewer's reset does.
		if (lrpw.isManifested()) {
			lrpw.removeManifestation();
			return true;
		}
		
		int response = QuestionDialog.openQuestion(
				T.T("Godkänn X", post.getName().format("<'name'>!")), 
				T.T("Vill du verkligen godkänna X?", post.getName().format("<'name'>")), 
				IDialogConstants.YES_LABEL,
				IDialogConstants.NO_LABEL
				);
		
		// Index 0 is the first button, YES_LABEL. Any other response, including closing the
		// dialog, cancels and returns false.
		if (response == 0) {
			lrpw.reject(false);
			
			lrpw.setStatus(Revision.Status.APPROVED);
			lrpw.manifest();
			
			// Whether mail is sent is read from the post's form, and the closing message states
			// which case happened.
			boolean sendMail = lrpw.getForm().shouldSendApproval().isTrue();
			
			if (sendMail) {
				RefereeApprovedMail.send(lrpw);
			}
			
			String extra = sendMail ? T
					.T("Ett bekräftelsemail har skickats iväg.") : T
					.T("Notera att det inte skickas något automatiskt mail.");
			
			String name = post.getName().format("<'name'>");
			
			MessageDialog.openMessage(T.T("Domare godkänd"),
					T.T("Du har godkänt X!", name) + "\n" + extra);
		}
		else
			return false;
		
		return true;
	}

	@Override
	public String getText() {
		
		LocalRefereePostWrapper lrpw = (LocalRefereePostWrapper) post.wrap();
		
		// The label follows the manifested state, so the menu offers undo or approval.
		if (lrpw.isManifested())
			return T.T("Ångra godkännande av X...", post.getName().format("<'name'>"));
		else
			return T.T("Godkänn X...", post.getName().format("<'name'>"));
	}

}
