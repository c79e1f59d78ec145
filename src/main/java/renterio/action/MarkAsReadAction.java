/*
 * Sets the post's revision status to APPROVED and always reports success.
 */
package renterio.action;

import common.T;

import db.TransAction;

import modules.regman.iface.Post;
import modules.regman.iface.Revision;

import renterio.SelectionHandler;

public class MarkAsReadAction extends TransAction {

private Post post;

public MarkAsReadAction(SelectionHandler sh,Post post) {
  super(sh);
  this.post = post;
  }

protected boolean fire() {
  // The post is wrapped through its own form rather than through post.wrap(), and the status
  // change is applied to that wrapper.
  post.getForm().wrap(post).setStatus(Revision.Status.APPROVED);
  return true;
  }

public String getText() {
  return T.T("Markera som läst");
  }
}
