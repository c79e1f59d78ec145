/*
 * Restores a removed post after a Yes/No question. It brings an ADD revision to the front, sets
 * the status to APPROVED and manifests the post again, reversing the removal steps in
 * RemovePostAction.
 */
package renterio.action;

import common.T;

import db.TransAction;

import modules.regman.iface.Post;
import modules.regman.iface.Revision;
import modules.regman.wrap.PostWrapper;

import org.eclipse.jface.dialogs.IDialogConstants;

import renterio.SelectionHandler;
import renterio.dialog.QuestionDialog;

public class UndoRemovePostAction extends TransAction {

private Post post;

public UndoRemovePostAction(SelectionHandler sh,Post post) {
  super(sh);
  this.post = post;
  }

protected boolean fire() {
  int response = QuestionDialog.openQuestion(T.T("Ångra borttagning"),T.T("Vill du ångra borttagningen av X?",post.getName().format("<'name'>")),
    IDialogConstants.YES_LABEL,IDialogConstants.NO_LABEL);
  // Only answer 0, the Yes button, restores the post; any other answer returns false with nothing
  // changed.
  if(response==0) {
    PostWrapper pw = post.wrap();
    pw.front(Revision.Action.ADD);
    pw.setStatus(Revision.Status.APPROVED);
    pw.manifest();
    }
  else return false;
  return true;
  }

public String getText() {
  return T.T("Återställ X...",post.getName().format("<'name'>"));
  }
}
