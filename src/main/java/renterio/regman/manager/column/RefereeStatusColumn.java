/*
 * Turns a referee's status into a translated label.
 */
package renterio.regman.manager.column;

import common.T;

import modules.regman.iface.Post;
import modules.regman.wrap.referee.LocalRefereePostWrapper;

public class RefereeStatusColumn extends Column<Object> {
    @Override
    public String getTitle() {
        return T.T("Status");
    }

    @Override
    public String getFormat() {
        return "";
    }

    @Override
    public Object getObject(Object object) {
        LocalRefereePostWrapper lrpw = (LocalRefereePostWrapper) ((Post)object).wrap();
        LocalRefereePostWrapper.LocalRefereeStatus status = lrpw.getRefereeStatus();
        // The status must be non-null, because a switch on a null enum throws
        // NullPointerException. Statuses not listed give an empty string.
        switch(status) {
            case Edited:
                return T.T("Redigerad");
            case Manifest:
                return T.T("Godkänd");
            case New:
                return T.T("Ny");
            case Read:
                return T.T("Genomläst");
            case Rejected:
                return T.T("Nekad");
            default:
                return "";

        }
    }

}
