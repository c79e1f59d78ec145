/*
 * Task that returns the IP of the server's running socket thread, or "localhost" when
 * getRunningSocket returns null.
 */
package common.task;

import common.server.Server;
import common.server.SocketThread;

public class IpTask extends Task {

	private static final long serialVersionUID = 4622763403196043446L;

	@Override
	public TaskResult run(TaskListener listener) throws Exception {
		SocketThread thread = Server.getRunningSocket();
		String ip = thread == null ? "localhost" : thread.getIP();
		return new StringTaskResult(ip);
	}

}
