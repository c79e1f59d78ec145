/*
 * A Mailer that sends nothing inline but wraps each mail as a task run on a TaskManager; a
 * campaign is sent by queuing each of its messages in turn.
 */
package common.mail;

import common.mail.task.SendMailImplTask;
import common.mail.task.SendMailTask;
import common.task.TaskManager;

import modules.common.iface.messages.Campaign;
import modules.common.iface.messages.Mail;
import modules.common.iface.messages.Message;

public class ClientMailer extends Mailer {

	private TaskManager taskManager;

	public ClientMailer() {
		super();
	}

	public ClientMailer(TaskManager taskManager) {
		this.taskManager = taskManager;
	}

	/**
	 * Without an injected manager, TaskManager.me() is looked up again on every send.
	 */
	private TaskManager getTaskManager() {
		if (taskManager == null)
			return TaskManager.me();
		else
			return taskManager;
	}

	@Override
	public void sendMail(Mail mail) {
		getTaskManager().run(new SendMailImplTask(mail));
	}

	@Override
	public void sendMail(String subject, Object body, String toEmail, String toName, String fromEmail, String fromName) {
		getTaskManager().run(new SendMailTask(subject, body, toEmail, toName, fromEmail, fromName));
	}

	@Override
	public void sendCampaign(Campaign c) {
		for (Message m : c.getMessages()) {
			// Each campaign message is cast to Mail and queued as its own task.
			sendMail((Mail)m);
		}
	}

}
