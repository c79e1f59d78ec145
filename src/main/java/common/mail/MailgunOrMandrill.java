/*
 * Routes a single-recipient send to Mandrill or Mailgun, based on the domain chooseDomain derives
 * from the sender address. Also defines the response interface both providers return, so callers
 * can check success, status text and message id the same way.
 */
package common.mail;

import java.util.List;

import modules.common.iface.MessageAttachment;
import modules.cup.iface.Cup;

public class MailgunOrMandrill {

	/**
	 * getStatus holds the provider's message or error text, and getId holds the provider's message
	 * id.
	 */
	public static interface MailSendResponse {
		public boolean wasSuccess();
		public String getStatus();
		public String getId();
	}


	public static MailSendResponse sendSimpleMessage(String fromName, String fromEmail, String replyToEmail,
	                                                 String toName, String toEmail, String subject, String text, String html, String blackListUrl) {
		String domain = chooseDomain(fromEmail);

		// Only the transactional relay domain goes to Mandrill; every other domain, including the
		// fallback, goes to Mailgun.
		if (domain.equals("transactional.mail-relay.example")) {
			return Mandrill.sendSimpleMessage(fromName, fromEmail, replyToEmail, toName, toEmail, subject, text, html, blackListUrl);
		} else {
			return Mailgun.sendSimpleMessage(fromName, fromEmail, replyToEmail, toName, toEmail, subject, text, html, blackListUrl);
		}
	}

	static String chooseDomain(String fromEmail) {
		int atIdx = fromEmail.lastIndexOf("@");
		String emailDomain = fromEmail.substring(atIdx + 1);
		String domain = "mass.mail-relay.example";									// used when the sender's domain belongs to no environment
		for (Cup.Environment e : Cup.Environment.values()) {
			if (e.mailDomain(true).equals(emailDomain) || e.mailDomain(false).equals(emailDomain)) {
				domain = emailDomain;
			}
		}
		return domain;
	}

	/**
	 * Same routing as above, with attachments passed through to the chosen provider.
	 */
	public static MailSendResponse sendSimpleMessage(String fromName, String fromEmail, String replyToEmail,
													 String toName, String toEmail, String subject, String text, String html, List<MessageAttachment> attachments, String blackListUrl) {
		String domain = chooseDomain(fromEmail);

		if (domain.equals("transactional.mail-relay.example")) {
			return Mandrill.sendSimpleMessage(fromName, fromEmail, replyToEmail, toName, toEmail, subject, text, html, attachments, blackListUrl);
		} else {
			return Mailgun.sendSimpleMessage(fromName, fromEmail, replyToEmail, toName, toEmail, subject, text, html, attachments, blackListUrl);
		}

	}
}
