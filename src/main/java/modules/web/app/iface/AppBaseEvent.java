package modules.web.app.iface;

import modules.cup.results.iface.BaseEvent;

/**
 * Some base properties for all events that can be logged
 */
public interface AppBaseEvent extends BaseEvent
{
    int getAppUserId();
    AppUser getAppUser();
    void setAppUser(AppUser user);

    boolean isPrivate();
    void setPrivate(boolean priv);

    boolean isFlagged();
    void setFlagged(boolean isFlagged);

}
