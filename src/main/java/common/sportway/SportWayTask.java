/*
 * Carries a Sportway request so a task manager can run it; run hands the entities, URL, body and
 * method to the send of whatever manager SportWayManager.me() returns where the task runs, and
 * returns no result.
 */
package common.sportway;

import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

import java.util.Collection;

import modules.common.iface.Entity;

public class SportWayTask extends Task {

	private static final long serialVersionUID = -7827083687139651753L;

	private Collection<? extends Entity> entities;
	private String url;
	private String body;
	private String method;

	public SportWayTask(Collection<? extends Entity> entities, String url, String body, String method) {
		super();

		this.entities = entities;
		this.url = url;
		this.body = body;
		this.method = method;
	}

	public TaskResult run(TaskListener listener) throws Exception {
		SportWayManager.me().send(entities, url, body, method);
		return null;
	}

}
