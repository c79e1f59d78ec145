/*
 * A task that carries only an SMS id. When it runs, it reloads the SMSImpl by that id, hands it to
 * the shared SMSSender and returns no result.
 */
package common.sms.task;

import common.sms.SMSSender;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

import modules.EntityFactory;
import modules.common.iface.messages.SMS;
import modules.common.impl.messages.SMSImpl;

public class SendSMSImplTask extends Task {

	private static final long serialVersionUID = 5865541508966215000L;
	private int smsId;

	public SendSMSImplTask(SMS sms) {
		// Because only the id is kept, the SMS must already have its id when the task is built.
		this.smsId = sms.getId();
	}

	@Override
	public TaskResult run(TaskListener listener) throws Exception {
		SMSSender.me().send(EntityFactory.get(smsId, SMSImpl.class));
		return null;
	}

}
