/*
 * Receives Mailgun webhooks: delivery-status events update stored outgoing messages, and inbound
 * mail becomes a new received Mail for a cup. Each public endpoint has a form-encoded and a
 * multipart variant, checks the signature with verify first, and then hands its fields to a shared
 * internal method. Incoming mail is built and then enriched in separate guarded steps: tags from
 * body content, sender registrations and reference headers, then saved attachments with inline
 * image links rewritten. The cup id on the shared Context is set while messages are updated or
 * events are published, and reset to 0 afterwards.
 */
package modules.web.core.rest;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.jersey.core.header.ContentDisposition;
import com.sun.jersey.multipart.FormDataBodyPart;
import com.sun.jersey.multipart.FormDataMultiPart;
import com.sun.jersey.multipart.FormDataParam;

import common.PasswordManager;
import common.PersonAnalysis;
import common.Util;
import common.context.Context;
import common.events.HappeningManager;
import common.events.payloads.MessageReceivedPayload;
import common.log.Logga;
import common.mail.CupEmail;
import common.mail.MailBuilder;
import common.mail.util.Receiver;
import common.postbox.Postbox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.common.iface.messages.Mail;
import modules.common.iface.messages.Mail.Settings;
import modules.common.iface.messages.Message;
import modules.common.iface.messages.Message.MessageState;
import modules.common.impl.messages.MessageImpl;
import modules.common.impl.messages.util.MessageActor;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.referee.LocalRefereePostWrapper;
import modules.regman.wrap.team.TeamTeamleaderSubPostWrapper;
import modules.web.website.iface.WebFile;
import modules.web.website.impl.WebFileImpl;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.commons.lang.StringUtils;

@Path("mailgun")
public class MailgunWebhookResource {

	@POST
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public void postMailStatus(
			@FormParam("event") String event, 
			@FormParam("Message-Id") String id, 
			@FormParam("message-id") String id2,
			@FormParam("description") String description,
			@FormParam("timestamp") String timestamp, @FormParam("token") String token, @FormParam("signature") String signature) {
		// The signature check runs before anything else, so an unsigned or wrongly signed post is
		// rejected with 403 and touches no message. The id is read under both header spellings and
		// coalesced into one value.
		verify(timestamp, token, signature);
		internalPost(event, Util.coalesce(id, id2), description);
	}
	
	@POST
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public void postMailStatus2(
			@FormDataParam("event") String event, 
			@FormDataParam("Message-Id") String id, 
			@FormDataParam("message-id") String id2, 
			@FormDataParam("description") String description,
			@FormDataParam("timestamp") String timestamp, @FormDataParam("token") String token, @FormDataParam("signature") String signature) {
		// Same flow as the form-encoded variant, for posts sent as multipart form data.
		verify(timestamp, token, signature);
		internalPost(event, Util.coalesce(id, id2), description);
	}
	
	
	// Mailgun signs each post: signature is the hex HMAC-SHA256 of timestamp and token, keyed with the webhook signing key
	static void verify(String timestamp, String token, String signature) {
		String key = PasswordManager.get(PasswordManager.PasswordDomain.mail).getData("mailgun-signingkey");
		// A blank signing key makes every request fail, so nothing is accepted until the key is
		// configured. The signed data is the plain concatenation, for example timestamp
		// "1500000000" and token "abc" give "1500000000abc", and the hex HMAC of that is compared
		// with the posted signature through OrganizerResource.codeMatches.
		if (StringUtils.isBlank(key) || !OrganizerResource.codeMatches(signature, new HmacUtils(HmacAlgorithms.HMAC_SHA_256, key).hmacHex(timestamp + token)))
			throw new WebApplicationException(Response.Status.FORBIDDEN);
	}

