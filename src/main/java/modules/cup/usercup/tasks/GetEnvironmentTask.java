/*
 * Returns the current cup environment from the Context as a cached task. It declares its cache
 * taint before reading, and its key comes from createKey.
 */
package modules.cup.usercup.tasks;

import common.cache.Taints;
import common.context.Context;
import common.task.CachedTask;
import common.task.MostlyHarmless;
import common.task.ObjectResult;
import common.task.TaskCacheSession;
import common.task.TaskListener;
import common.task.TaskResult;

import modules.cup.iface.Cup;

/**
 * Task getEnvironment.
 * @see Context#getCurrentEnvironment()
 */
@MostlyHarmless
public class GetEnvironmentTask extends CachedTask {
	private static final long	serialVersionUID	= 542127119473469239L;

	@Override
	protected TaskResult run( TaskListener l, TaskCacheSession tmc ) throws Exception {
		// cacheMe is called before the environment is read, tagging this result with the
		// persistant taint for the cache session.
		tmc.cacheMe( Taints.persistant );
		
		Cup.Environment env = Context.getContext().getCurrentEnvironment();
		return new ObjectResult( env );
	}

	@Override
	public Object getKey() {
		// The task has no fields of its own, and getKey returns createKey() directly.
		return createKey();
	}
}
