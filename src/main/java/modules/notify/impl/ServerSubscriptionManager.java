/*
 * Runs subscriptions when the cache data they depend on changes. register files each subscription
 * id in a tree under the path of its cache key. When the cache reports a key through handle, clear
 * walks that path and queues every id it meets on the way, plus everything below. A single daemon
 * thread takes ids from the Monitor queue, loads each subscription and runs it. init and reload
 * feed the same queue directly, and a daily job marks the subscriptions of finished editions
 * expired.
 */
package modules.notify.impl;

import common.DaemonThreadFactory;
import common.cache.CacheKey;
import common.cache.CacheKeyIterator;
import common.cache.CacheManagerListener;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.log.Logga;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import modules.EntityFactory;
import modules.notify.iface.Subscription;
import modules.notify.iface.SubscriptionManager;

public class ServerSubscriptionManager extends SubscriptionManager implements CacheManagerListener
{

    /**
     * The class is inner, not static, so clear can reach the outer monitor. Each node holds the
     * ids registered at exactly its path and has one child per next key part.
     */
    private class SubscriptionTreeNode
    {

        private Set<Integer> subscriptions = new HashSet<>();

        private Map<CacheKey, SubscriptionTreeNode> children = new HashMap<>();

        /**
         * Consumes one key part per level and stores the id where the iterator runs out; e.g. path
         * A,B files the id in root→A→B. A repeated id is absorbed by the set.
         */
        public void save( CacheKeyIterator iterator, Integer value )
        {
            if( iterator.isEmpty() )
            {
                subscriptions.add( value );
            }
            else
            {
                CacheKey cacheKey = iterator.next();
                SubscriptionTreeNode child = children.get( cacheKey );
                if( child == null )
                {
                    child = new SubscriptionTreeNode();
                    children.put( cacheKey, child );
                }

                child.save( iterator, value );
            }
        }

        /**
         * Queues this node's ids at every level on the way down, not only at the end of the path.
         * Once the path is used up, the same empty iterator is passed to every child, so the whole
         * subtree is queued. Clearing A thus queues the ids at root, at A and below A. An unknown
         * part stops the walk after its ancestors were queued.
         */
        public void clear( CacheKeyIterator iterator )
        {
            if( subscriptions.size() > 0 )
            {
                Logga.Debug( "Subscription", "Queueing " + subscriptions.size() + " subscriptions!" );
            }
            // Called even for an empty set; Monitor.queue ignores it.
            monitor.queue( subscriptions );

            if( iterator.isEmpty() )
            {
                for( SubscriptionTreeNode child : children.values() )
                {
                    child.clear( iterator );
                }
            }
            else
            {
                CacheKey cacheKey = iterator.next();
                SubscriptionTreeNode child = children.get( cacheKey );
                if( child != null )
                {
                    child.clear( iterator );
                }
            }
        }

    }

    private class Monitor
    {

        private Queue<Integer> queue = new LinkedList<>();

        /**
         * Drops ids already waiting, e.g. queue [3] plus {3,5} appends only 5. It wakes the
         * consumer only when something was added.
         */
        public synchronized void queue( Collection<Integer> subscriptions )
        {
            List<Integer> list = new ArrayList<>( subscriptions );
            list.removeAll( queue );
            if( !list.isEmpty() )
            {
                Logga.Debug( "Subscription", "Adding " + list.size() + " new subscriptions to queue with size " + queue.size() );
                queue.addAll( list );
                notifyAll();
            }
        }

        /**
         * Blocks until an id is available; an interrupt is printed and the wait resumes.
         */
        public synchronized Integer poll()
        {
            while( queue.isEmpty() )
            {
                try
                {
                    wait();
                }
                catch( InterruptedException e )
                {
                    e.printStackTrace();
                }
            }
            return queue.poll();
        }

        /**
         * Adds without the duplicate check, so init and reload can queue an id that is already
         * waiting.
         */
        public synchronized void queue( Integer s )
        {
            queue.add( s );
            notifyAll();
        }

    }

