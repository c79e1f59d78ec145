/*
 * Log item built from one database row. The constructor copies the row's ids, action, module,
 * date, IP and data object into fields. Cup, edition, subcup, user and undo are not held as
 * objects; each getter fetches its entity by the stored id through that entity's SQL query.
 * Description texts are delegated to the data object, which receives this item so it can read the
 * item's fields. Settings and removal are not supported and throw UnsupportedOperationException.
 */
package modules.log.impl;

import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.name.Name;
import common.name.composite.CompositeName;
import common.name.composite.NameHolder;
import common.name.composite.NameValueHolder;

import db.DataSet;
import db.Query;

import java.util.Date;

import modules.common.EntityTable;
import modules.common.iface.Setting;
import modules.common.iface.Text;
import modules.common.iface.User;
import modules.common.impl.EntityImpl;
import modules.common.impl.UserImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.cup.impl.CupImpl;
import modules.cup.impl.EditionImpl;
import modules.cup.impl.SubCupImpl;
import modules.log.iface.LogItem;
import modules.log.iface.LogItemData;
import modules.log.iface.Undo;
import modules.log.impl.undo.UndoImpl;

/**
 * Uses the same Taints.log taint as the item query in Log.
 */
@Taint(Taints.log)
@Cached(Taints.log)
@EntityTable("public.logItems")
public class LogItemImpl<Data extends LogItemData> extends EntityImpl implements LogItem<LogItemData>
{
    private static final long serialVersionUID = -8899918816123721283L;
    /**
     * Fetches one item by id from the entityView_logItems view, not from the table named in
     * EntityTable.
     */
    @Cached(Taints.log)
    public static final Query SQL = new Query(LogItemImpl.class, 0, "SELECT * FROM public.entityView_logItems WHERE id = %d");
    
    
    private int userId;
    private String action, module;
    
    private int cupId, editionId, subcupId;
    private Date date;
    private String ip;
    
    /**
     * Stored as Data but returned by getData as plain LogItemData, which matches the
     * LogItem<LogItemData> this class implements.
     */
    private Data data;
    
    /**
     * Zero means the item has no undo record; both getUndo and hasUndo test for that.
     */
    private int undoId;
    
    public LogItemImpl(DataSet ds)
    {
        super(ds);
        // id is set from the row here, as well as through the super(ds) call.
        id = ds.getInt("id");
        userId = ds.getInt("userId");
        cupId = ds.getInt("cupId");
        editionId = ds.getInt("editionId");
        subcupId = ds.getInt("subcupId");
        action = ds.getString("action");
        module = ds.getString("module");
        // The date column is read as a count of milliseconds, so a value of 0 gives the epoch.
        date = new Date(ds.getLong("date"));
        ip = ds.getString("ip");
        // The data column is taken as an already built object and cast to the Data type parameter.
        data = (Data)ds.getObject("data");
        undoId = ds.getInt("undoId");
    }
    
    
    @Override
    public String getAction()
    {
        return action;
    }

    @Override
    public Cup getCup()
    {
        // The cup is looked up on every call rather than kept in a field, and the edition, subcup,
        // user and undo getters work the same way.
        return CupImpl.SQL.getEntity(cupId);
    }

    @Override
    public LogItemData getData()
    {
        return data;
    }

    @Override
    public Date getDate()
    {
        return date;
    }

    @Override
    public Text getDescription()
    {
        return data.getDescription(this);
    }
    @Override
    public Text getLongDescription()
    {
        return data.getLongDescription(this);
    }
    @Override
    public boolean hasLongDescription()
    {
        // Calls getLongDescription again rather than reusing a stored result. A data class that
        // builds a new text each time therefore does that work twice when both methods are used.
        return data.getLongDescription(this) != null;
    }
    @Override
    public Text getUndoDescription()
    {
        // Throws UnsupportedOperationException when the data class keeps the default from
        // LogItemData, and getRedoDescription behaves the same.
        return data.getUndoDescription(this);
    }
    @Override
    public Text getRedoDescription()
    {
        return data.getRedoDescription(this);
    }

    @Override
    public Edition getEdition()
    {
        return EditionImpl.SQL.getEntity(editionId);
    }

    @Override
    public String getIP()
    {
        return ip;
    }

    @Override
    public String getModule()
    {
        return module;
    }

    @Override
    public SubCup getSubcup()
    {
        return SubCupImpl.SQL.getEntity(subcupId);
    }

    @Override
    public Undo getUndo()
    {
        // An id of zero returns null without running a query.
        if (undoId == 0)
            return null;
        return UndoImpl.SQL.getEntity(undoId);
    }

    @Override
    public boolean hasUndo()
    {
        return undoId != 0;
    }

    @Override
    public User getUser()
    {
        return UserImpl.SQL.getEntity(userId);
    }


    @Override
    public boolean isRedo()
    {
        // A plain item is neither an undo nor a redo, so both flags are fixed at false here.
        return false;
    }

    @Override
    public boolean isUndo()
    {
        return false;
    }

    @Override
    public Name getName()
    {
        // The composite name stores entity ids together with their classes rather than loaded
        // entities. It also holds the date in milliseconds and the raw action and module strings.
        CompositeName name = new CompositeName();
        name.add("user", NameHolder.entity(userId, UserImpl.class));
        name.add("cup", NameHolder.entity(cupId, CupImpl.class));
        name.add("edition", NameHolder.entity(editionId, EditionImpl.class));
        name.add("subcup", NameHolder.entity(subcupId, SubCupImpl.class));
        name.add("date", NameValueHolder.simple(date.getTime()));
        name.add("action", NameValueHolder.simple(action));
        name.add("module", NameValueHolder.simple(module));
        return name;
    }


 

    @Override
    public Setting getSetting(String name)
    {
        throw new UnsupportedOperationException("LogItemImpl does not have settings!");
    }

    @Override
    public Setting getSetting(Enum e)
    {
        throw new UnsupportedOperationException("LogItemImpl does not have settings!");
    }

    @Override
    public void remove()
    {
        // Removal always throws, so a log item cannot be deleted through the entity interface.
        throw new UnsupportedOperationException("A LogItemImpl should not be removed!");
    }
    
}
