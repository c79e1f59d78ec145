/*
 * Shows a referee's partners as the plain list of partner root posts, whose names the format
 * prints.
 */
package renterio.regman.manager.column;

import common.T;

import modules.regman.iface.Post;
import modules.regman.wrap.referee.LocalRefereePostWrapper;

public class RefereePostPartners extends Column<Object> {
    @Override
    public String getTitle() {
        return T.T("Partners");
    }

    @Override
    public String getFormat() {
        return "<'name'>";
    }

    @Override
    public Object getObject(Object object) {
        Post post = (Post) object;
        LocalRefereePostWrapper lrpw = new LocalRefereePostWrapper(post);

        return lrpw.getPartnerRootPosts().getList();
    }
}
