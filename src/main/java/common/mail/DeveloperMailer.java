/*
 * Development mailer that routes every outgoing mail through a dialog where the developer picks
 * who receives it. Mails get a separator, a blacklist footer when bulk and a change-email footer,
 * then go to a SendMailTask with a fixed developer sender. Campaigns are expanded into individual
 * mails, so each message opens its own dialog.
 */
package common.mail;

import common.mail.task.SendMailTask;
import common.task.TaskManager;

import modules.common.iface.messages.Campaign;
import modules.common.iface.messages.Mail;
import modules.common.iface.messages.Message;

import renterio.SyncRunnable;
import renterio.dialog.QuestionDialog;

public class DeveloperMailer extends Mailer{

    @Override
    public void sendMail(Mail mail) {
        String body = mail.getBody();
        String newline = "\n";
        // The footer separator uses "<br/>" for HTML mails and "\n" otherwise.
        if(mail.determineContentType().getSubType().equals("html")){
            newline = "<br/>";
        }
        body += newline + newline + "------------------------------------------";
        if(mail.isBulk()){
            body += newline + ServerMailer._blacklistFooter(mail, mail.getReceiverEmail());
        }
        body += newline + ServerMailer._changeEmailFooter(mail);
        sendMail(mail.getSubject(), body, mail.getReceiverEmail(), mail.getReceiverName());
    }

    /**
     * The given sender is ignored; every mail goes out with the fixed developer sender.
     */
    @Override
    public void sendMail(String subject, Object body, String toEmail, String toName, String fromEmail, String fromName) {
        sendMail(subject, body, toEmail, toName);
    }

    private void sendMail(final String subject, final Object body, final String toEmail, final String toName){
        new SyncRunnable() {
            @Override
            public Object run() {
                    String[] labels = new String[]{"Alex", "Sam", toName};
                    // Choices 0 and 1 redirect to developer addresses and append an "Originally
                    // to" note. Any other result, including the third button with the real
                    // recipient's name, sends to the original address unchanged.
                    var result = QuestionDialog.openQuestion("Ett mejl pa vag!", "Vem vill du skicka till?", labels);

                    String content = body + "";
                    String receiverName = toName;
                    String receiverEmail = toEmail;

                    if(result == 0){
                        content = body + "\n\nOriginally to: " + toName + " (" + toEmail + ")";
                        receiverEmail = "alex@devbox.example";
                        receiverName = "Alex Berg";
                    }else if(result == 1){
                        content = body + "\n\nOriginally to: " + toName + " (" + toEmail + ")";
                        receiverEmail = "sam@devbox.example";
                        receiverName = "Sam Lind";
                    }

                    // The send runs as a task through TaskManager rather than directly inside the
                    // dialog callback.
                    TaskManager.me().run(new SendMailTask(
                    subject,
                    content,
                    receiverEmail,
                    receiverName,
                    "info@mailer.example",
                    "EventPortal Developer"
                    ));

                return null;
            }
        }.start();
    }
    
    @Override
    public void sendCampaign(Campaign c) {
        // Each campaign message is sent on its own, so each one opens its own dialog.
        for(Message m : c.getMessages()){
            sendMail((Mail) m);
        }
    }
    
}
