/*
 * Relays a forwarded email: it finds the block after a "Forwarded" separator line in the
 * plain-text body, reads the original message's From, Subject, To and Cc headers from it, and
 * sends a new message built from them to one fixed inbound address over SMTP. mail calls
 * parseForwardedMail and returns without sending when no separator is found. The sent body is the
 * forwarded text, replaced by the forwarded part of the HTML body when there is one. main runs
 * mail on a sample forwarded body.
 */
package modules.web.core.rest;

import common.log.Logga;

import java.util.Date;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.StringUtils;

public class IntercomFakeMailer {
	public static void mail(String from, String subject, String body, String bodyHtml) throws AddressException, InterruptedException {
		ParsedForwardedMail fwd = parseForwardedMail(body, bodyHtml);
		if (fwd == null) {
			return;
		}

		// Recipients are split on commas; a blank Cc gives no Cc recipients. Any entry that
		// InternetAddress cannot parse throws AddressException out of mail before anything is
		// sent.
		String[] tos = fwd.to.trim().split(",");
		String[] ccs = new String[0];
		if (!StringUtils.isBlank(fwd.cc)) {
			ccs = fwd.cc.split(",");
		}

		InternetAddress[] to_addresses = new InternetAddress[tos.length];
		for (int i = 0; i < tos.length; i++) {
			to_addresses[i] = new InternetAddress(tos[i].trim());
		}

		InternetAddress[] cc_addresses = new InternetAddress[ccs.length];
		for (int i = 0; i < ccs.length; i++) {
			cc_addresses[i] = new InternetAddress(ccs[i].trim());
		}


		if (fwd != null) {
			Properties props = new Properties();
			props.setProperty("mail.smtp.host", "inbound-smtp.us-east-1.amazonaws.com");
			props.setProperty("mail.debug", "true");
			Session session = Session.getInstance(props, null);

			try {
				InternetAddress from_address = new InternetAddress(fwd.from);
				MimeMessage msg = new MimeMessage(session);
				msg.setFrom(from_address);
				msg.setRecipients(Message.RecipientType.TO, to_addresses);
				msg.setSubject(fwd.subject);
				msg.setSentDate(new Date());

				if (cc_addresses.length > 0) {
					msg.setRecipients(Message.RecipientType.CC, cc_addresses);
				}

				// The second setText replaces the plain-text content, so HTML wins whenever a
				// forwarded HTML part was found.
				msg.setText(fwd.body);
				if (fwd.bodyHtml != null) {
					msg.setText(fwd.bodyHtml, "UTF-8", "html");
				}

				Address to = new InternetAddress("APP_ID@inbound.intercom-mail.com");
				// Because an explicit address array is given, the message goes only to that fixed
				// address; the To and Cc set above are message headers, not delivery recipients.
				Transport.send(msg, new Address[] { to });
			} catch (MessagingException mex) {
				// A send failure is only printed; it is not thrown to the caller.
				System.out.println("send failed, exception: " + mex);
			}
		}

	}

	/**
	 * Values read from the forwarded block; body holds the whole text after the separator, headers
	 * included.
	 */
	private static class ParsedForwardedMail {
		String comment;
		String from;
		String date;
		String subject;
		String to;
		String cc;
		String body;
		String bodyHtml;

		public ParsedForwardedMail(String comment, String from, String date, String subject, String to, String cc, String body, String bodyHtml) {
			this.comment = comment;
			this.from = from;
			this.date = date;
			this.subject = subject;
			this.to = to;
			this.cc = cc;
			this.body = body;
			this.bodyHtml = bodyHtml;
		}
	}

