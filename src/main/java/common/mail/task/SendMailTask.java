/*
 * Holds the fields of one mail and, when run, passes them unchanged to the Mailer of the process
 * that runs the task. It returns no result.
 */
package common.mail.task;

import common.mail.Mailer;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

/**
 * Sends a simple mail through the Mailer where the task runs (the server's, for a client).
 */
public class SendMailTask extends Task {
	private static final long serialVersionUID = -2641558472613398520L;

	private String subject;
	/**
	 * Typed Object and passed as is, so what counts as a valid body is decided by Mailer.sendMail.
	 */
	private Object body;
	private String toEmail;
	private String toName;
	private String fromEmail;
	private String fromName;

	public SendMailTask(String subject, Object body, String toEmail, String toName, String fromEmail, String fromName) {
		this.subject = subject;
		this.body = body;
		this.toEmail = toEmail;
		this.toName = toName;
		this.fromEmail = fromEmail;
		this.fromName = fromName;
	}

	@Override
	public TaskResult run(TaskListener listener) throws Exception {
		Mailer.me().sendMail(subject, body, toEmail, toName, fromEmail, fromName);
		// There is nothing to return; a failure in sendMail reaches the caller as the exception
		// thrown from run.
		return null;
	}

}
