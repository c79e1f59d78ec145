/*
 * Holds one row of public.undos: the deserialized UndoData that decides whether and how an action
 * can be undone or redone, plus an undone flag. canUndo, canRedo, undo and redo all delegate to
 * that data object. When undo or redo succeeds, the flag is written back to the table and the
 * field, and Log records a matching UndoLogItem or RedoLogItem. getLogItem finds the earliest log
 * item tied to this undo. Settings and removal are refused.
 */
package modules.log.impl.undo;

import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;
import db.Query;

import modules.common.EntityTable;
import modules.common.iface.Setting;
import modules.common.impl.EntityImpl;
import modules.log.iface.LogItem;
import modules.log.iface.Undo;
import modules.log.iface.UndoData;
import modules.log.impl.Log;

@Taint( Taints.log )
@Cached( Taints.log )
@EntityTable( "public.undos" )
public class UndoImpl extends EntityImpl implements Undo
{
    private static final long serialVersionUID = 1L;

    @Cached( Taints.log )
    public static final Query SQL = new Query( UndoImpl.class, 0, "SELECT * FROM public.entityView_undos WHERE id = %d" );

    @Cached( Taints.log )
    public static final Query getItems = new Query( UndoImpl.class, 1, "SELECT li.* FROM public.logItems AS li\tWHERE undoId = %d AND class=%d" );

    @Cached( Taints.log )
    public static final Query getItem = new Query( UndoImpl.class, 2, "SELECT li.* FROM public.logItems AS li\tWHERE undoId = %d ORDER BY date ASC LIMIT 1" );

    private UndoData data;

    private boolean undone;

    public UndoImpl( DataSet ds )
    {
        super( ds );
        // Both fields are read once here; undo and redo keep undone in step with the table
        // afterwards.
        data = ds.getObject( "data" );
        undone = ds.isTrue( "undone" );
    }

    @Override
    public boolean canRedo()
    {
        return getData().canRedo( this );
    }

    @Override
    public boolean canUndo()
    {
        return getData().canUndo( this );
    }

    @Override
    public UndoData getData()
    {
        return data;
    }

    @Override
    public LogItem<?> getLogItem()
    {
        return getItem.getEntity( this );
    }

    @Override
    public RedoLogItem redo()
    {
        // The UndoData decides and performs the redo. Only on success is the undone column cleared
        // in public.undos, the field updated and a RedoLogItem logged; otherwise null comes back
        // and nothing is written.
        if( getData().redo( this ) )
        {
            set( "public.undos", "undone", false );
            undone = false;
            return Log.redo( this );
        }
        return null;
    }

    @Override
    public UndoLogItem undo()
    {
        // Mirror of redo: success sets undone to true in the table and the field before Log
        // records an UndoLogItem; failure returns null.
        if( getData().undo( this ) )
        {
            set( "public.undos", "undone", true );
            undone = true;
            return Log.undo( this );
        }
        return null;
    }

    /**
     * Undo records carry no settings and cannot be removed; all three of these methods throw
     * UnsupportedOperationException.
     */
    @Override
    public Setting getSetting( String name )
    {
        throw new UnsupportedOperationException( "UndoImpl has no settings!" );
    }

    @Override
    public Setting getSetting( Enum e )
    {
        throw new UnsupportedOperationException( "UndoImpl has no settings!" );
    }

    @Override
    public void remove()
    {
        throw new UnsupportedOperationException( "A UndoImpl should not be removed!" );
    }

    @Override
    public boolean isUndone()
    {
        return undone;
    }


}
