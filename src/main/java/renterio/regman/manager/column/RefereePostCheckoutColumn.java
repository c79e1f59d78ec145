/*
 * Shows a referee's check-out date as formatted text, read through a LocalRefereePostWrapper built
 * around the post.
 */
package renterio.regman.manager.column;

import common.T;

import java.util.Date;

import modules.regman.iface.Post;
import modules.regman.wrap.referee.LocalRefereePostWrapper;

public class RefereePostCheckoutColumn extends Column<Object> {
    @Override
    public String getTitle() {
        return T.T("Check-out");
    }

    @Override
    public String getFormat() {
        return "<'name'>";
    }

    @Override
    public Object getObject(Object object) {
        Post post = (Post) object;
        LocalRefereePostWrapper lrpw = new LocalRefereePostWrapper(post);

        Date arrivalDate = lrpw.getCheckoutDate();
        if (arrivalDate != null) {
            // A null date or a time of zero or earlier gives an empty cell, so only positive times
            // reach the date formatter.
            if (arrivalDate.getTime() > 0)
                return T.date_12jul_1245(arrivalDate.getTime());
            return "";
        } else {
            return "";
        }
    }
}
