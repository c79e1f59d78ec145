package renterio.settings.object;

/**
 * Callbacks for creating, removing and undoing edits of objects of type S.
 */
public interface IObjectListener<S> {
	
	S create();
	
	/**
	 * Will be set as original if not already present and removed will be true.
	 */
	void removeObject(S object);
	
	/**
	 * reinitialise this object to the backup of the original with the same id.
	 */
	S undoChanges(S object);
	
	void undoAllChanges();
	
	boolean allowEdit(S object);
	
	boolean allowRemove(S object);
	
	boolean allowAdd();
	
	boolean allowUndoAll();

	boolean allowUndo(S object);
}
