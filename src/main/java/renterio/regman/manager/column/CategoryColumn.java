/*
 * Passes the row object through unchanged and lets the "<'category.name'>" format pick the name of
 * its category.
 */
package renterio.regman.manager.column;

public class CategoryColumn extends Column<Object> {

	@Override
	public String getTitle() {
		return common.T.T("Klass");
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
