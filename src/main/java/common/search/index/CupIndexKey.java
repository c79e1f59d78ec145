/*
 * Names the index of a single cup as "cup_" plus the cup id, e.g. cup_42.
 */
package common.search.index;

import modules.cup.iface.Cup;

public class CupIndexKey implements IndexKey {

	private static final long serialVersionUID = -1895938659357806292L;
	private Cup cup;

	public CupIndexKey(Cup cup) {
		this.cup = cup;
	}

	@Override
	public String getKey() {
		return "cup_" + cup.getId();
	}

}
