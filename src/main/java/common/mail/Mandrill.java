/*
 * Sends single-recipient mail through the Mandrill API, using one client built from the mail
 * password entry's "mandrill-apikey". Each send builds a MandrillMessage from the sender,
 * recipient, optional Reply-To, subject and body parts. The first status Mandrill returns is
 * converted into a MandrillResponse. An empty status list or any exception becomes a failed
 * response with id "0".
 */
package common.mail;

import com.microtripit.mandrillapp.lutung.MandrillApi;
import com.microtripit.mandrillapp.lutung.view.MandrillMessage;
import com.microtripit.mandrillapp.lutung.view.MandrillMessageStatus;

import common.Password;
import common.PasswordManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.common.iface.MessageAttachment;

import org.apache.commons.lang.StringUtils;

public class Mandrill {

	/**
	 * Built once in the static initializer and shared by all sends.
	 */
	private static MandrillApi mandrillApi;

	static {
		Password pwd = PasswordManager.get(PasswordManager.PasswordDomain.mail);
		String apikey = pwd.getData("mandrill-apikey");
		mandrillApi = new MandrillApi(apikey);
	}

	public static class MandrillResponse implements MailgunOrMandrill.MailSendResponse {
		private String id;
		/**
		 * Starts as "", so a successful send reports an empty status rather than null.
		 */
		private String message = "";
		private boolean ok;

		/**
		 * Both "sent" and "queued" count as success. "rejected" carries Mandrill's reject reason,
		 * and "invalid" carries a fixed message. Any other status, including null, gives "unknown
		 * status: " followed by that value.
		 */
		public MandrillResponse(MandrillMessageStatus status) {
			// The id is kept even when the send failed.
			id = status.getId();

			if ("sent".equals(status.getStatus())) {
				ok = true;
			} else if ("queued".equals(status.getStatus())) {
				ok = true;    // queued counts as success
			} else if ("rejected".equals(status.getStatus())) {
				ok = false;
				message = status.getRejectReason();
			} else if ("invalid".equals(status.getStatus())) {
				ok = false;
				message = "invalid address";
			} else {
				ok = false;
				message = "unknown status: " + status.getStatus();
			}
		}

		/**
		 * Used for local failures, which pass id "0" and ok false.
		 */
		public MandrillResponse(String id, String message, boolean ok) {
			this.ok = ok;
			this.id = id;
			this.message = message;
		}

		@Override
		public boolean wasSuccess() {
			return ok;
		}

		@Override
		public String getStatus() {
			return message;
		}

		@Override
		public String getId() {
			return id;
		}
	}


	public static MandrillResponse sendSimpleMessage(String fromName, String fromEmail, String replyToEmail,
													String toName, String toEmail, String subject, String text, String html, String blackListUrl) {

		try {
			MandrillMessage msg = new MandrillMessage();
			msg.setFromEmail(fromEmail);
			msg.setFromName(fromName);

			ArrayList<MandrillMessage.Recipient> recipients = new ArrayList<>();
			MandrillMessage.Recipient recipient = new MandrillMessage.Recipient();
			recipient.setEmail(toEmail);
			recipient.setName(toName);
			recipients.add(recipient);
			msg.setTo(recipients);

			if (!StringUtils.isBlank(replyToEmail)) {
				// Unlike the Mailgun path, Reply-To here is the bare address, with no display
				// name.
				Map<String,String> headers = new HashMap<>();
				headers.put("Reply-To", replyToEmail);
				msg.setHeaders(headers);
			}

			if (!StringUtils.isEmpty(blackListUrl)) {
				// List-Unsubscribe header is not set for Mandrill
			}

			msg.setSubject(subject);

			// Body can have a html version
			if (html != null) {
				msg.setHtml(html);
			} else {
				// With no html given, Mandrill is asked to generate the HTML part itself; the text
				// branch below does the same for plain text.
				msg.setAutoHtml(true);
			}

			// Body can have a text version
			if (text != null) {
				msg.setText(text);
			} else {
				msg.setAutoText(true);
			}

			// The second argument is passed as true on every send here.
			MandrillMessageStatus[] statuses = mandrillApi.messages().send(msg, true);
			// There is only one recipient, so the first status is the one that is kept.
			if (statuses.length > 0) {
				MandrillMessageStatus status = statuses[0];
				return new MandrillResponse(status);
			} else {
				return new MandrillResponse("0", "No status returned", false);
			}
		} catch (Exception e) {
			// The exception text becomes the status, and ok stays false.
			return new MandrillResponse("0", "Exception: " + e.getMessage(), false);
		}
	}



	/**
	 * Attachment variant of the method above. Attachments are sent as base64 content with their
	 * own MIME type and file name, and a null list ends as a failed "Exception" response.
	 */
	public static MandrillResponse sendSimpleMessage(String fromName, String fromEmail, String replyToEmail,
													String toName, String toEmail, String subject, String text, String html, List<MessageAttachment> attachments, String blackListUrl) {

		try {
			MandrillMessage msg = new MandrillMessage();
			msg.setFromEmail(fromEmail);
			msg.setFromName(fromName);

			ArrayList<MandrillMessage.Recipient> recipients = new ArrayList<>();
			MandrillMessage.Recipient recipient = new MandrillMessage.Recipient();
			recipient.setEmail(toEmail);
			recipient.setName(toName);
			recipients.add(recipient);
			msg.setTo(recipients);

			if (!StringUtils.isBlank(replyToEmail)) {
				Map<String,String> headers = new HashMap<>();
				headers.put("Reply-To", replyToEmail);
				msg.setHeaders(headers);
			}

			if (!StringUtils.isEmpty(blackListUrl)) {
				// List-Unsubscribe header is not set for Mandrill
			}

			msg.setSubject(subject);

			// Body can have a html version
			if (html != null) {
				msg.setHtml(html);
			} else {
				msg.setAutoHtml(true);
			}

			// Body can have a text version
			if (text != null) {
				msg.setText(text);
			} else {
				msg.setAutoText(true);
			}

			List<MandrillMessage.MessageContent> attachmentContents = new ArrayList<>();
			for (MessageAttachment attachment : attachments) {
				MandrillMessage.MessageContent mc = new MandrillMessage.MessageContent();
				mc.setContent(attachment.getBase64Content());
				mc.setName(attachment.getFilename());
				mc.setType(attachment.getMimeType());
				attachmentContents.add(mc);
			}
			msg.setAttachments(attachmentContents);

			MandrillMessageStatus[] statuses = mandrillApi.messages().send(msg, true);
			if (statuses.length > 0) {
				MandrillMessageStatus status = statuses[0];
				return new MandrillResponse(status);
			} else {
				return new MandrillResponse("0", "No status returned", false);
			}
		} catch (Exception e) {
			return new MandrillResponse("0", "Exception: " + e.getMessage(), false);
		}
	}
}
