/*
 * Column for a registration's lodging type, showing category.name of the row object through its
 * format template.
 */
package renterio.regman.manager.column;

public class LodgingTypesColumn extends Column<Object> {

    @Override
    public String getTitle() {
        return common.T.T("Boende");
    }

    @Override
    public String getFormat() {
        return "<'category.name'>";
    }

    @Override
    public Object getObject(Object object) {
        return object;
    }
}
