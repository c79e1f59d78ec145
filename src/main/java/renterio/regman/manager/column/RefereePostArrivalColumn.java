/*
 * Shows a referee's arrival time as formatted text, read through a LocalRefereePostWrapper built
 * around the post.
 */
package renterio.regman.manager.column;

import common.T;

import java.util.Calendar;
import java.util.Date;

import modules.regman.iface.Post;
import modules.regman.wrap.referee.LocalRefereePostWrapper;

public class RefereePostArrivalColumn extends Column<Object> {
    @Override
    public String getTitle() {
        return T.T("Ankomstinformation");
    }

    @Override
    public String getFormat() {
        return "<'name'>";
    }

    @Override
    public Object getObject(Object object) {
        Post post = (Post) object;
        LocalRefereePostWrapper lrpw = new LocalRefereePostWrapper(post);

        Calendar arrivalDate = lrpw.getArrival();
        if (arrivalDate != null) {
            Date arrival = arrivalDate.getTime();
            // A null arrival or a time of zero or earlier both give an empty cell. Only positive
            // times are formatted.
            if (arrival.getTime() > 0)
                return T.date_12jul_1245(lrpw.getArrival().getTime());
            return "";
        } else {
            return "";
        }
    }
}
