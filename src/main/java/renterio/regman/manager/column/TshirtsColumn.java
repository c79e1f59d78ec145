/*
 * A column that returns the row object unchanged. Its format string names the 'tshirts' property.
 */
package renterio.regman.manager.column;

import common.T;

public class TshirtsColumn extends Column<Object> {

	@Override
	public String getTitle() {
		return T.T("Antal t-shirts");
	}
	
	@Override
	public String getFormat() {
		return "<'tshirts'>";
	}
	
	@Override
	public Object getObject(Object object) {
		return object;
	}

}
