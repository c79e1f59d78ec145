/*
 * A concrete bot event that passes its DataSet unchanged to BaseEventImpl and adds no state of its
 * own.
 */
package modules.web.app.impl;

import db.DataSet;

import modules.cup.results.impl.BaseEventImpl;
import modules.web.app.iface.BotEvent;

public class BotEventImpl extends BaseEventImpl implements BotEvent
{

    private static final long serialVersionUID = -2690358691737318395L;

    public BotEventImpl(DataSet ds)
    {
        super(ds);
    }

}
