/*
 * Defers sending: each send call wraps its arguments in a task and passes it to a task manager,
 * whose task later calls SMSSender.me() to deliver.
 */
package common.sms;

import common.sms.task.SendSMSImplTask;
import common.sms.task.SendSMSTask;
import common.task.TaskManager;

import modules.common.iface.messages.SMS;
import modules.cup.iface.Cup;
import modules.notify.impl.deliver.DeliveryException;

public class ClientSMSSender extends SMSSender {

	private TaskManager taskManager;

	public ClientSMSSender() {
		
	}
	
	public ClientSMSSender(TaskManager taskManager) {
		this.taskManager = taskManager;
	}

	/**
	 * Falls back to TaskManager.me() on every call when no manager was injected, such as after the
	 * no-argument constructor.
	 */
	private TaskManager getTaskManager() {
		if (this.taskManager == null)
			return TaskManager.me();
		return this.taskManager;
	}

	@Override
	public void send(String phone, String message, Cup cup) throws DeliveryException {
		getTaskManager().run(new SendSMSTask(phone, message, cup));
	}

	@Override
	public void send(SMS sms) {
		// Only the SMS id goes into the task, so the entity is reloaded when the task runs.
		getTaskManager().run(new SendSMSImplTask(sms));
	}

}
