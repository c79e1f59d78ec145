package common.server;

import common.log.Logga;
import common.task.FailedTaskResult;
import common.task.NullResult;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

import java.io.IOException;

/**
 * A task received from a socket, as the TaskMonitor's workers run it: the task gets this as its
 * listener, and its result (or its failure) is written back to the socket with the task's id.
 */
public class ServerTask implements TaskListener {

	private SocketThread socketThread;
	private Task task;
	private TaskMonitor monitor;
	public int socketId;

	public ServerTask(SocketThread socketThread, Task task, TaskMonitor monitor) {
		this.socketThread = socketThread;
		this.task = task;
		this.monitor = monitor;
		this.socketId = socketThread.getIdentifier();
	}

	public Task getTask() {
		return task;
	}

	public SocketThread getSocketThread() {
		return socketThread;
	}

	public void run() {
		TaskResult result;
		try {
			result = task.run(this);
			if (result == Task.KEEP_OPEN) {
				// The task keeps answering through notify; nothing ends it here.
				return;
			}
			if (result == null) {
				result = new NullResult();
			}
			result.setTask(task);
		} catch (Exception e) {
			Logga.Debug("Server", "Task " + task + " failed: " + e);
			result = new FailedTaskResult(e);
		} catch (Throwable t) {
			Logga.Crash(t);
			result = new FailedTaskResult(new RuntimeException(t));
		}
		result.finished = true;
		try {
			writeResult(result);
		} catch (IOException e) {
			Logga.Debug("Server", "Could not send the result of " + task + ": " + e.getMessage());
		}
	}

	/**
	 * Sends a result to the task's client, marked with the task's id.
	 */
	public void writeResult(TaskResult result) throws IOException {
		result.id = task.id;
		socketThread.writeResult(result);
	}

	@Override
	public void notify(TaskResult result) throws Exception {
		result.finished = false;
		writeResult(result);
	}

	@Override
	public void lock() {
		monitor.lock(socketId);
	}

	@Override
	public void unlock() {
		monitor.unlock(socketId);
	}

	@Override
	public void login(int userId, SocketThread.ClientTypes type) {
		socketThread.login(userId, type);
	}

	@Override
	public void login(SocketThread.ClientTypes type) {
		socketThread.login(type);
	}

	@Override
	public String toString() {
		return task + " (socketId: " + socketId + ")";
	}
}
