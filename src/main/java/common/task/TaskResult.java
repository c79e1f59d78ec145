/*
 * Base serializable result. setTask copies the task's id and its toString description.
 * cacheSession carries the keys a cached result depends on. assemble is a no-op hook that
 * FailedTaskResult overrides.
 */
package common.task;

import java.io.Serializable;

public class TaskResult implements Serializable {

	private static final long serialVersionUID = -3903999668944484070L;

	public int id;
	public boolean finished;
	public boolean lonely;
	public String description;
	public TaskCacheSession cacheSession;

	public void setTask(Task task) {
		this.id = task.id;
		this.description = task.toString();
	}

	public void assemble() {
	}

	public void setCacheSession(TaskCacheSession cacheSession) {
		this.cacheSession = cacheSession;
	}
}
