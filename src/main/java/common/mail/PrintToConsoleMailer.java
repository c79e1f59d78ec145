/*
 * A Mailer that prints mail to standard error instead of sending it. Mail addressed to the current
 * context user is handed to a ClientMailer instead. Before printing, the body gets a separator
 * line, an unsubscribe footer for bulk mail and a change-email footer, with line breaks matched to
 * the content type. The mail is then stamped with a fixed sent date.
 */
package common.mail;

import com.squareup.okhttp.internal.Util;

import common.context.Context;

import java.util.Date;

import modules.common.iface.messages.Campaign;
import modules.common.iface.messages.Mail;
import modules.common.iface.messages.Message;

public class PrintToConsoleMailer extends Mailer {
	private ClientMailer clientMailer = new ClientMailer();

	@Override
	public void sendMail(Mail mail) {

		// The address is compared with the logged-in context user's email; on a match, printing is
		// skipped entirely.
		if(Util.equal(mail.getReceiverEmail(), Context.getContext().getUser().getEmail())) {
			clientMailer.sendMail(mail);
			return;
		}

		String body = mail.getBody();

		String newline = "\n";
		// HTML bodies get <br/> line breaks and other bodies get "\n", so the footers line up with
		// the content.
		if(mail.determineContentType().getSubType().equals("html")) {
			newline = "<br/>";
		}

		body += newline + newline + "------------------------------------------";

		if(mail.isBulk()) {
			body += newline + ServerMailer._blacklistFooter(mail, mail.getReceiverEmail());
		}

		body += newline + ServerMailer._changeEmailFooter(mail);

		sendMail(mail.getSubject(), body, mail.getReceiverEmail(), mail.getReceiverName());

		// Stamps a fixed sent date of one millisecond before the epoch.
		mail.setSentDate(new Date(-1));
	}

	@Override
	public void sendMail(String subject, Object body, String toEmail, String toName, String fromEmail, String fromName) {
		sendMail(subject, body, toEmail, toName);
	}

	private void sendMail(String subject, Object body, String toEmail, String toName) {
		// <br/> is turned back into newlines so HTML bodies read as lines on the console.
		System.err.println("Shouldve sent mail to " + toName + " (" + toEmail+ "). Subject: " + subject + ". "
				+ "Body: " + body.toString().replace("<br/>", "\n"));
	}

	@Override
	public void sendCampaign(final Campaign c) {
		// Every message in the campaign is cast to Mail, so a message of another type throws
		// ClassCastException.
		for (Message m : c.getMessages()) {
			sendMail((Mail) m);
		}
	}
}
