package common.name.composite;

import common.name.Name;

/**
 * The simplest NameHolder just takes a Name-object as its value.
 */
class SimpleNameHolder extends NameHolder {
	private Name name;
	
	public SimpleNameHolder(Name name) {
		this.name = name;
	}

	@Override
	public Name get() {
		return name;
	}
}
