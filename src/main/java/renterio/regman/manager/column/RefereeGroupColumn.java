/*
 * Passes the row object through unchanged and lets the format print its groupNr property.
 */
package renterio.regman.manager.column;

import common.T;

public class RefereeGroupColumn extends Column<Object> {
    @Override
    public String getTitle() {
        return T.T("Grupp-ID");
    }

    @Override
    public String getFormat() {
        return "<'groupNr'>";
    }

    @Override
    public Object getObject(Object object) {
        return object;
    }

}
