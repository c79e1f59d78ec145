/*
 * Serializable logic that decides whether undo and redo are allowed and carries them out.
 */
package modules.log.iface;

import java.io.Serializable;

public interface UndoData extends Serializable
{
    public boolean canUndo(Undo undo);
    public boolean canRedo(Undo undo);
    
    public boolean undo(Undo undo);
    public boolean redo(Undo undo);
}
