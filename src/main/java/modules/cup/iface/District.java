/*
 * Region within a nation, with a name, a code and a private flag, all readable and settable.
 */
package modules.cup.iface;

import common.name.Name;

import modules.common.iface.Entity;
import modules.common.iface.Nation;

public interface District extends Entity
{
	Nation getNation();
	void setNation(Nation nation);
	Name getName();
	String getNameString();
	void setName(String name);
	String getCode();
	void setCode(String code);
	boolean isPrivate();
	void setIsPrivate(boolean b);
}