	private void internalPost(
			String event, 
			String id, 
			String description) {
		// Stored external references keep the angle brackets, so a bare id such as "abc@host"
		// becomes "<abc@host>" before the lookup. Without this, a bare id would not match the
		// stored reference.
		if (!id.startsWith("<")) {
			id = "<" + id + ">";
		}
		
		Message message = MessageImpl.byExternalReference(id);
		Logga.Debug("Mailgun", "Received POST to /mailgun! " +
				"Event: " + event + " " +
				"and Message-Id: " + id + " " + 
				"and description: " + description + ". " +
				"Found message:" + message);
		
		if (message != null) {
			Cup cup = message.getSenderCup();
			if (cup != null) {
				// The sender cup is put on the Context so the state changes below run in that
				// cup's scope.
				Context.getContext().setCupId(cup.getId());
			}
			
			// Mail that arrived inbound is in RECEIVED state and is never changed by status
			// events.
			if(message.getMessageState() == MessageState.RECEIVED) {
				return;
			}
			
			// Only "delivered" and "dropped" change state; any other event name is logged and
			// leaves the message as it is.
			if("delivered".equals(event)) {
				message.setMessageState(MessageState.DELIVERED);
				message.setStatus(description);
			}
			
			if("dropped".equals(event)) {
				message.setMessageState(MessageState.FAILED);
				message.setStatus(description);
			}
			
			// Resets the cup scope set above so it does not carry over to later work on this
			// thread.
			Context.getContext().setCupId(0);

		} else {
			Logga.Debug("Mailgun", "Message not found: " + id );
		}
		
	}
	
	@POST
	@Path("incoming")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public void postIncomingMail(
			@FormParam("from") String from,
			@FormParam("recipient") String to,
			@FormParam("subject") String subject,
			@FormParam("stripped-text") String strippedtext,
			@FormParam("stripped-html") String strippedhtml,
			@FormParam("body-plain") String bodyplain,
			@FormParam("body-html") String bodyhtml,
			@FormParam("In-Reply-To") String InReplyTo,
			@FormParam("References") String References,
			@FormParam("Message-Id") String MessageId,
			@FormParam("X-Mailgun-Sflag") String XMailgunSflag,
			@FormParam("X-Mailgun-Sscore") String XMailgunSscore,
			@FormParam("message-headers") String messageheaders,
			@FormParam("timestamp") String timestamp, @FormParam("token") String token, @FormParam("signature") String signature) 
					throws AddressException {	
		verify(timestamp, token, signature);
		internalPostIncomingMail(from, to, subject, strippedtext, strippedhtml,
				bodyplain, bodyhtml, InReplyTo, References, MessageId,
				XMailgunSflag, XMailgunSscore, messageheaders, null);
	}
	
	@POST
	@Path("incoming")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public void postIncomingMail2(
			@FormDataParam("from") String from,
			@FormDataParam("recipient") String to,
			@FormDataParam("subject") String subject,
			@FormDataParam("stripped-text") String strippedtext,
			@FormDataParam("stripped-html") String strippedhtml,
			@FormDataParam("body-plain") String bodyplain,
			@FormDataParam("body-html") String bodyhtml,
			@FormDataParam("In-Reply-To") String InReplyTo,
			@FormDataParam("References") String References,
			@FormDataParam("Message-Id") String MessageId,
			@FormDataParam("X-Mailgun-Sflag") String XMailgunSflag,
			@FormDataParam("X-Mailgun-Sscore") String XMailgunSscore,
			@FormDataParam("message-headers") String messageheaders,
			@FormDataParam("timestamp") String timestamp, @FormDataParam("token") String token, @FormDataParam("signature") String signature,
			FormDataMultiPart multiPart) 
					throws AddressException {	
		verify(timestamp, token, signature);
		internalPostIncomingMail(from, to, subject, strippedtext, strippedhtml, 
				bodyplain, bodyhtml, InReplyTo, References, MessageId,
				XMailgunSflag, XMailgunSscore, messageheaders, multiPart);
	}
	
