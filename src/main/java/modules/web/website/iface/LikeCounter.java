/*
 * Declares a like tally tied to a context entity, cup and edition. It has no setter, so the count
 * changes only through increaseCount.
 */
package modules.web.website.iface;

import modules.common.iface.Entity;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;

@SuppressWarnings("unused")
public interface LikeCounter extends Entity {
	<T extends Entity> T getContext();
	
	Cup getCup();
	Edition getEdition();
	
	int getCount();
	
	void increaseCount();
}
