/*
 * Column returning a team's nation object, rendered with the 'name' format; rows that are not
 * teams show an empty string.
 */
package renterio.cup.conference.columns;

import common.T;

import modules.cup.iface.Team;

import renterio.regman.manager.column.Column;

public class NationColumn extends Column<Object>{

	@Override
	public String getFormat() {
		return "<'name'>";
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
		return T.T("Land");
	}

}
