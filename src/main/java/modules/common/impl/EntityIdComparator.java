/*
 * Orders entities by ascending id by returning the difference of their ids.
 */
package modules.common.impl;

import java.util.Comparator;

import modules.common.iface.Entity;

public class EntityIdComparator implements Comparator<Entity> {
	@Override
	public int compare(Entity adam, Entity eve) {
		return adam.getId() - eve.getId();
	}
}
