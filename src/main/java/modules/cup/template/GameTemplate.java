/*
 * Stored game template entity: a name, description, owning cup and getCuser user, counts, and the
 * ExternalGameTemplate holding the captured structure it rebuilds.
 */
package modules.cup.template;

import common.name.Name;

import modules.common.iface.Entity;
import modules.common.iface.User;
import modules.cup.iface.Cup;

public interface GameTemplate extends Entity {
	public Cup getCup();
	public User getCuser();
	public Name getName();
	public String getNameString();
	public void setName(String name);
	public String getDescription();
	public void setDescription(String desc);
	public int getTeamCount();
	public int getMatchCount();
	public boolean hasResults();
	
	public ExternalGameTemplate getTemplate();
	public void setTemplate(ExternalGameTemplate template);
}