	@SuppressWarnings("unchecked")
	private void internalPostIncomingMail(
			String from,
			String to,
			String subject,
			String strippedtext,
			String strippedhtml,
			String bodyplain,
			String bodyhtml,
			String InReplyTo,
			String References,
			String MessageId,
			String XMailgunSflag,
			String XMailgunSscore,
			String messageheaders,
			FormDataMultiPart multiPart) 
					throws AddressException {	

		// With the form-encoded variant multiPart is null, so getValue returns null for the count,
		// and the attachment map is also null.
		String attachmentCountStr = getValue(multiPart, "attachment-count");		
		int attachmentCount = Util.toInt(attachmentCountStr);
		
		Logga.Debug("Mailgun",
				"Incoming mail!" + " " + 
				"From: " + from + ", " +
				"To: " + to + ", " +
				"Subject: " + subject + ", " + "\n" +
				"Stripped Text: " + strippedtext + "\n" +
				"Stripped HTML: " + strippedhtml + "\n" +
				"BodyPlain: " + bodyplain + "\n" + 
				"BodyHtml: " + bodyhtml + "\n" + 
				"In-Reply-To: " + InReplyTo + "\n" +
				"References: " + References + "\n" +
				"MessageId: " + MessageId + "\n" +
				"xMailgunSflag: " + XMailgunSflag + "\n" +
				"xMailgunSscore: " + XMailgunSscore + "\n" +
				"messageheaders: " + messageheaders + "\n" + 
				"attachment-count: " + attachmentCount + "\n");
		
		// Mail to one fixed recipient address is passed to IntercomFakeMailer and never stored as
		// a cup mail; a failure there is only logged.
		if (to.equalsIgnoreCase("intercom@inbound.example")) {
			// Fake mailer to the intercom messenger
			try {
				IntercomFakeMailer.mail(from, subject, bodyplain, bodyhtml);
			} catch (Exception e) {
				Logga.Crash(e);
			}
			return;
		}
		
		
		// Senders whose address contains this fixed substring are dropped without creating a mail.
		if (from.contains("naughtybook")) {
			// ignore emails from naughtybook
			Logga.Debug("Mailgun", "Stopping. Not letting naughtybook emails go through.");
			return;
		}
		
		// The cup is chosen from the recipient's local part, for example "mycup@host" gives
		// "mycup"; a recipient without "@" creates nothing.
		if (to.contains("@")) {
			String[] emailParts = to.split("@");
			String localpart = emailParts[0];
			
			Cup cup = CupEmail.findCup(localpart);
			if (cup == null) {
				// default
				cup = (Cup) EntityFactory.get(252600);
			}
			
			if(cup != null){
				Edition edition = cup.getLatestEdition();
				// This needs the cup's latest edition to have at least one sub cup, since the
				// first one is used to build the mail.
				SubCup subCup = edition.getSubCups().get(0);
				
				Receiver receiver = Receiver.full(new Message.PostOrCup(cup), cup.getNameString(), to, "", cup.getDefaultLanguage());
				// Parsing the From header can throw AddressException, which leaves the method
				// before any mail is built.
				InternetAddress address = new InternetAddress(from);
				
				MessageActor senderActor = null;
				
				senderActor = MessageActor.fromEmail(address.getPersonal(), address.getAddress());
				
				// The stripped text, with quoted replies and signature removed, becomes the main
				// body; the other body forms are stored next to it below.
				Mail mail = new MailBuilder(cup, edition, subCup).incoming().tag(cup).buildMail(senderActor, receiver, subject, strippedtext);
				
				mail.setBodyStrippedHtml(strippedhtml);
				mail.setBodyFullHtml(bodyhtml);
				mail.setBodyFullPlain(bodyplain);

				mail.getSetting(Settings.MessageHeaders).set(messageheaders);
				mail.setSentDate(new Date());
				
				// Storing the Message-Id lets later replies find this mail through their
				// In-Reply-To or References headers.
				mail.setExternalReference(MessageId);
				
				try {
					// The spam flag counts only when Mailgun sends "yes", in any case.
					mail.setIsSpam(StringUtils.equalsIgnoreCase("yes", XMailgunSflag));
					mail.setSpamScore(Util.toDouble(XMailgunSscore));
				} catch (Exception e) {
					Logga.Crash(e);
				}
				
				
				
				// tag based on content
				try {
					tagMailBasedOnContent(mail, edition, subCup);
				} catch (Exception e) {
					Logga.Crash(e);
				}
				
				
				// tag based on sender email
				try {
					tagMailBasedOnSender(mail, senderActor, edition, subCup);
				} catch (Exception e) {
					Logga.Crash(e);
				}
				
				
				// tag based on In-Reply-To
				try {
					tagMailWithReferences(mail, InReplyTo, true);
				} catch (Exception e) {
					Logga.Crash(e);
				}
				
				
				// tag based on References
				try {
					tagMailWithReferences(mail, References, false);
				} catch (Exception e) {
					Logga.Crash(e);
				}
				
				
				// store attachments
				try {
					Map<String, String> attachmentUrlMap = new HashMap<String,String>();
					// Attachment fields are numbered from 1, so a count of 3 reads "attachment-1"
					// to "attachment-3". Each saved file's URL is recorded under its field key for
					// the content-id rewrite below.
					for (int i = 1; i < attachmentCount + 1; i++) {
						String key = "attachment-" + i;
						FormDataBodyPart part = multiPart.getField(key);
						MediaType mediaType = part.getMediaType();
						ContentDisposition contentDisposition = part.getContentDisposition();						
						String filename = contentDisposition.getFileName();
						
						InputStream attachmentStream = part.getValueAs(InputStream.class);
						try {
							WebFile webFile = saveAttachment(mail, filename, attachmentStream, cup, edition);
							
							String url = webFile.getWebPath().getUrl();
							attachmentUrlMap.put(key, url);

						} catch (IOException e) {
							RuntimeException re = new RuntimeException(String.format(
									"Couldn't save attachment for mail with id=%d \n" +
									"From: %s \n" +
									"Attachment index: %d of %d \n" +
									"Attachment filename: %s \n" +
									"Media type: %s \n",
									mail.getId(), from, i, attachmentCount, filename, mediaType.toString()
									), e);
							
							Logga.Crash(re);
						}
					}	
					
					
					String contentIdMapStr = getValue(multiPart, "content-id-map");
					if (contentIdMapStr != null) {
						Gson gson = new Gson();
					
						// The content-id map is JSON from a bracketed content id to an attachment
						// field key, for example "<img1@x>" to "attachment-1".
						Map<String, String> contentIdMap = gson.fromJson(contentIdMapStr, new TypeToken<Map<String, String>>() {
						}.getType());
						for (String cid : contentIdMap.keySet()) {
							String attachmentKey = contentIdMap.get(cid);
							
							String url = attachmentUrlMap.get(attachmentKey);
							// Ids whose attachment was not saved are left alone, so their cid:
							// links stay in the HTML.
							if (url != null) {
								// remove surrounding <>
								cid = cid.substring(1,cid.length()-1);
								
								Logga.Debug("Attachments", "replacing "+cid+" with "+url);
								// Inline images refer to their part as "cid:img1@x"; each such
								// reference in both HTML bodies is replaced with the stored file's
								// URL.
								strippedhtml = strippedhtml.replace("cid:"+cid, url);
								bodyhtml = bodyhtml.replace("cid:"+cid, url);
							}
						}
						
						mail.setBodyStrippedHtml(strippedhtml);
						mail.setBodyFullHtml(bodyhtml);
					}					

				} catch (Exception e) {
					Logga.Crash(e);
				}

				// RECEIVED is set only after all enrichment, and it also makes the status webhook
				// ignore later events for this mail.
				mail.setMessageState(MessageState.RECEIVED);
				
				Context.getContext().setCupId(cup.getId());
				
				// Listeners of the received-message event run with the mail's cup set on the
				// Context, which is reset to 0 right after.
				HappeningManager.me().publishSafe(new MessageReceivedPayload(mail));
				Context.getContext().setCupId(0);
			}
		}
	}
	
