package common.task;

import common.client.ClientTaskListener;
import common.context.Context;
import common.log.Logga;

public abstract class TaskManager {

	static private TaskManager instance;

	/**
	 * Taken from the current Context on the first call, then kept for the rest of the process.
	 */
	static public synchronized TaskManager me() {
		if (instance == null) {
			instance = Context.getContext().getTaskManager();
			Logga.Debug("TaskManager", "Opened TaskManager: " + instance.getClass().getName());
		}
		return instance;
	}

	/**
	 * Runs the given task with its default listener.
	 */
	public <T extends TaskResult> T run(Task task) {
		return run(task, task.getDefaultListener());
	}

	/**
	 * Unlike run, this passes exceptions through unchanged.
	 */
	public <T extends TaskResult> T runUnhandled(Task task) throws Exception {
		return runUnhandled(task, task.getDefaultListener());
	}

	/**
	 * Runs the task with the given listener; failures are logged and rethrown
	 * as unchecked exceptions.
	 */
	public <T extends TaskResult> T run(Task task, ClientTaskListener listener) {
		try {
			return runUnhandled(task, listener);
		} catch (Exception e) {
			Logga.Crash(e);
			throw new RuntimeException(e);
		}
	}

	public abstract <T extends TaskResult> T runUnhandled(Task task,
														  ClientTaskListener listener) throws Exception;
}
