/*
 * Carries one push request (method, device address, payload, cup) as a Task; when run, it passes
 * those values unchanged to whatever PushManager.me() returns and produces a null result.
 */
package common.push;

import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

import modules.cup.iface.Cup;
import modules.notify.impl.deliver.PushPayload;

public class PushTask extends Task {

	private PushManager.Methods method;
	private String address;
	private PushPayload payload;
	private Cup cup;

	public PushTask(PushManager.Methods method, String address, PushPayload payload, Cup cup) {
		this.method = method;
		this.address = address;
		this.payload = payload;
		this.cup = cup;
	}

	@Override
	public TaskResult run(TaskListener listener) throws Exception {
		PushManager.me().push(method, address, payload, cup);
		return null;
	}
}
