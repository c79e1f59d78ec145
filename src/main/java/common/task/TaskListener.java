package common.task;

import common.server.SocketThread;

public interface TaskListener {

	/**
	 * Transmit the result of the given {@link Task} to the submitter of the
	 * Task.
	 * 
	 * @param result
	 *            the TaskResult to be delivered.
	 * @throws Exception
	 *             throws Exception to indicate that the listener itself failed
	 *             to notify the {@link Task}'s client.
	 * @see Task#getDefaultListener()
	 */
	void notify(TaskResult result) throws Exception;

	/**
	 * Lock and unlock carry no arguments; what they guard is up to the implementation.
	 */
	void lock();

	void unlock();

	/**
	 * Login either with a user id and client type, or with the client type only.
	 */
	void login(int userId, SocketThread.ClientTypes type);

	void login(SocketThread.ClientTypes type);
}