	private WebFile saveAttachment(Mail mail, String filename, InputStream value, Cup cup, Edition edition)
			throws IOException {
		// The file class is chosen from the original filename, before it is rewritten into a safe
		// name for storage.
		Class<? extends WebFileImpl> clazz = WebFileImpl.getWebFileClass(filename);
		filename = Util.toUnlimitedAlphaName(filename);
		WebFile webFile = EntityFactory.construct(clazz, cup, edition, filename, "mailgun", new Date().getTime(), null);
		
		String file = webFile.getFilePath();
		webFile.getWebPath().getPath();
		// The directory is everything before the last "/" of the file path; it is created if
		// missing, and an existing directory is accepted too.
		String dir = file.substring(0, file.lastIndexOf("/"));
		FileOutputStream fos;
		if (new File(dir).mkdirs() || new File(dir).isDirectory()) {
			File f = new File(file);
			fos = new FileOutputStream(f);
			Util.copyStream(value, fos);
			fos.flush();
			fos.close();
			
			// The MD5 hash is taken from the written file after its stream is closed, so it covers
			// the full content.
			webFile.setHash(Util.md5(f));
		} else {
			throw new RuntimeException("Could not create dirs!");
		}

		// connect file with cup and mail
		webFile.tag(cup);
		// Tags run both ways, so the file can be found from the mail and the mail from the file,
		// and the file is also linked to the cup.
		webFile.tag(mail);
		mail.tag(webFile);
		
		// After saving and tagging, the file is posted to the postbox under "DISTRIBUTE".
		Postbox.me().send(
				webFile, "DISTRIBUTE"
				);
		
		return webFile;			
	}

