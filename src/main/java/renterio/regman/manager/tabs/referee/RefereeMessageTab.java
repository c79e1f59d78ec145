/*
 * Message tab for referee posts that tags each message with entities taken from the post.
 */
package renterio.regman.manager.tabs.referee;

import modules.common.iface.Entity;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.referee.LocalRefereePostWrapper;

import renterio.regman.manager.tabs.MessageTab;
import renterio.regman.manager.viewers.TabbedPostViewer;

public class RefereeMessageTab extends MessageTab {

  public RefereeMessageTab(TabbedPostViewer<?> parent) {
    super(parent);
  }

  /**
   * Tags are the referee when one is set, then the edition's cup and the post's own entity;
   * without a referee only the last two are used.
   */
  @Override
  protected Entity[] getTags(PostWrapper post) {
    LocalRefereePostWrapper rpw = (LocalRefereePostWrapper)post;
    if (rpw.getReferee() != null) {
      return new Entity[] { rpw.getReferee(), viewer.formWrapper.sh.getEdition().getCup(), rpw.getPost() };
    } else {
      return new Entity[] { viewer.formWrapper.sh.getEdition().getCup(), rpw.getPost() };
    }
  }

}
