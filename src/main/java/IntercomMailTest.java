/*
 * Builds one plain-text email with a fixed sender, subject and body and sends it over SMTP to a
 * single inbound address. Any MessagingException is printed rather than thrown.
 */
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class IntercomMailTest {
    public static void main(String[] args) throws UnsupportedEncodingException {
        String fromName = "Kari Test";
        String fromEmail = "kari@club.example";
        String subject = "Vårcup";
        String cc = null;
        String cc2 = null;
        String body = "Hei.\r\n" +
                "\r\n" +
                "Kan dere fjerne vår cup, slik at vi ikke ser den når vi logger oss inn på superinvite. SEr at det står 2019 men her har vi ikke bestemt dato ennå, og når man trykker på den så kommer man til 2018 siden. Så vennligst ta bort den fra forsiden :)\r\n" +
                "\r\n\r\n\r\n" +
                "Kari\r\n";

        Properties props = new Properties();
        // Only the host is set, so JavaMail uses its default SMTP port; mail.debug makes the
        // session print the SMTP dialogue to the console.
        props.setProperty("mail.smtp.host", "inbound-smtp.us-east-1.amazonaws.com");
        props.setProperty("mail.debug", "true");
        // A null Authenticator means the session sends without an SMTP login.
        Session session = Session.getInstance(props, null);

        try {
            MimeMessage msg = new MimeMessage(session);
            // This two-argument constructor encodes the personal name and can throw
            // UnsupportedEncodingException, which the catch below does not cover, so main declares
            // it.
            Address from = new InternetAddress(fromEmail, fromName);
            Address to = new InternetAddress("YOUR_INBOX_ID@inbound.intercom-mail.com");

            msg.setFrom(from);
            msg.setRecipients(Message.RecipientType.TO, new Address[] { to });

            msg.setSubject(subject);
            msg.setSentDate(new Date());

            // optional Cc recipients
            if (cc != null) {
                msg.addRecipient(Message.RecipientType.CC, new InternetAddress(cc));
            }

            if (cc2 != null) {
                msg.addRecipient(Message.RecipientType.CC, new InternetAddress(cc2));
            }

            // set message content and send
            msg.setText(body);
            // With an explicit address array, the transport delivers only to those addresses, not
            // to every recipient set on the message.
            Transport.send(msg, new Address[] { to });

        } catch (MessagingException mex) {
            System.out.println("send failed, exception: " + mex);
        }

    }
}
