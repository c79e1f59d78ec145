/*
 * Shows how many team dependences a club post has, building a new TeamDependenceWrapper from the
 * post each time. The cell text turns zero into "-", but the sort key is the raw integer count.
 * Rows with no dependences therefore sort as 0 rather than by the dash string.
 */
package renterio.regman.manager.column;

import common.T;
import common.sort.ScalePart;

import modules.regman.iface.Post;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamDependenceWrapper;

public class TeamDependencyColumn extends Column<Object> {
	
	@Override
	public String getTitle() {
		return T.T("Antal lagrelationer");
	}
	
	@Override
	public String getFormat() {
		return "";
	}
	
	@Override
	public Object getObject(Object object) {
		RegClubPostWrapper rcpw = (RegClubPostWrapper)((Post) object).wrap();
		TeamDependenceWrapper tdw = new TeamDependenceWrapper(rcpw);
		int size = tdw.getDependences().size();
		if (size == 0) {
			return "-";
		} else {
			return "" + size;
		}
	}
	
	@Override
	public ScalePart<Object> getScalePart() {
		// Sorting rebuilds the wrapper for every row it compares, so sort keys always match the
		// current dependence count shown in the cell.
		return new ScalePart<Object>() {
			@Override
			public Comparable getComparable(Object object) {
				RegClubPostWrapper rcpw = (RegClubPostWrapper)((Post) object).wrap();
				TeamDependenceWrapper tdw = new TeamDependenceWrapper(rcpw);
				return tdw.getDependences().size();
			}
		};
	}

}
