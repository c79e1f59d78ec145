/*
 * Declares an album entity tied to a cup, a page, an edition that can be reassigned, and a hidden
 * flag.
 */
package modules.web.website.iface;

import modules.common.iface.Entity;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;

@SuppressWarnings("unused")
public interface WebAlbum extends Entity {
	Cup getCup();
	
	Edition getEdition();
	void setEdition(Edition edition);
	
	Page getPage();
	
	void setHidden(boolean hidden);
	boolean isHidden();
}
