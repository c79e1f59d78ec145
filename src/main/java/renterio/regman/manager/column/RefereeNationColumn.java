/*
 * Passes the row object through unchanged and lets the format print the name of its nation.
 */
package renterio.regman.manager.column;

import common.T;

public class RefereeNationColumn extends Column<Object> {
    @Override
    public String getTitle() {
        return T.T("Nationalitet");
    }

    @Override
    public String getFormat() {
        return "<'nation.name'>";
    }

    @Override
    public Object getObject(Object object) {
        return object;
    }

}
