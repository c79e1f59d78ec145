/*
 * Implements the mail interface entirely in memory, for a message built from a subject, a body, a
 * sender, a receiver and a cup, with no database row behind it. The constructor wraps each name
 * and address pair in an inner actor entity, and the getters for subject, body, names, emails and
 * sender cup read those fields. Nearly all other getters return null, zero, false or empty
 * collections. Every setter, tag and state-changing method ignores its input, so changes made
 * through the interface are not kept.
 */
package modules.common.impl.messages;

import common.mail.util.Receiver;
import common.name.Name;
import common.name.composite.CompositeName;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.common.iface.MessageAttachment;
import modules.common.iface.Setting;
import modules.common.iface.User;
import modules.common.iface.messages.Campaign;
import modules.common.iface.messages.Mail;
import modules.common.iface.messages.Message;
import modules.common.iface.messages.MessageTemplate;
import modules.common.iface.messages.MessageTemplate.MessageSituation;
import modules.common.impl.LanguageImpl;
import modules.common.impl.messages.util.MessageActor;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;

/**
 * A simple in-memory mail with a fixed subject, body, sender and receiver; most setters do nothing.
 */

public class SimpleMailImpl implements Mail {
	/**
	 * Stands in for the sender or the receiver as an entity with id 0 and no settings. Because it
	 * is an inner class, each actor keeps a reference to its enclosing mail.
	 */
	public class SimpleMailActor implements Entity {
		private static final long serialVersionUID = 9140318910482731382L;

		private String name, email;

		public SimpleMailActor(String name, String email) {
			this.name = name;
			this.email = email;
		}

		public Name getName() {
			// Exposes both parts as a composite name under the keys name and email, so the actor
			// carries the address as well as the display name.
			CompositeName n = new CompositeName();
			n.add("name", this.name);
			n.add("email", this.email);
			return n;
		}

		@Override
		public int getId() {
			return 0;
		}

		/**
		 * Returns false for every argument, including the actor itself, so comparisons must rely
		 * on reference identity, as isReciever does.
		 */
		@Override
		public boolean equals(Entity e) {
			return false;
		}

		@Override
		public void remove() {
		}

		@Override
		public Setting getSetting(String name) {
			return null;
		}

		@Override
		public Setting getSetting(Enum e) {
			return null;
		}
	}

	private static final long serialVersionUID = -5149646122226873253L;

	/**
	 * Held as any object and turned into text by getBody through toString, so it must be non-null
	 * whenever a body getter runs.
	 */
	private Object body;
	private String subject;
	private SimpleMailActor to, from;
	private Cup senderCup;

	/**
	 * The arguments give each email before its name, while the actor constructor takes the name
	 * first; the order is swapped here.
	 */
	public SimpleMailImpl(String subject, Object body, String toEmail, String toName,
						  String fromEmail, String fromName, Cup cup) {
		this.subject = subject;
		this.body = body;
		this.to = new SimpleMailActor(toName, toEmail);
		this.from = new SimpleMailActor(fromName, fromEmail);
		this.senderCup = cup;
	}

	@Override
	public User getSenderUser() {
		return null;
	}

	@Override
	public MessageActor getSenderActor() {
		return MessageActor.make(this.from);
	}

	@Override
	public MessageActor getReceiverActor() {
		return MessageActor.make(this.to);
	}

	@Override
	public PostOrCup getReceiver() {
		return null;
	}

	@Override
	public boolean isReciever(Entity e) {
		// Compares by reference, so only the exact receiver actor created in the constructor
		// matches; a separate actor with the same name and email does not.
		return e == to;
	}

	@Override
	public Date getSentDate() {
		return null;
	}

	@Override
	public String getBody() {
		return this.body.toString();
	}

	@Override
	public void setSenderUser(User u) {
	}

	@Override
	public void setReceiver(Entity e) {
	}

	@Override
	public void setSentDate(Date d) {
	}

	@Override
	public void setBody(String b) {
	}

	@Override
	public Name getName() {
		// Unlike the two actors, the mail itself always reports an empty composite name.
		return new CompositeName();
	}

	@Override
	public void tag(Entity e) {
	}

	@Override
	public void untag(Entity e) {
	}

	/**
	 * These thread methods return null rather than empty lists, so callers that iterate the result
	 * need a null check.
	 */
	@Override
	public <T extends MessageImpl> T reply(Class<T> c, Object... vals) {
		return null;
	}

	@Override
	public List<Message> getReplies(boolean recurse) {
		return null;
	}

	@Override
	public List<Message> getPreplies() {
		return null;
	}

	@Override
	public Message getPreply() {
		return null;
	}

	@Override
	public Message getOrigin() {
		return null;
	}

	@Override
	public boolean isOrigin() {
		return false;
	}

	@Override
	public MessageTemplate getTemplate() {
		return null;
	}

	@Override
	public void setTemplate(MessageTemplate t) {
	}

	@Override
	public void setStatus(String s) {
	}

	@Override
	public void setSituation(MessageSituation s) {
	}

	@Override
	public MessageSituation getSituation() {
		return null;
	}

	@Override
	public List<MessageTag<Entity>> getTags() {
		return null;
	}

	@Override
	public int getId() {
		return 0;
	}

	@Override
	public boolean equals(Entity e) {
		return false;
	}

	@Override
	public void remove() {
	}

	@Override
	public Setting getSetting(String key) {
		return null;
	}

	@Override
	public Setting getSetting(Enum key) {
		return null;
	}

	@Override
	public String getSubject() {
		return this.subject;
	}

	@Override
	public void setSubject(String subject) {
	}

	@Override
	public int getTimeToDeliver() {
		return 0;
	}

