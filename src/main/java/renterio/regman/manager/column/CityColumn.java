/*
 * Shows the city of a club registration's address: getObject returns the RegClubPostWrapper, and
 * the "<'address.city'>" path serves both display and sorting through NameableScalePart.
 */
package renterio.regman.manager.column;

import common.sort.NameableScalePart;
import common.sort.ScalePart;

import modules.regman.iface.Post;
import modules.regman.wrap.club.RegClubPostWrapper;

public class CityColumn extends Column<Object> {

	@Override
	public String getTitle() {
		return common.T.T("Stad");
	}

	@Override
	public String getFormat() {
		return "<'address.city'>";
	}

	@Override
	public Object getObject(Object object) {
		RegClubPostWrapper rcpw = (RegClubPostWrapper)((Post)object).wrap();
		return rcpw;
	}

	@Override
	public ScalePart<Object> getScalePart() {
		return new NameableScalePart("<'address.city'>");
	}
}
