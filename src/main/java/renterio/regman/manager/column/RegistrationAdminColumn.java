/*
 * Passes the row object through unchanged and lets the format print the admin's name, optionally
 * under a property-path prefix.
 */
package renterio.regman.manager.column;

import common.T;

public class RegistrationAdminColumn extends Column<Object> {
    /**
     * The prefix goes in front of the property path, so "club." gives <'club.admin.name'>. The
     * no-argument constructor uses no prefix.
     */
    private String formatPrefix = "";

    public RegistrationAdminColumn() {
        this("");
    }
    
    public RegistrationAdminColumn(String formatPrefix) {
        this.formatPrefix = formatPrefix;
    }

    @Override
    public String getTitle() {
        return T.T("Kontaktperson");
    }

    @Override
    public String getFormat() {
        return "<'"+formatPrefix+"admin.name'>";
    }

    @Override
    public Object getObject(Object object) {
        return object;
    }

}
