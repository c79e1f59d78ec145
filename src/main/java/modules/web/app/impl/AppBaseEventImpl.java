/*
 * A common base for app events that loads every event linked to one app user from cm.view_events.
 * Concrete subclasses such as MatchCommentImpl supply the user, private and flagged members that
 * AppBaseEvent requires.
 */
package modules.web.app.impl;

import db.DataSet;
import db.Query;

import java.util.List;

import modules.cup.results.impl.BaseEventImpl;
import modules.web.app.iface.AppBaseEvent;
import modules.web.app.iface.AppUser;

public abstract class AppBaseEventImpl extends BaseEventImpl implements AppBaseEvent
{
    private static final long serialVersionUID = -6321720524452102095L;
            
    private static final Query query_eventsByUser = new Query(AppBaseEventImpl.class, 0,
            "SELECT * FROM cm.view_events WHERE appUserId = %d");

    /**
     * Each row the view holds for the user's id becomes an entity; an empty list means the user
     * has no events.
     */
    public static List<AppBaseEvent> getByUser(AppUser user)
    {
        return query_eventsByUser.getEntities(AppBaseEvent.class, user);
    }

    public AppBaseEventImpl(DataSet ds)
    {
        super(ds);
    }

}
