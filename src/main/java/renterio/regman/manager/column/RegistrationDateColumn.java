/*
 * Passes the row object through unchanged and lets the format print the registration date as day,
 * month and time, optionally under a property-path prefix.
 */
package renterio.regman.manager.column;

import common.T;

public class RegistrationDateColumn extends Column<Object> {
    /**
     * The prefix goes in front of registrationDate in the format path. The no-argument constructor
     * uses an empty prefix.
     */
    private String formatPrefix = "";

    public RegistrationDateColumn() {
        this("");
    }
    
    public RegistrationDateColumn(String formatPrefix) {
        this.formatPrefix = formatPrefix;
    }

    @Override
    public String getTitle() {
        return T.T("Anmälningsdatum");
    }

    @Override
    public String getFormat() {
        return "<'"+formatPrefix+"registrationDate' format='date(dd/MM HH:mm)'>";
    }

    @Override
    public Object getObject(Object object) {
        return object;
    }

}
