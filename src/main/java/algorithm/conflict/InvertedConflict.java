/*
 * Wraps a conflict and reports a clash exactly where the wrapped one reports none, keeping its
 * label.
 */
package algorithm.conflict;

public class InvertedConflict<ConflictItem> implements Conflict<ConflictItem> {
	private Conflict<ConflictItem> conflict;
	
	public InvertedConflict(Conflict<ConflictItem> conflict) {
		this.conflict = conflict;
	}

	@Override
	public boolean hasConflict(ConflictItem adam, ConflictItem eve) {
		return !conflict.hasConflict(adam, eve);
	}
	
	@Override
	public String toString() {
		return conflict.toString();
	}
}