	private static ParsedForwardedMail parseForwardedMail(String body, String body_html) {
		// Text before the first separator becomes the comment and text between the first and
		// second separator is the forwarded part; without a separator there is nothing to relay,
		// so null is returned.
		String[] parts = body.split("-+ Forwarded .* -+");
		if (parts.length < 2) {
			return null;
		}

		String comment = parts[0];
		String forwarded = parts[1];

		String from = "";
		String date = "";
		String subject = "";
		String to = "";
		String cc = "";

		String target = "";

		// Counts consecutive blank rows; trim also removes a trailing "\r", so with "\r\n" line
		// ends the header block ends at the second blank row in a row.
		int emptyRows = 0;
		String[] rows = forwarded.split("\\n");
		for (String row : rows) {
			row = row.trim();
			if (row.isEmpty()) {
				emptyRows++;
			} else {
				emptyRows = 0;
			}

			if (emptyRows == 2) {
				break;
			}

			// A row longer than ten characters with a colon in its first ten is treated as a new
			// header; any other row continues the header read last. For example, "Date: ..." has
			// its colon at index 4, while a wrapped address row with no early colon is appended to
			// the previous From, Subject, To or Cc value.
			boolean hasHeader = row.length() > 10
					&& row.substring(0, 10).contains(":");

			if (row.startsWith("From: ")) {
				from = row.substring("From: ".length());
				target = "from";
			} else if (target.equals("from") && !hasHeader) {
				from += row;
			}

			if (row.startsWith("Date: ")) {
				date = row.substring("Date: ".length());
				target = "date";
			}

			if (row.startsWith("Subject: ")) {
				subject = row.substring("Subject: ".length());
				target = "subject";
			} else if (target.equals("subject") && !hasHeader) {
				subject += row;
			}

			if (row.startsWith("To: ")) {
				to = row.substring("To: ".length());
				target = "to";
			} else if (target.equals("to") && !hasHeader) {
				to += row;
			}

			if (row.startsWith("Cc: ")) {
				cc = row.substring("Cc: ".length());
				target = "cc";
			} else if (target.equals("cc") && !hasHeader) {
				cc += row;
			}
		}

		Logga.Debug("Parse fwd intercom mail", "Comment: " + comment);
		Logga.Debug("Parse fwd intercom mail", "from: " + from);
		Logga.Debug("Parse fwd intercom mail", "date: " + date);
		Logga.Debug("Parse fwd intercom mail", "subject: " + subject);
		Logga.Debug("Parse fwd intercom mail", "to: " + to);
		Logga.Debug("Parse fwd intercom mail", "cc: " + cc);

		String forwardedHtml = null;
		if (body_html != null) {
			// The HTML body is split with the same pattern; with no separator in it, forwardedHtml
			// stays null and the plain-text forwarded part is sent.
			String[] html_parts = body_html.split("-+ Forwarded .* -+");
			if (html_parts.length >= 2) {
				forwardedHtml = html_parts[1];
			}
		}

		return new ParsedForwardedMail(comment, from, date, subject, to, cc, forwarded, forwardedHtml);
	}

	/**
	 * The HTML body "<" has no separator, so the plain-text forwarded part is used, and the call
	 * makes a real SMTP send attempt.
	 */
	public static void main(String[] args) throws AddressException, InterruptedException {
		String body = "\r\nMVH,\r\nSam Lindqvist\r\nTeam Planner\r\n+46 700-000000\r\nhttp://www.company.example/\r\nsam@company.example\r\n\r\n" +
				"---------- Forwarded message ----------\r\nFrom: Anne Morel - SAMPLE CITY GAMES <\r\n" +
				"anne.morel@citygames.example>\r\nDate: Tue, Jun 12, 2018 at 4:14 PM\r\n" +
				"Subject: Referees of the Sample City Games and Team Planner\r\nTo: Sam <sam@cups.example>, Sam Lindqvist <sam@company.example>," +
				" Luca\r\nRossi <luca.rossi@mail.example>\r\n" +
				"Cc: Paul Girard <paul.girard@citygames.example>,\r\n" +
				"nadia.laurent@citygames.example, Marc Dubois <\r\n" +
				"marc.dubois@citygames.example>\r\n\r\n\r\nHi Sam, Hi Luca,\r\n" +
				"We are at D-25 of the launch of the Sample City Games and I want to put you\r\n" +
				"2 in contact.\r\nLuca Rossi is the head of the referees office and will consequently\r\n" +
				"assign the superviser of the live score process.\r\nSam is in charge of Team Planner, our supplier for live score system and\r\n" +
				"app.\r\n\r\nThere are a few things that you will surely want to check together to make\r\n" +
				"sure that the live score is a total success in 100% of the games !We want\r\n" +
				"him to talk with you about 3 things, about assignments of referees and\r\n" +
				"about the live score system.\r\n\r\n" +
				"1/He needs a login for the referees managers, to be able to make the\r\n" +
				"assignments of the referees directly in your sheduling software.\r\n\r\n" +
				"2/Luca will need to explain to the referees how to register in the\r\n" +
				"platform (they should all be able to access some i";
		String bodyHtml = "<";
		mail(null, null, body, bodyHtml);
	}
}
