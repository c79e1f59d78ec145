/*
 * Texts for a redo log entry come from the original log item behind the entry's undo record: the
 * short text is that item's redo description, the long text its long description.
 */
package modules.log.impl.undo;

import modules.common.iface.Text;
import modules.log.iface.LogItem;
import modules.log.iface.LogItemData;

public class RedoLogItemData extends LogItemData
{

    private static final long serialVersionUID = -3149897085202237125L;

    @Override
    public Text getDescription( LogItem<?> item )
    {
        return item.getUndo().getLogItem().getRedoDescription();
    }

    @Override
    public Text getLongDescription( LogItem<?> item )
    {
        return item.getUndo().getLogItem().getLongDescription();
    }

}
