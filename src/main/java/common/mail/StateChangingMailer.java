/*
 * Mailer that does no sending itself: it sets message states for Mail objects and campaigns, and
 * hands mails given as plain fields to a SendMailTask run by a TaskManager.
 */
package common.mail;

import common.mail.task.SendMailTask;
import common.task.TaskManager;

import modules.common.iface.messages.Campaign;
import modules.common.iface.messages.Mail;
import modules.common.iface.messages.Message;

/**
 * Only changes the state of mails. The actual sending is left to a SendMailTask.
 */
public class StateChangingMailer extends Mailer {
	
	private TaskManager taskManager;
	
	public StateChangingMailer() {
	}
	
	public StateChangingMailer(TaskManager taskManager) {
		this.taskManager = taskManager;
	}
	
	/**
	 * Without an injected manager, TaskManager.me() is looked up on each call rather than stored.
	 */
	private TaskManager getTaskManager() {
		if(taskManager == null) {
			return TaskManager.me();
		}
		return taskManager;
	}
	
	@Override
    public void sendMail(Mail mail) {
		// Bulk mail to a blacklisted receiver is marked FAILED; every other mail is only marked
		// QUEUED.
		if(mail.isBulk() && Blacklisted.isBlacklisted(mail.getSenderCup(),mail.getReceiverEmail())) {
        	mail.setMessageState(Message.MessageState.FAILED);
        	mail.setStatus("Blacklisted receiver. Not sent.");
        } else {
        	mail.setMessageState(Message.MessageState.QUEUED);
        }
    }
	
	@Override
	public void sendCampaign(Campaign c) {
		for(Message m : c.getMessages()) {
			sendMail((Mail) m);
		}
	}
	
	@Override
    public void sendMail(String subject, Object body, String toEmail, String toName, String fromEmail, String fromName) {
        getTaskManager().run(new SendMailTask(subject,body,toEmail,toName,fromEmail,fromName));
    }
    
}