	/**
	 * Returns null when there is no multipart body or the field is missing, so form-encoded posts
	 * read as having no attachments and no content-id map.
	 */
	private static String getValue(FormDataMultiPart m, String key) {
		if (m == null) {
			return null;
		}
		
		FormDataBodyPart f = m.getField(key);
		if (f == null) {
			return null;
		}
		
		return f.getValue();
	}
	
	/**
	 * Matches each bracketed id in a header, so "<a@x> <b@y>" gives two references.
	 */
	private static final Pattern referencePattern = Pattern.compile("<[^>]+>");
	/**
	 * Matches a numeric id written in the body as "message-id: 12345"; the number is then treated
	 * as an entity id.
	 */
	private static final Pattern contentReferencePattern = Pattern.compile("message-id: (\\d+)");
	
	/**
	 * For each number found that loads a Message, this mail takes that message's sender sub cup
	 * and reply target, and copies its entity tags with reason content. When several ids match,
	 * the last one sets the sub cup and reply target.
	 */
	private void tagMailBasedOnContent(Mail mail, Edition edition,  SubCup subCup) {
		Matcher m = contentReferencePattern.matcher(mail.getMessageBody().getFullHtml(true));
		
		while (m.find()) {
			String idstr = m.group(1);
			if (Util.isNumeric(idstr)) {
				int id = Util.toInt(idstr);
				Entity e = EntityFactory.get(id);
				if (e instanceof Message) {
					Message msg = (Message)e;
					
					mail.setSenderSubCup(msg.getSenderSubCup());
					mail.setPreply(msg);
					
					
					for (Message.MessageTag<Entity> tag: msg.getTags()) {
						if (tag.entity != null) {
							mail.tag(tag.entity, Message.TagReason.content);
						}
					}
				}
			}
		}
	}
	
	
	private void tagMailBasedOnSender(Mail mail, MessageActor senderActor,  Edition edition,  SubCup subCup) {
		// Registrations linked to the sender's email decide what the mail is tagged with and which
		// sub cup sent it.
		PersonAnalysis analysis = PersonAnalysis.analyze(senderActor.email, edition, subCup, null);
		
		// A set, so a club registered directly and also reached through one of its team leaders is
		// tagged only once.
		Set<RegClubPostWrapper> rcpws = new HashSet<>();
		rcpws.addAll(analysis.registrations);
		for (TeamTeamleaderSubPostWrapper ttspw : analysis.teamleaders) {
			// Each team-leader post's parent's parent is the club registration it belongs to.
			rcpws.add(ttspw.getParent().getParent());
			
			mail.setSenderSubCup(ttspw.getForm().getParentForm().getParentForm().getSubCup());
		}
		
		for (RegClubPostWrapper rcpw : rcpws) {
			mail.tag(rcpw.getPost(), Message.TagReason.sender);
			// The sender sub cup is overwritten for each registration, so with several the last
			// one visited wins, and set iteration order is not fixed.
			mail.setSenderSubCup(rcpw.getForm().getSubCup());
		}
		
		for (LocalRefereePostWrapper lrpw: analysis.refRegistrations) {
			mail.tag(lrpw.getPost(), Message.TagReason.sender);
			mail.setSenderSubCup(lrpw.getForm().getSubCup());
		}
	}
	
	/**
	 * For each bracketed reference that matches a stored message, that message's tags are copied
	 * to the new mail. Only In-Reply-To, where isReply is true, also sets the reply target;
	 * References only add tags. Blank text does nothing.
	 */
	private void tagMailWithReferences(Mail mail, String referenceText, boolean isReply) {
		if (!StringUtils.isBlank(referenceText)) {
			Matcher m = referencePattern.matcher(referenceText);
			
			while (m.find()) {
				String ref = m.group(0);
				Message refmail = MessageImpl.byExternalReference(ref);
				
				if (refmail != null) {
					if (isReply) {
						mail.setPreply(refmail);
					}
					
					for (Message.MessageTag<Entity> tag : refmail.getTags()) {
						mail.tag(tag.entity, Message.TagReason.references);
					}
				}
			}
		}
	}
}
