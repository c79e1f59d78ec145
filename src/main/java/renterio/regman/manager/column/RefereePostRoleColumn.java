/*
 * Passes the row object through unchanged and lets the format print its refereeRole property.
 */
package renterio.regman.manager.column;

import common.T;

public class RefereePostRoleColumn extends Column<Object> {
    @Override
    public String getTitle() {
        return T.T("Domarroll");
    }

    @Override
    public String getFormat() {
        return "<'refereeRole'>";
    }

    @Override
    public Object getObject(Object object) {
        return object;
    }

}
