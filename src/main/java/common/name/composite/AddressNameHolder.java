package common.name.composite;

import common.name.Name;

import modules.common.impl.EntityAddressWrapper;

/**
 * Special NameHolder that always returns the full address of an entity.</br></br>
 * Useful as syntax-sugar to represent entities that do heavily rely on their location.
 *
 */
class AddressNameHolder extends NameHolder {
	
	private int entityId;

	public AddressNameHolder(int entityId) {
		this.entityId = entityId;
	}

	@Override
	public Name get() {
		return new EntityAddressWrapper(entityId).getName();
	}
}
