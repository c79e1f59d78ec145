/*
 * Abstract base for subscription managers with one shared instance: me() asks the Context on first
 * use and caches the answer in a static field.
 */
package modules.notify.iface;

import common.cache.CacheKey;
import common.context.Context;

public abstract class SubscriptionManager
{

    private static SubscriptionManager instance;

    public static SubscriptionManager me()
    {
        // A null answer is not cached, so the Context is asked again on the next call.
        if( instance == null )
        {
            instance = Context.getContext().getSubscriptionManager();
        }
        return instance;
    }

    public abstract void register( CacheKey key, Subscription subscription );

    public abstract void init( Subscription subscription );

}
