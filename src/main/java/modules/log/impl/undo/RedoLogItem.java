/*
 * Log entry read from public.logItems that marks a redo: the data set goes straight to
 * LogItemImpl, and isRedo is overridden to answer true; caching and tainting use the log category.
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
public class RedoLogItem extends LogItemImpl<RedoLogItemData>
{

    private static final long serialVersionUID = -4163519315709459936L;

    public RedoLogItem( DataSet rs )
    {
        super( rs );
    }

    @Override
    public boolean isRedo()
    {
        return true;   
    }


}
