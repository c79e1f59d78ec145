/*
 * Subscription manager in which every method has an empty body: registrations, cache-key
 * notifications, init requests and resets are accepted and dropped, so nothing is tracked, queued
 * or run.
 */
package modules.notify.impl;

import common.cache.CacheKey;
import common.cache.CacheManagerListener;

import modules.notify.iface.Subscription;
import modules.notify.iface.SubscriptionManager;

public class DevServerSubscriptionManager extends SubscriptionManager implements CacheManagerListener
{

    @Override
    public synchronized void register( CacheKey cacheKey, Subscription subscription )
    {
    }

    @Override
    public void handle( CacheKey key )
    {
    }

    @Override
    public void init( Subscription subscription )
    {
    }

    @Override
    public void reset()
    {
    }


}
