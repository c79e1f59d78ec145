/*
 * Names the index for a cupmunity as "cm_" plus its number, given directly or read from a cup,
 * e.g. cm_3.
 */
package common.search.index;

import modules.cup.iface.Cup;

public class CupmunityIndexKey implements IndexKey {

	private static final long serialVersionUID = 8199248230701051895L;
	private int cupmunity;

	/**
	 * Creates an IndexKey
	 */
	public CupmunityIndexKey(Cup cup) {
		this(cup.getCupmunity());
	}

	public CupmunityIndexKey(int cupmunity) {
		this.cupmunity = cupmunity;
	}

	@Override
	public String getKey() {
		return "cm_" + cupmunity;
	}

}
