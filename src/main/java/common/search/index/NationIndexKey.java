/*
 * Returns the fixed key "nations", so every instance addresses the same index.
 */
package common.search.index;

public class NationIndexKey implements IndexKey {

	private static final long serialVersionUID = -3044878056945850319L;

	public NationIndexKey() {
	}

	@Override
	public String getKey() {
		return "nations";
	}

}
