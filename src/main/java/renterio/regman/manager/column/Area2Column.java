/*
 * Shows the adminArea2 part of a club registration's address: getObject returns the post's
 * RegClubPostWrapper, and the same "<'address.adminArea2'>" path serves both display and sorting
 * through NameableScalePart.
 */
package renterio.regman.manager.column;

import common.sort.NameableScalePart;
import common.sort.ScalePart;

import modules.regman.iface.Post;
import modules.regman.wrap.club.RegClubPostWrapper;

public class Area2Column extends Column<Object> {

	@Override
	public String getTitle() {
		return common.T.T("Kommun");
	}

	@Override
	public String getFormat() {
		return "<'address.adminArea2'>";
	}

	@Override
	public Object getObject(Object object) {
		// The row must be a Post whose wrap() returns a RegClubPostWrapper; any other type fails
		// the cast.
		RegClubPostWrapper rcpw = (RegClubPostWrapper)((Post)object).wrap();
		return rcpw;
	}

	@Override
	public ScalePart<Object> getScalePart() {
		return new NameableScalePart("<'address.adminArea2'>");
	}
}
