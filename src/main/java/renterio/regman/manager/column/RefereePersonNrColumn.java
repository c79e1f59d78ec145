/*
 * Passes the row object through unchanged and lets the format print its personNr property.
 */
package renterio.regman.manager.column;

import common.T;

public class RefereePersonNrColumn extends Column<Object> {
    @Override
    public String getTitle() {
        return T.T("Personnummer");
    }

    @Override
    public String getFormat() {
        return "<'personNr'>";
    }

    @Override
    public Object getObject(Object object) {
        return object;
    }

}
