/*
 * Column that returns a team's nation object and renders it with a format naming 'area' with
 * format='up'; non-team rows show an empty string.
 */
package renterio.cup.conference.columns;

import common.T;

import modules.cup.iface.Team;

import renterio.regman.manager.column.Column;

public class RegionColumn extends Column<Object>{

	@Override
	public String getFormat() {
		return "<'area' format='up'>";
	}

	@Override
	public Object getObject(Object object) {
		if(object instanceof Team) {
			return ((Team)object).getNation();
		}
		return "";
	}

	@Override
	public String getTitle() {
		return T.T("Region");
	}

}
