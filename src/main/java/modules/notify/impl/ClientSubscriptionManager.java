/*
 * Subscription manager that does no work itself: init and register each wrap their arguments in a
 * small Task and hand it to a TaskManager. When a task runs it calls SubscriptionManager.me(), so
 * the work lands on whatever manager the Context supplies where the task executes.
 */
package modules.notify.impl;

import common.cache.CacheKey;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskManager;
import common.task.TaskResult;

import modules.notify.iface.Subscription;
import modules.notify.iface.SubscriptionManager;

public class ClientSubscriptionManager extends SubscriptionManager
{

    /**
     * Left null by the no-argument constructor; in that case get() falls back to TaskManager.me()
     * on every call.
     */
    private TaskManager manager;

    private static class InitTask extends Task
    {

        private static final long serialVersionUID = -3125359772046634423L;

        private Subscription subscription;

        public InitTask( Subscription subscription )
        {
            this.subscription = subscription;
        }

        @Override
        public TaskResult run( TaskListener listener ) throws Exception
        {
            SubscriptionManager.me().init( subscription );
            // Neither task produces a result, so run returns null once the manager call completes.
            return null;
        }

    }

    private static class RegisterTask extends Task
    {

        private static final long serialVersionUID = -5112987158324725179L;

        private Subscription subscription;

        private CacheKey key;

        public RegisterTask( Subscription subscription, CacheKey key )
        {
            this.subscription = subscription;
            this.key = key;
        }

        @Override
        public TaskResult run( TaskListener listener ) throws Exception
        {
            SubscriptionManager.me().register( key, subscription );
            return null;
        }

    }

    public ClientSubscriptionManager()
    {
        super();
    }

    public ClientSubscriptionManager( TaskManager manager )
    {
        this.manager = manager;
    }

    private TaskManager get()
    {
        if( manager == null )
        {
            return TaskManager.me();
        }
        return manager;
    }

    @Override
    public void init( Subscription s )
    {
        get().run( new InitTask( s ) );
    }

    @Override
    public void register( CacheKey key, Subscription s )
    {
        get().run( new RegisterTask( s, key ) );
    }
}
