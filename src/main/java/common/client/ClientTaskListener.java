package common.client;

import common.task.Task;
import common.task.TaskResult;

/**
 * Used to get notifications when tasks are finished.
 * 
 * 
 */
public interface ClientTaskListener {

    /**
     * Receives the result from a task when it is finished
     * 
     * @param task
     *            The task in question
     * @param result
     *            The result of the task
     * @return True if successful, false if not
     */
    public boolean notify(Task task, TaskResult result);

    /**
     * Exception counterpart of notify. The meaning of the returned flag is left to
     * implementations.
     */
    public boolean handleException(Task task, Exception e);
}
