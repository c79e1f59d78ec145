/*
 * Undo record tied to a log item. undo and redo each return the log item that records that step.
 */
package modules.log.iface;

import modules.common.iface.Entity;
import modules.log.impl.undo.RedoLogItem;
import modules.log.impl.undo.UndoLogItem;

public interface Undo extends Entity
{

    public UndoData getData();
    public boolean isUndone();
    
    public LogItem<?> getLogItem();
    
    public boolean canUndo();
    public boolean canRedo();
    
    public RedoLogItem redo();
    public UndoLogItem undo();
}
