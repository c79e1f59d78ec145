/*
 * Maps a row of public.mails to a Mail: subject, sender and receiver addresses, delivery time,
 * bulk and spam flags, a cc string and body variants, on top of the message fields kept by
 * MessageImpl. Static lookups find mails by sender or receiver address, and hasSentMail counts
 * earlier sends of one subject to one receiver within an edition. Setters persist each change
 * either by writing the field and calling set with table and column, or through easySet with a
 * column name; getMessageBody bundles the four body variants into a MessageBody.
 */
package modules.common.impl.messages;

import common.Util;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.name.Name;
import common.name.composite.CompositeName;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.common.EntityTable;
import modules.common.iface.messages.Mail;
import modules.common.iface.messages.Message;
import modules.common.impl.messages.util.MessageActor;
import modules.cup.iface.Edition;

import org.apache.commons.lang.StringUtils;

@Taint(Taints.message)
@Cached(Taints.message)
@EntityTable("public.mails")
public class MailImpl extends MessageImpl implements Mail {
	private static final long serialVersionUID = 3143382575074043714L;

	/**
	 * @param senderEmail - the sender's email address; it is normalized with {@link Util#normalizeEmail} before lookup.
	 */
	public static List<Mail> bySenderEmail(String senderEmail) {
		// The address goes through Util.normalizeEmail before it fills the %s placeholder, which
		// is compared with the lowercased senderemail column.
		return query_bySenderEmail.getEntities(Mail.class, Util.normalizeEmail(senderEmail));
	}
	private static Query query_bySenderEmail = new Query(MailImpl.class, 0, "SELECT * FROM entityview_mails WHERE lower(senderemail) = '%s'");
	
	/**
	 * @param receiverEmail - the receiver's email address; it is normalized with {@link Util#normalizeEmail} before lookup.
	 */
	public static List<Mail> byReceiverEmail(String receiverEmail) {
		return query_byReceiverEmail.getEntities(Mail.class, Util.normalizeEmail(receiverEmail));
	}
	private static Query query_byReceiverEmail = new Query(MailImpl.class, 1, "SELECT * FROM entityview_mails WHERE lower(receiverEmail) = '%s'");
	
	public static boolean hasSentMail(Edition edition, String subject, String receiverEmail) {
		// Arguments follow placeholder order: subject, receiver address, then the edition for
		// senderEditionId; rows still in state CREATED are not counted, so any count above zero
		// means the mail went past that state at least once.
		return query_hasSentMail.getIntValue(subject, receiverEmail, edition) > 0;
	}
	@Cached(Taints.message)
	private static Query query_hasSentMail = new Query(MailImpl.class, 3, "SELECT count(*) FROM view_messages WHERE subject = '%s' AND receiveremail = '%s' AND senderEditionId = %d AND state != 'CREATED'");	

	//////////////////////////////////
	// STORAGE
	//////////////////////////////////
	
	private String subject;
	private int timeToDeliver;
	private boolean isBulk;
	private String senderEmail;
	private String receiverEmail;
	private String body_strippedHtml;
	private String body_fullPlain;
	private String body_fullHtml;
	private boolean isSpam;
	private double spamScore;
	private String cc;
	
	//////////////////////////////////
	// CONSTRUCTORS
	//////////////////////////////////
	
	public MailImpl(DataSet ds) {
		super(ds);
		
		subject = ds.getString("subject");
		timeToDeliver = ds.getInt("timeToDeliver"); 
		isBulk = ds.isTrue("bulk");
		senderEmail = ds.getString("senderEmail");
		receiverEmail = ds.getString("receiverEmail");
		body_strippedHtml = ds.getString("body_strippedHtml");
		body_fullPlain = ds.getString("body_fullPlain");
		body_fullHtml = ds.getString("body_fullHtml");
		isSpam = ds.isTrue("isSpam");
		spamScore = ds.getDouble("spamScore");
		cc = ds.getString("cc");
	}
	
	//////////////////////////////////
	// ACCESSORS
	//////////////////////////////////
	
	@Override
	public String getSubject() {
		return subject;
	}
	
	@Override
	public void setPreply(Message preply) {
		super.setPreply(preply);
		// A mail that replies to another message is marked as not bulk; this runs after
		// super.setPreply so the reply link is set first.
		setBulk(false);
	}

