/*
 * Defines a pairwise test that tells whether two items clash with each other.
 */
package algorithm.conflict;

public interface Conflict<ConflictItem> {
	public boolean hasConflict(ConflictItem adam, ConflictItem eve);
}
