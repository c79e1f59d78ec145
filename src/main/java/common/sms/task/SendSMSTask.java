/*
 * A task that stores a phone number, a text and a cup. When it runs, it passes them to the shared
 * SMSSender's phone-number send and returns no result.
 */
package common.sms.task;

import common.sms.SMSSender;
import common.task.MostlyHarmless;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

import modules.cup.iface.Cup;

@MostlyHarmless
public class SendSMSTask extends Task {

	private static final long serialVersionUID = -2118071420906144340L;
	private String phone;
	private String message;
	private Cup cup;

	public SendSMSTask(String phone, String message, Cup cup) {
		this.phone = phone;
		this.message = message;
		this.cup = cup;
	}

	@Override
	public TaskResult run(TaskListener listener) throws Exception {
		// Any DeliveryException from the sender propagates out of run.
		SMSSender.me().send(phone, message, cup);
		return null;
	}

}
