/*
 * Declares an advertiser that belongs to one edition, with a display name, an owning user and a
 * hidden flag.
 */
package modules.web.advertisers.iface;

import modules.common.iface.Entity;
import modules.common.iface.User;
import modules.cup.iface.Edition;

public interface Advertiser extends Entity
{
	public String getNameString();

	public User getUser();

	public void setHidden(boolean hidden);

	public boolean getHidden();

	void setName(String name);

	public void setUser(User createUser);

	public Edition getEdition();
}