    private class SubscriptionThread extends Thread
    {

        public SubscriptionThread()
        {
            super( "Subscription-thread" );
            this.setDaemon( true );
        }

        /**
         * Loops for the life of the process. Any exception while loading or running a subscription
         * is logged, and the next id is taken. The 10 ms sleep spaces out consecutive runs.
         */
        @Override
        public void run()
        {
            while( true )
            {
                try
                {
                    Integer subscriptionId = monitor.poll();
                    Subscription subscription = EntityFactory.get( subscriptionId );
                    subscription.run();
                    try
                    {
                        Thread.sleep( 10 );
                    }
                    catch( InterruptedException e )
                    {
                    }
                }
                catch( Exception e )
                {
                    Logga.Crash( e );
                }
            }
        }

    }

    @Cached( Taints.subscription )
    private static final Query getAll = new Query( ServerSubscriptionManager.class, 0, "SELECT id FROM entityView_subscriptions WHERE expired = 0" );

    /**
     * Sets expired = 1 on active subscriptions whose team's edition has no edition day later than
     * five days (5*86400*1000 ms) before now. It carries the subscription taint that getAll is
     * cached under.
     */
    @Taint( Taints.subscription )
    private static final Query expireOld = new Query( ServerSubscriptionManager.class, 1, "UPDATE subscriptions SET expired = 1 WHERE id IN (" +
            " \tSELECT subscriptions.id \tFROM view_subscriptions AS subscriptions, cm.view_teams AS teams, cm.editions" +
            " \tWHERE teams.id = subscriptions.teamid AND teams.editionid = editions.id " +
            " \tAND 0 = (SELECT count(*) FROM cm.editiondays WHERE editiondays.editionid = editions.id" +
            " \t\t\t\tAND EXTRACT(EPOCH FROM date (year||'-'||month||'-'||day))*1000 > EXTRACT(EPOCH FROM NOW())*1000 - 5*86400*1000)" +
            " \tAND expired = 0" +
            " ) " );

    private Monitor monitor;

    private SubscriptionTreeNode root = new SubscriptionTreeNode();

    private ScheduledExecutorService executor;

    public ServerSubscriptionManager()
    {
        super();
        monitor = new Monitor();
        // Each constructed manager starts its own consumer thread and its own scheduler.
        new SubscriptionThread().start();

        executor = Executors.newScheduledThreadPool( 1, new DaemonThreadFactory( "ExpireOldSubscriptions" ) );
        // First run one hour after construction, then every 24 hours; by ScheduledExecutorService
        // rules, an exception from executeQuery cancels all later runs.
        executor.scheduleAtFixedRate( new Runnable()
                                      {
                                          @Override
                                          public void run()
                                          {
                                              expireOld.executeQuery();
                                          }
                                      },
                1, 24, TimeUnit.HOURS );
    }

    /**
     * Queues every non-expired id one at a time, without the duplicate check.
     */
    public synchronized void reload()
    {
        DataSet rs = getAll.runQuery();
        while( rs.next() )
        {
            monitor.queue( rs.getInt() );
        }
    }

    /**
     * register and clear share the manager's lock, so the tree is not changed while a clear walks
     * it; handle reaches that lock through clear.
     */
    @Override
    public synchronized void register( CacheKey cacheKey, Subscription subscription )
    {
        root.save( cacheKey.iterator(), subscription.getId() );
    }

    public synchronized void clear( CacheKey key )
    {
        root.clear( key.iterator() );
    }

    @Override
    public void handle( CacheKey key )
    {
        clear( key );
    }

    @Override
    public void init( Subscription subscription )
    {
        // init runs on the caller's thread before the id is queued; the Text it returns is not
        // used here.
        subscription.init();
        Logga.Debug( "Subscription", "Queueing one new subscription (" + subscription + ")" );
        monitor.queue( subscription.getId() );
    }

    @Override
    public void reset()
    {
    }



}
