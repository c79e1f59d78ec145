/*
 * Fetches one conversation by its id through IntercomManager when the task framework runs it, and
 * returns the resulting map wrapped in an ObjectResult.
 */
package common.intercom;

import common.task.ObjectResult;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

import java.util.HashMap;

public class IntercomFetchConversationTask extends Task {

	private static final long serialVersionUID = -1547030996811356043L;
	private String conversationId;

	public IntercomFetchConversationTask(String conversationId) {
		this.conversationId = conversationId;
	}

	@Override
	public TaskResult run(TaskListener listener) throws Exception {
		HashMap map = IntercomManager.me().fetchConversation(conversationId);
		return new ObjectResult(map);
	}

}
