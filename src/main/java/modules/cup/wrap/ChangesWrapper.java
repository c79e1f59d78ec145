/*
 * Wraps a list of changes, keeping the reference the caller passes in.
 */
package modules.cup.wrap;

import java.util.List;

import modules.cup.iface.Change;

public class ChangesWrapper {
	@SuppressWarnings("unused")
	private List<Change> changes;
	
	public ChangesWrapper(List<Change> changes) {
		this.changes = changes;
	}
		
}
