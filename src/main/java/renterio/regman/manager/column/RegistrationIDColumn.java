/*
 * Passes the row object through unchanged and lets the format print its registrationNumber
 * property.
 */
package renterio.regman.manager.column;

import common.T;

public class RegistrationIDColumn extends Column<Object> {

    @Override
    public String getTitle() {
        return T.T("Anmälnings-ID");
    }

    @Override
    public String getFormat() {
        return "<'registrationNumber'>";
    }

    @Override
    public Object getObject(Object object) {
        return object;
    }

}
