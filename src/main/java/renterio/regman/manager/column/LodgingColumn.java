/*
 * Column for a registration's lodging choice; its template shows la.name and, when hasAccomodation
 * is true, the text "Har eget".
 */
package renterio.regman.manager.column;

public class LodgingColumn extends Column<Object> {

    @Override
    public String getTitle() {
        return common.T.T("Boendealternativ");
    }

    @Override
    public String getFormat() {
        return "<'la.name'><'hasAccomodation' switch='true=>Har eget'>";
    }

    @Override
    public Object getObject(Object object) {
        return object;
    }
}
