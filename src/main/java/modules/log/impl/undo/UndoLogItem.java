/*
 * Log entry read from public.logItems that marks an undo: the data set goes straight to
 * LogItemImpl, and isUndo is overridden to answer true; caching and tainting use the log category.
 */
package modules.log.impl.undo;

import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;

import modules.common.EntityTable;
import modules.log.impl.LogItemImpl;

@Taint( Taints.log )
@Cached( Taints.log )
@EntityTable( "public.logItems" )
public class UndoLogItem extends LogItemImpl<UndoLogItemData>
{

    private static final long serialVersionUID = -1524347179127834574L;

    public UndoLogItem( DataSet rs )
    {
        super( rs );
    }

    @Override
    public boolean isUndo()
    {
        return true;
    }


}