	@Override
	public void setSubject(String subject) {
		this.subject = subject;
		set("public.mails", "subject", subject);
	}

	@Override
	public Name getName() {
		// Starts from the name built by MessageImpl and adds the subject under the key subject.
		CompositeName name = new CompositeName(super.getName());
		name.add("subject", subject);
		return name;
	}
	
	@Override
	public int getTimeToDeliver() {
		return timeToDeliver;
	}
	@Override
	public void setTimeToDeliver(int time) {
		timeToDeliver = time;
		set("public.mails", "timeToDeliver", timeToDeliver);
	}
	
	@Override
	public boolean isBulk() {
		return isBulk;
	}
	@Override
	public void setBulk(boolean isBulk) {
		this.isBulk = isBulk;
		set("public.mails", "bulk", isBulk);
	}
	
	@Override
	public String getSenderEmail() {
		return senderEmail;
	}
	@Override
	public void setSenderEmail(String email) {
		easySet("senderEmail", email);
	}
	
	@Override
	public String getReceiverEmail() {
		return receiverEmail;
	}
	@Override
	public void setReceiverEmail(String email) {
		easySet("receiverEmail", email);
	}
	
	@Override
	public MessageActor getSenderActor() {
		return MessageActor.full(getSenderName(), getSenderEmail(), "");
	}
	
	@Override
	public MessageActor getReceiverActor() {
		// Unlike the sender actor, the receiver actor also carries the entity from getReceiver,
		// which is dereferenced here and so has to be non-null.
		return MessageActor.full(getReceiver().getEntity(), getReceiverName(), getReceiverEmail(), "");
	}
	
	/**
	 * This is stripped plain text.
	 */
	@Override
	public String getBodyStrippedPlain() {
		// The stripped plain text is the body kept by MessageImpl; this class has no separate
		// field for it.
		return getBody();
	}
	
	@Override
	public MessageBody getMessageBody() {
		return new MessageBody(getBodyStrippedPlain(), getBodyFullPlain(), getBodyStrippedHtml(), getBodyFullHtml());
	}
	
	@Override
	public String getBodyStrippedHtml() {
		return body_strippedHtml;
	}
	@Override
	public void setBodyStrippedHtml(String html) {
		easySet("body_strippedHtml", html);
	}

	@Override
	public String getBodyFullPlain() {
		return body_fullPlain;
	}
	@Override
	public void setBodyFullPlain(String plain) {
		easySet("body_fullPlain", plain);
	}
	
	@Override
	public String getBodyFullHtml() {
		return body_fullHtml;
	}
	
	@Override
	public boolean hasBodyFullHtml() {
		// Whitespace-only HTML counts as absent, so a body of spaces and newlines gives false.
		return !StringUtils.isBlank(body_fullHtml);
	}
	
	@Override
	public void setBodyFullHtml(String html) {
		easySet("body_fullHtml", html);
	}
	
	@Override
	public boolean isSpam() {
		return isSpam; 
	}
		@Override
		public void setIsSpam(boolean spam) {
			easySet("isSpam", spam);
		}
		
	@Override
	public double getSpamScore() {
		return spamScore;
	}
		@Override
		public void setSpamScore(double spamScore) {
			easySet("spamScore", spamScore);
		}
	
	@Override
	public String getCC() {
		return cc;
	}
	
	@Override
	public List<String> getCCList() {
		List<String> emails = new ArrayList<>();
		if (!StringUtils.isBlank(cc)) {
			String[] parts = cc.split(",");
			for (String part : parts) {
				String email = part.trim();
				if (email.contains("@")) {
					emails.add(email);
				}
			}
		}
		return emails;
	}
	
	@Override
	public void setCC(String cc) {
		// Blank input is stored as null, so the column never holds an empty or whitespace-only cc.
		if (StringUtils.isBlank(cc)) {
			cc = null;
		}
		easySet("cc", cc);
	}
	
	@Override
	public void setCC(List<String> extraEmails) {
		// Joins with a comma, the same separator getCCList splits on, so addresses read back as
		// written unless one contains a comma.
		setCC(Util.join(extraEmails, ","));
	}
}
