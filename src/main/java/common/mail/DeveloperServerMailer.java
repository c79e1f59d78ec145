/*
 * SMTP mailer for development that takes username, password, host and port from the
 * PasswordManager mail domain. Each send opens a new Session and Transport, builds a UTF-8
 * MimeMessage, delivers it to one fixed developer address whatever the receiver, and closes the
 * connection. Failures are logged. The Mail overload also writes the sent date on success or the
 * exception text into the mail's status, while the generic overload also fixes the sender and only
 * logs.
 */
package common.mail;

import common.Password;
import common.PasswordManager;
import common.log.Logga;

import java.util.Date;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import modules.common.iface.messages.Campaign;
import modules.common.iface.messages.Mail;

public class DeveloperServerMailer extends Mailer{

    private String username;
    private String password;

    private String host;
    private int port;

    public DeveloperServerMailer() {
        Password pwd = PasswordManager.get(PasswordManager.PasswordDomain.mail);
        username = pwd.getUsername();
        password = pwd.getPassword();
        host = pwd.getData("host");
        // A missing or non-numeric "port" entry throws NumberFormatException, so the mailer cannot
        // be constructed.
        port = Integer.parseInt(pwd.getData("port"));
    }
    
    @Override
    public void sendMail(Mail mail) {
        try{
            // Each call builds its own session with empty properties, so all settings come from
            // connect's arguments.
            Session session = Session.getInstance(new Properties(), null);
            Transport transport = session.getTransport("smtp");
            
            //Connect to SMTP server
            transport.connect(host, port, username, password);
            
            MimeMessage message = new MimeMessage(session);
            
            String body = mail.getBody();
            String contentType = "text/plain";
            
            // Content type is guessed from the body: any "<br" or "<a" makes it text/html. The
            // generic overload below only checks "<br".
            if(body.contains("<br") || body.contains("<a")){
                contentType = "text/html";
            }
            
            message.setSubject(fixSubject(mail.getSubject()), "UTF-8");
            message.setContent(mail.getBody(), contentType + ";charset=UTF-8");
            
            //Always deliver to the developer address
            String email = "sam@devbox.example";
            String name = mail.getReceiverName();
            
            // Keeps the real receiver's display name on the developer address, so the intended
            // recipient can be seen.
            Address toAdress = new InternetAddress(email, name);
            message.addRecipient(Message.RecipientType.TO, toAdress);
            
            Address from = new InternetAddress(mail.getSenderEmail(), mail.getSenderName());
            message.setFrom(from);
            message.saveChanges();

            Logga.Debug("Mail", String.format("Sending mail to %s <%s>", name, email));
            transport.sendMessage(message, message.getAllRecipients());
            // The sent date is only set after sendMessage returns without throwing.
            mail.setSentDate(new Date());
            
            //Close connection
            transport.close();
        }catch(Exception ex){
            // The failure is stored on the mail as the exception class and message.
            mail.setStatus(ex.getClass().getName() + " said: " + ex.getMessage());
            Logga.Crash(ex);
            ex.printStackTrace();
        }
    }
    
    @Override
    public void sendMail(String subject, Object body, String toEmail, String toName, String fromEmail, String fromName) {
        try{
            Session session = Session.getInstance(new Properties(), null);
            Transport transport = session.getTransport("smtp");
            
            //Connect to SMTP server
            transport.connect(host, port, username, password);
            
            MimeMessage message = new MimeMessage(session);
            
            String contentType = "text/plain";
            
            if(body.toString().contains("<br")){
                contentType = "text/html";
            }
            
            message.setSubject(fixSubject(subject), "UTF-8");
            message.setContent(body, contentType + ";charset=UTF-8");
            
            //Always deliver to the developer address
            Address toAdress = new InternetAddress("sam@devbox.example", toName);
            message.addRecipient(Message.RecipientType.TO, toAdress);

            Address from = new InternetAddress("info@mailer.example");
            message.setFrom(from);
            message.saveChanges();

            // The log shows the original receiver, not the developer address the mail actually
            // goes to.
            Logga.Debug("Mail", String.format("Sending SAM mail to (SAM) %s <%s>", toName, toEmail));
            transport.sendMessage(message, message.getAllRecipients());
            
            //Close connection
            transport.close();
        }catch(Exception ex){
            Logga.Crash(ex);
        }
    }

    @Override
    public void sendCampaign(Campaign c) {
        // Campaign messages are sent one by one, each over its own SMTP connection.
        for(modules.common.iface.messages.Message m : c.getMessages()){
            sendMail((Mail) m);
        }
    }
    
}
