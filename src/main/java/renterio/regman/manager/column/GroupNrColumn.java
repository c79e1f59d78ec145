/*
 * Column titled as registration ID; its format template reads refereeNr from the row object, which
 * getObject passes through unchanged.
 */
package renterio.regman.manager.column;

public class GroupNrColumn extends Column<Object> {

    @Override
    public String getTitle() {
        return common.T.T("Anmälnings-ID");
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