	@Override
	public void setTimeToDeliver(int time) {
	}

	@Override
	public boolean isBulk() {
		return false;
	}

	@Override
	public void setBulk(boolean bulk) {
	}

	@Override
	public Cup getSenderCup() {
		return this.senderCup;
	}

	@Override
	public void setSenderCup(Cup cup) {
	}

	@Override
	public ContentType determineContentType() {
		// Chooses HTML when the body text contains "<br" or "<a" and plain text otherwise:
		// "Hi<br>there" gives text/html and "Hi there" gives text/plain. A ParseException from the
		// ContentType constructor is ignored and leaves the result null.
		ContentType contentType = null;
		try {
			if (getBody().toString().contains("<br") || getBody().toString().contains("<a")) {
				contentType = new ContentType("text/html");
			} else {
				contentType = new ContentType("text/plain");
			}
		} catch (ParseException e) {
		}
		return contentType;
	}

	@Override
	public Set<Concerns> getConcerns() {
		// A new set is built on each call, so adding to the returned set has no effect on later
		// calls.
		return new HashSet<>();
	}

	@Override
	public void addConcern(Concerns concern) {
	}

	@Override
	public void removeConcern(Concerns concern) {
	}

	@Override
	public boolean concerns(Concerns c) {
		return false;
	}

	@Override
	public String getSenderName() {
		return this.from.name;
	}

	@Override
	public void setSenderName(String senderName) {
	}

	@Override
	public String getReceiverName() {
		return this.to.name;
	}

	@Override
	public void setReceiverName(String receiverName) {
	}

	@Override
	public Campaign getCampaign() {
		return null;
	}

	@Override
	public void setCampaign(Campaign c) {
	}

	@Override
	public long getCreatedDate() {
		return 0;
	}

	@Override
	public String getTextMailPath() {
		return null;
	}

	@Override
	public void setTextMailPath(String path) {
	}

	@Override
	public Language getLanguage() {
		// No language is stored, so the default language from LanguageImpl is returned each time.
		return LanguageImpl.getDefault();
	}

	@Override
	public void setLanguage(Language lang) {
	}

	@Override
	public MessageState getMessageState() {
		// The state is fixed at CREATED; markAsSent and setMessageState do not change it.
		return MessageState.CREATED;
	}

	@Override
	public void setMessageState(MessageState s) {
	}

	@Override
	public String getExternalReference() {
		return null;
	}

	@Override
	public void setExternalReference(String ref) {
	}

	@Override
	public Edition getSenderEdition() {
		return null;
	}

	@Override
	public void setSenderEdition(Edition e) {
	}

	@Override
	public SubCup getSenderSubCup() {
		return null;
	}

	@Override
	public void setSenderSubCup(SubCup sc) {
	}

	@Override
	public String getSenderEmail() {
		return this.from.email;
	}

	@Override
	public void setSenderEmail(String email) {
	}

	@Override
	public String getReceiverEmail() {
		return this.to.email;
	}

	@Override
	public void setReceiverEmail(String email) {
	}

	@Override
	public void markAsSent() {
	}

	@Override
	public String getStatus() {
		return null;
	}

	@Override
	public void setPreply(Message m) {
	}

	@Override
	public int getSenderUserId() {
		return 0;
	}

	@Override
	public int getReceiverId() {
		return 0;
	}

	@Override
	public <T extends Entity> List<MessageTag<T>> getTags(Class<? extends T> cl) {
		return null;
	}

	@Override
	public boolean sentToCup() {
		return false;
	}

	@Override
	public void tag(Entity e, TagReason tr) {
	}

	@Override
	public String getBodyStrippedPlain() {
		// Both plain-text body variants return the raw body, while both HTML variants return null.
		return getBody();
	}

	@Override
	public MessageBody getMessageBody() {
		// Builds the body bundle from the four getters, so its HTML parts are null and both plain
		// parts equal the body text.
		return new MessageBody(getBodyStrippedPlain(), getBodyFullPlain(), getBodyStrippedHtml(), getBodyFullHtml());
	}

	@Override
	public String getBodyStrippedHtml() {
		return null;
	}

	@Override
	public boolean hasBodyFullHtml() {
		return false;
	}

	@Override
	public void setBodyStrippedHtml(String bodyStrippedHtml) {
	}

	@Override
	public String getBodyFullPlain() {
		return getBody();
	}

	@Override
	public void setBodyFullPlain(String fullBodyPlain) {
	}

	@Override
	public String getBodyFullHtml() {
		return null;
	}

	@Override
	public void setBodyFullHtml(String bodyFullHtml) {
	}

	@Override
	public boolean isSpam() {
		return false;
	}

	@Override
	public void setIsSpam(boolean isSpam) {
	}

	@Override
	public double getSpamScore() {
		return 0;
	}

	@Override
	public void setSpamScore(double score) {
	}

	@Override
	public void setReadByReceiver(boolean readByReceiver) {
	}

	@Override
	public boolean isReadByReceiver() {
		return false;
	}

	@Override
	public Entity getReceiverEntity() {
		return null;
	}

	@Override
	public void setReceiver(PostOrCup postOrCup) {
	}

	@Override
	public Receiver getReplyReceiver() {
		return null;
	}

	@Override public List<MessageAttachment> getAttachments() {
		// Collections.emptyList is immutable, so adding attachments or CC addresses to the
		// returned lists throws UnsupportedOperationException.
		return Collections.emptyList();
	}

	@Override public String getCC() {
		return null;
	}

	@Override public List<String> getCCList() {
		return Collections.emptyList();
	}

	@Override
	public void setCC(String ccEmail) {

	}

	@Override
	public void setCC(List<String> extraEmails) {

	}
}
