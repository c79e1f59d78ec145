/*
 * Serializable payload that renders a log item's texts. Only the plain description is required,
 * and the undo and redo texts throw unless a subclass overrides them.
 */
package modules.log.iface;

import java.io.Serializable;

import modules.common.iface.Text;

public abstract class LogItemData implements Serializable
{
    private static final long serialVersionUID = 205449598582429930L;
    public abstract Text getDescription(LogItem<?> item);
    public Text getUndoDescription(LogItem<?> item)
    {
        throw new UnsupportedOperationException("Undodescription not implemented!");
    }
    public Text getRedoDescription(LogItem<?> item)
    {
        throw new UnsupportedOperationException("Redodescription not implemented!");
    }
    public Text getLongDescription(LogItem<?> item)
    {
        // Returning null here makes LogItemImpl.hasLongDescription false.
        return null;
    }
}
