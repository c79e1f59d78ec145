package modules.log.impl;

import common.Util;
import common.cache.Cached;
import common.cache.Taints;
import common.context.Context;

import db.DataSet;
import db.Query;
import db.QueryFilter;

import java.util.Date;
import java.util.List;

import modules.EntityFactory;
import modules.common.iface.User;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.log.iface.LogItem;
import modules.log.iface.LogItemData;
import modules.log.iface.Undo;
import modules.log.iface.UndoData;
import modules.log.impl.undo.RedoLogItem;
import modules.log.impl.undo.RedoLogItemData;
import modules.log.impl.undo.UndoImpl;
import modules.log.impl.undo.UndoLogItem;
import modules.log.impl.undo.UndoLogItemData;

/**
 * Reads and writes log items for one edition and subcup. open sets the shared instance that me()
 * and the short log(...) use.
 */
public class Log
{

    /**
     * Matches one edition and subcup, and only dates strictly after the given one. %tQ writes a
     * date as milliseconds since the epoch.
     */
    @Cached(Taints.log)
    private static final Query getLogItems = new Query(Log.class, 0, "SELECT * FROM public.logItems WHERE editionId = %d AND subcupId = %d AND date > %tQ");
    
    private static Log log;

    
    private Edition edition;
    private SubCup subcup;
    
    private DataSet ds;

    /**
     * Opens the log
     * @param edition
     * @param subcup 
     */
    public static void open(Edition edition, SubCup subcup)
    {
        // Replaces any earlier shared log. Before the first call, me() returns null.
        log = new Log(edition, subcup);
    }
    public static Log me()
    {
        return log;
    }



    /**
     * Logs an event
     * Requires a log to be opened from for LogItemImpl[T].log
     * @param <S>
     * @param <T>
     * @param action
     * @param module
     * @param clazz
     * @param data
     * @param undoData
     * @return 
     * 
     */
    public static <S extends LogItemData, T extends LogItemImpl<S>> T log(String action,
            String module, Class<T> clazz, S data, UndoData undoData)
    {
        // Without an open log there is no edition or subcup to log against.
        if (log == null)
            throw new RuntimeException("Must open a log to use this method!");
        return log.doLog(action, module, clazz, data, createUndo(undoData));
    }
    /**
     * Logs an event for the given edition and subcup
     * @param <S>
     * @param <T>
     * @param action
     * @param module
     * @param clazz
     * @param data
     * @param undoData
     * @param edition
     * @param subcup
     * @return 
     * 
     */
    public static <S extends LogItemData, T extends LogItemImpl<S>> T log(String action,
            String module, Class<T> clazz, S data, UndoData undoData, Edition edition, SubCup subcup)
    {
        // Uses its own instance and leaves the shared log as it is.
        Log log = new Log(edition, subcup);
        return log.doLog(action, module, clazz, data, createUndo(undoData));
    }
    

    /**
     * Creates a log bound to an edition and a subcup
     * @param edition
     * @param subcup 
     */
    private Log(Edition edition, SubCup subcup)
    {
        this.edition = edition;
        this.subcup = subcup;
    }
    
    /**
     * @param <S>
     * @param <T>
     * @param action
     * @param module
     * @param clazz
     * @param data
     * @param undo
     * @return 
     */
    public <S extends LogItemData, T extends LogItemImpl<S>> T doLog(String action,
            String module, Class<T> clazz, S data, Undo undo)
    {
        // User and cup come from the current context, not from the edition. The IP is stored
        // empty.
        int userId = Context.getContext().getUserId();
        int cupId = Context.getContext().getCupId();
        String ip = "";
        // The data is stored as a string. The undo data is turned into a string too, in
        // createUndo.
        String dataString = Util.fromObject(data);
        
        T item = EntityFactory.construct(clazz, 
                cupId, edition, subcup, userId, ip, action, module, dataString, undo);
        return item;
    }

    /**
     * Null undo data gives a null undo, so the item gets no undo link.
     */
    private static Undo createUndo(UndoData data)
    {
        if (data != null)
        {
            String undoDataString = Util.fromObject(data);
            return EntityFactory.construct(UndoImpl.class, undoDataString);
        }
        return null;
    }
    
    /**
     * Logs against the original item's edition, subcup, action and module, and links the new item
     * to the same undo.
     */
    public static RedoLogItem redo(Undo undo)
    {
        LogItem<?> i = undo.getLogItem();
        Log log = new Log(i.getEdition(), i.getSubcup());
        return log.doLog(i.getAction(), i.getModule(), RedoLogItem.class, new RedoLogItemData(), undo);
    }
    public static UndoLogItem undo(Undo undo)
    {
        LogItem<?> i = undo.getLogItem();
        Log log = new Log(i.getEdition(), i.getSubcup());
        return log.doLog(i.getAction(), i.getModule(), UndoLogItem.class, new UndoLogItemData(), undo);
    }
    
    public void load(Date fromDate)
    {
        // Replaces any earlier result. The filter methods, reset and getLogItems need load first;
        // before it they throw NullPointerException.
        ds = getLogItems.runQuery(edition, subcup, fromDate);
    }
    
    public void reset()
    {
        ds.reset();
    }

    public void filterModule(String module)
    {
        ds.filter(new QueryFilter("module", module));
    }

    public void filterAction(String action)
    {
        ds.filter(new QueryFilter("action", action));
    }
    
    public void filterUser(User user)
    {
        // The user id is compared as a string.
        ds.filter(new QueryFilter("userId", "" + user.getId()));
    }
    
    public List<LogItem> getLogItems()
    {
        return EntityFactory.getEntities(ds);
    }

}
