/*
 * Defers one Pusher trigger as a serializable Task; on run it forwards channel, event name and
 * data unchanged to PusherManager.me() and returns a null result.
 */
package common.pusher;

import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

import java.io.Serializable;

public class PusherTask extends Task {

	private static final long serialVersionUID = -921706480127708909L;

	private String channel;
	private String eventName;
	private Serializable data;

	public PusherTask(String channel, String eventName, Serializable data) {
		this.channel = channel;
		this.eventName = eventName;
		this.data = data;
	}

	@Override
	public TaskResult run(TaskListener listener) throws Exception {
		PusherManager.me().trigger(channel, eventName, data);
		return null;
	}

}
