/*
 * Toggles the rejected state of a local referee post. A referee already rejected is restored at
 * once, while a new rejection needs confirmation first. The label from getText reads the same
 * rejected flag, so it names the step that fire would take.
 */
package renterio.action;

import common.T;

import db.TransAction;

import modules.regman.iface.Post;
import modules.regman.wrap.referee.LocalRefereePostWrapper;

import org.eclipse.jface.dialogs.IDialogConstants;

import renterio.SelectionHandler;
import renterio.dialog.MessageDialog;
import renterio.dialog.QuestionDialog;

public class RefuseLocalRefereeAction extends TransAction {

private Post post;

public RefuseLocalRefereeAction(SelectionHandler sh,Post post) {
  super(sh);
  this.post = post;
  }

protected boolean fire() {
  LocalRefereePostWrapper lrpw = (LocalRefereePostWrapper)post.wrap();
  // Undoing a rejection asks nothing and returns true right after clearing the flag.
  if(lrpw.isRejected().isTrue()) {
    lrpw.reject(false);
    return true;
    }
  else {
    int response = QuestionDialog.openQuestion(
      T.T("Neka X!",post.getName().format("<'name'>")),
      T.T("Vill du verkligen neka X?",post.getName().format("<'name'>")),
      IDialogConstants.YES_LABEL,IDialogConstants.NO_LABEL);
    // 0 is the first button, Yes; any other answer falls through to return false with nothing
    // changed.
    if(response==0) {
      lrpw.reject(true);
      // After rejecting, the user is told that no mail is sent automatically.
      MessageDialog.openMessage(T.T("Domare nekad"),T.T("Du har nekat X! Notera att det inte skickas något automatiskt mail.",post.getName().format("<'name'>")));
      return true;
      }
    }

  return false;
  }

public String getText() {
  LocalRefereePostWrapper lrpw = (LocalRefereePostWrapper)post.wrap();
  if(lrpw.isRejected().isTrue()) {
    return T.T("Ångra nekande av X...",post.getName().format("<'name'>"));
    }
  else {
    return T.T("Neka X...",post.getName().format("<'name'>"));
    }
  }
}
