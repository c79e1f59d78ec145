/*
 * Holds only a mail's id, so the task carries an int instead of the mail object. On run it reloads
 * the mail through MailImpl.SQL, sends it with Mailer.mail and returns null.
 */
package common.mail.task;

import common.mail.Mailer;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

import modules.common.iface.messages.Mail;
import modules.common.impl.messages.MailImpl;

public class SendMailImplTask extends Task {
  private static final long serialVersionUID = 5945751939600543996L;
  public int mailId;
  public SendMailImplTask(Mail mail) {
    mailId = mail.getId();
  }

  @Override
  public TaskResult run(TaskListener listener) throws Exception {
    Mailer.mail((Mail)MailImpl.SQL.getEntity(mailId));
    return null;
  }
  
}
