/*
 * Passes the row object through unchanged and lets the format print its refereeNr property.
 */
package renterio.regman.manager.column;

import common.T;

public class RefereeNrColumn extends Column<Object> {
    @Override
    public String getTitle() {
        return T.T("Domar-ID");
    }

    @Override
    public String getFormat() {
        return "<'refereeNr'>";
    }

    @Override
    public Object getObject(Object object) {
        return object;
    }

}
