/*
 * A marker type for bot events; it adds nothing to BaseEvent.
 */
package modules.web.app.iface;

import modules.cup.results.iface.BaseEvent;

public abstract interface BotEvent extends BaseEvent
{

}
