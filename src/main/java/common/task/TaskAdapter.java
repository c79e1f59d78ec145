/*
 * No-op TaskListener: every method does nothing, so results passed to notify are dropped.
 */
package common.task;

import common.server.SocketThread;

public class TaskAdapter implements TaskListener {

	@Override
	public void notify(TaskResult result) throws Exception {
	}

	@Override
	public void lock() {
	}

	@Override
	public void unlock() {
	}

	@Override
	public void login(int userId, SocketThread.ClientTypes type) {
	}

	@Override
	public void login(SocketThread.ClientTypes type) {
	}
}
