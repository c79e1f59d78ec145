/*
 * Shows the distinct categories of a club's non-removed teams, taken as the key set of
 * RegClubPostWrapper.getCategorizedTeams and shown by name; their order follows that map's key
 * order.
 */
package renterio.regman.manager.column;

import java.util.ArrayList;

import modules.regman.iface.Post;
import modules.regman.wrap.club.RegClubPostWrapper;

public class CategoriesColumn extends Column<Object> {

	@Override
	public String getTitle() {
		return common.T.T("Klasser");
	}

	@Override
	public String getFormat() {
		return "<'name'>";
	}

	@Override
	public Object getObject(Object object) {
		RegClubPostWrapper rcpw = (RegClubPostWrapper)((Post)object).wrap();
		return new ArrayList<>(RegClubPostWrapper.getCategorizedTeams(rcpw.getTeams().without("removed")).keySet());
	}

}
