package common.server;

import common.cache.Cached;
import common.cache.Taints;
import common.task.ListResult;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

/**
 * A task that can be sent to every webServer. The result is a list of all ipAddresses that are hosted.
 */
@Cached(Taints.webserver)
public class CurrentWebServersTask extends Task
{
	private static final long serialVersionUID = -803667333429812296L;

	public CurrentWebServersTask()
	{

	}

	@Override
	public TaskResult run(TaskListener listener) throws Exception
	{
		// Each web server answers with the IPs its SocketMonitor reports. The result is cached
		// under the webserver taint.
		return new ListResult<>(SocketMonitor.me().getIPs());
	}

}
