/*
 * Maps one row of the messages view onto a message entity and writes changes back to
 * public.messages. The DataSet constructor copies each column into a field; getters read those
 * fields or resolve stored ids through EntityFactory or a Query, and setters write the stored
 * column, with those that call set also updating the field. Static queries find messages by tag,
 * post, error status, id range, edition date and external reference, and count them per post.
 * Replies are linked through preplyId and ancestorId, and tags in rel_messagesTags tie a message
 * to entities such as posts. getReplyReceiver, getSenderActor and reply combine the message state
 * with those tags to address a reply.
 */
package modules.common.impl.messages;

import common.CountMap;
import common.Util;
import common.cache.Cached;
import common.cache.CachedId;
import common.cache.Taint;
import common.cache.Taints;
import common.mail.SystemMailManager;
import common.mail.util.Receiver;
import common.name.Name;
import common.name.composite.CompositeName;

import db.DataSet;
import db.Filter;
import db.Query;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.mail.internet.ContentType;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.common.iface.MessageAttachment;
import modules.common.iface.User;
import modules.common.iface.messages.Campaign;
import modules.common.iface.messages.Mail;
import modules.common.iface.messages.Message;
import modules.common.iface.messages.MessageTemplate;
import modules.common.iface.messages.MessageTemplate.MessageSituation;
import modules.common.impl.EntityImpl;
import modules.common.impl.LanguageImpl;
import modules.common.impl.MessageAttachmentImpl;
import modules.common.impl.UserImpl;
import modules.common.impl.messages.util.MessageActor;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.cup.impl.CupImpl;
import modules.cup.impl.EditionImpl;
import modules.cup.impl.SubCupImpl;
import modules.regman.iface.Post;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.referee.LocalRefereePostWrapper;

@Taint(Taints.message)
@Cached(Taints.message)
@EntityTable("public.messages")
public class MessageImpl extends EntityImpl implements Message {
	private static final long serialVersionUID = -5189561672515083622L;
	/**
	 * The tag and untag queries take the message as the first placeholder and the entity as the
	 * second, matching the argument order in tag and untag.
	 */
	@Taint(Taints.message_tag)
	private static final Query tag = new Query(MessageImpl.class, 2, "SELECT tag_message(0, %d, %d)\n");
	@Taint(Taints.message_tag)
	private static final Query untag = new Query(MessageImpl.class, 3, "SELECT untag_message(0, %d, %d)");
	/**
	 * Copies the tags of the first message onto the second; reply runs it with this message as the
	 * source and the new reply as the target.
	 */
	@Taint(Taints.message_tag)
	private static final Query cloneTags = new Query(MessageImpl.class, 4, "SELECT clone_messageTags(0, %d, %d)");
	/**
	 * Returns only direct replies, that is rows whose preplyId is this message; getReplies(false)
	 * recurses over them.
	 */
	@Cached(Taints.message)
	private static final Query getReplies = new Query(MessageImpl.class, 5,
			"SELECT * FROM view_messages WHERE preplyId = %d");
	@Cached(Taints.message)
	public static final Query SQL = new Query(MessageImpl.class, 8, "SELECT * FROM view_messages WHERE id = %d");
	/**
	 * Returns one row per tag, holding the tagged entity id and the tag reason, which getTags
	 * turns into MessageTag objects.
	 */
	@Cached(Taints.message_tag)
	private static final Query getTags = new Query(MessageImpl.class, 9,
			"SELECT mt.entityId, mt.tagreason FROM rel_messagesTags AS mt WHERE mt.messageId = %d");
	@Cached(Taints.message_base)
	private static final Query getByTag = new Query(MessageImpl.class, 10,
			"SELECT m.* FROM view_messages AS m, rel_messagesTags AS mt WHERE m.id = mt.messageId AND mt.entityId = %d");

	/**
	 * The SQL has one placeholder, the form id, and returns each message tagged with any post of
	 * that form, together with that post's id as postId. The postId filter declared on the query
	 * pairs with the post argument that getMessagesByPost passes first.
	 */
	@Cached({ Taints.message_base, Taints.post_formId })
	@CachedId({ -1, 0 })
	@Filter("postId=%d")
	private static final Query getByPost = new Query(MessageImpl.class, 25744,
			"SELECT m.id, m.senderuserid, m.receiverid,"
					+ "m.sentdate,m.status,m.templateid,m.situation,m.preplyid,m.ancestorid,"
					+ "m.class,m.sendercupid,"
					+ "\tm.concerns ,m.createddate,m.campaignid,m.textmailpath,m.languageid,m.state,m.externalreference,"
					+ "m.sendereditionid,m.sendersubcupid"
					+ "\t ,m.sendername,m.receivername,m.isreadbyreceiver, p.id AS postId FROM entityView_messages AS m, "
					+ "\t\t\t\t\t\t\t\t\t   rel_messagesTags AS mt,"
					+ "\t\t\t\t\t\t\t\t\t   regman.posts AS p"
					+ "\t\t\tWHERE m.id = mt.messageId AND mt.entityId = p.id AND"
					+ "\t\t\t\t\tp.formId = %d");
	/**
	 * Matches mails whose status begins with the given text and whose id is above the given id.
	 * For example, with IOException the pattern becomes 'java.io.IOException%'.
	 */
	@Cached(Taints.message_base)
	private static final Query getByError = new Query(MessageImpl.class, 13,
			"SELECT * FROM entityView_mails WHERE status LIKE '%s%%' AND id > %d");
	/**
	 * Both bounds are inclusive, and DISTINCT ON keeps a single row per receiver. For ids 10 to 20
	 * with three mails to one receiver, one row comes back for that receiver.
	 */
	@Cached(Taints.message_base)
	private static final Query getInInterval = new Query(MessageImpl.class, 15,
			"SELECT DISTINCT ON (receiverId) * FROM entityView_mails WHERE id >= %d AND id <= %d");

	@Cached(Taints.message_base)
	private static final Query query_getByExternalReference = new Query(MessageImpl.class, 16,
			"SELECT * FROM entityview_messages WHERE externalReference = '%s'");

	public static Message byExternalReference(String id) {
		return (Message) query_getByExternalReference.getEntity(id);
	}

	@Taint(Taints.message_tag)
	private static final Query tag_reason = new Query(MessageImpl.class, 17, "SELECT tag_message(0, %d, %d, '%s')");

	/**
	 * The column list after AS gives countPostMessages its result names. MessageCount reads them
	 * back by name, so a renamed column or Concerns constant must be changed in both places.
	 */
	@Filter("postId=%d")
	@Cached(Taints.message_base)
	private static final Query query_countMessagesPerPost = new Query(MessageImpl.class, 18,
			"SELECT * FROM countPostMessages(%d) AS "
					+ "sjmdifg(postid integer,concernsLodging integer,concernsFood integer," + "concernsLot integer,"
					+ "concernsScheduling integer," + "concernsEconomy integer," + "concernsOther integer,"
					+ "received integer," + "unread integer);");

	/**
	 * Counts RECEIVED messages of an edition that are not marked read. IS DISTINCT FROM 1 also
	 * counts rows whose isReadByReceiver is NULL.
	 */
	@Cached(Taints.message_base)
	private static final Query query_getUnreadMessageCount = new Query(MessageImpl.class, 998834, "SELECT count(*) "
			+ "FROM view_messages AS messages " + "\tWHERE senderEditionId = %d " + "\t\tAND state = 'RECEIVED' "
			+ "\t\tAND isReadByReceiver IS DISTINCT FROM 1");

	/**
	 * createdDate is compared against epoch milliseconds, which is why getMessagesByEditionDate
	 * passes date.getTime().
	 */
	@Cached(Taints.message_base)
	private static final Query query_getMessagesBeforeDate = new Query(MessageImpl.class, 99811834, "SELECT * "
			+ "FROM view_messages AS messages " + "\tWHERE senderCupId = %d " + "\t\tAND createdDate < %d");

	/**
	 * Selects a constant 1 per matching row, because only existence matters for
	 * hasSpecificSystemMails.
	 */
	@Cached(Taints.message)
	private static final Query query_specificSystemMail = new Query(MessageImpl.class, 20, "SELECT 1 "
			+ "FROM view_messages " + "WHERE textMailPath = '%s' " + "AND senderCupId = %d "
			+ "AND receiverEmail = '%s'");

	public static boolean hasSpecificSystemMails(SystemMailManager.SystemMailPath s, Cup c, String email) {
		return query_specificSystemMail.exist(s, c.getId(), email);
	}

	public static int getUnreadMessageCount(Edition edition) {
		return query_getUnreadMessageCount.getIntValue(edition);
	}

	public static List<Message> getMessagesByTag(Entity tag) {
		return getByTag.getEntities(Message.class, tag);
	}

	public static List<Mail> getMessagesByError(Class<? extends Exception> error, int id) {
		return getByError.getEntities(Mail.class, error.getName(), id);
	}

	public static List<Mail> getMessagesInInterval(int idFrom, int idTo) {
		return getInInterval.getEntities(Mail.class, idFrom, idTo);
	}

	public static List<Message> getMessagesByPost(Post post) {
		return getByPost.getEntities(Message.class, post, post.getFormId());
	}

	/**
	 * The cutoff is the edition's start date, unless the edition has days, in which case it is the
	 * beginning of the last of those days. Messages of the edition's cup created before that
	 * instant are returned. For example, with days ending on the fifth, messages created up to
	 * midnight starting the fifth are included.
	 */
	public static List<Message> getMessagesByEditionDate(Edition edition) {
		Date date = edition.getStartDate();
		if (!edition.getEditionDays().isEmpty())
			date = Util.last(edition.getEditionDays()).getBeginningOfDay().getTime();

		return query_getMessagesBeforeDate.getEntities(Message.class, edition.getCup(), date.getTime());
	}

	/**
	 * Holds the per-post counts produced by countPostMessages, with the concern counts keyed by
	 * the Concerns enum.
	 */
	public static class MessageCount {
		public final int postid;
		public final CountMap<Concerns> concerns = new CountMap<Message.Concerns>();
		public final int received;
		public final int unread;

		public MessageCount(DataSet ds) {
			this.postid = ds.getInt("postId");
			// Each column is read as "concerns" plus the constant's string form. With Lodging that
			// gives concernsLodging, so every Concerns constant needs a matching result column.
			for (Concerns c : Concerns.values())
				this.concerns.put(c, ds.getInt("concerns" + c.toString()));
			this.received = ds.getInt("received");
			this.unread = ds.getInt("unread");
		}

		/**
		 * Used when the count query returns no row. Received and unread are zero, and no concern
		 * counts are put into the map.
		 */
		public MessageCount(int id) {
			this.postid = id;
			this.received = 0;
			this.unread = 0;
		}

		public int countConcerns(Concerns concern) {
			return this.concerns.get(concern);
		}
	}

	/**
	 * Only the first result row is used. A post with no row still gets a MessageCount carrying its
	 * id.
	 */
	public static MessageCount getMessagesCount(Post post) {
		DataSet ds = query_countMessagesPerPost.runQuery(post, post.getFormId());
		if (ds.next())
			return new MessageCount(ds);

		return new MessageCount(post.getId());
	}

	private String body;
	private int senderUserId;
	private int receiverId;
	/**
	 * Sent time in epoch milliseconds. getSentDate wraps it in a Date, and setSentDate stores the
	 * same long.
	 */
	private long date;
	private int templateId;
	private String status;
	private String situation;
	private int preplyId;
	/**
	 * Protected, so that reply can copy the thread root id directly onto the new message instance.
	 */
	protected int ancestorId;
	private int senderCupId;
	/**
	 * Mutable working copy of the concerns column. addConcern and removeConcern change it and
	 * write the whole list back.
	 */
	private List<Concerns> concerns;
	private long createdDate;
	private int campaignId;
	private String textMailPath;
	private int languageId;
	private MessageState state;
	private String externalReference;

	private int senderEditionId;
	private int senderSubCupId;

	private String senderName;
	private String receiverName;

	private boolean isReadByReceiver;

	public MessageImpl(DataSet ds) {
		super(ds);
		this.body = ds.getString("body");
		this.senderUserId = ds.getInt("senderUserId");
		this.receiverId = ds.getInt("receiverId");
		this.date = ds.getLong("sentDate");
		this.templateId = ds.getInt("templateid");
		this.status = ds.getString("status");
		this.situation = ds.getString("situation");
		this.preplyId = ds.getInt("preplyId");
		this.ancestorId = ds.getInt("ancestorId");
		this.senderCupId = ds.getInt("senderCupId");
		// Parses the concerns text into enum values, passing Other as the fallback constant to
		// Util.toEnumList.
		this.concerns = Util.toEnumList(ds.getString("concerns"), Concerns.Other);
		this.createdDate = ds.getLong("createdDate");
		this.campaignId = ds.getInt("campaignId");
		this.textMailPath = ds.getString("textMailPath");
		this.languageId = ds.getInt("languageId");
		// Read strictly, so the state column must name a MessageState constant.
		this.state = ds.getEnumStrict("state", MessageState.class);
		this.externalReference = ds.getString("externalReference");
		this.senderEditionId = ds.getInt("senderEditionId");
		this.senderSubCupId = ds.getInt("senderSubCupId");
		this.senderName = ds.getString("senderName");
		this.receiverName = ds.getString("receiverName");
		this.isReadByReceiver = ds.isTrue("isReadByReceiver");
	}

	@Override
	public String getBody() {
		return this.body;
	}

	@Override
	public MessageBody getMessageBody() {
		return new MessageBody(this.getBody());
	}

	/**
	 * The name combines the raw body, the sent time as a millisecond number and the state.
	 */
	@Override
	public Name getName() {
		CompositeName name = new CompositeName();
		name.add("body", this.body);
		name.add("when", "" + this.date);
		name.add("state", this.state);
		return name;
	}

	@Override
	public Message getOrigin() {
		return (Message) EntityFactory.get(this.ancestorId);
	}

	@Override
	public int getReceiverId() {
		return this.receiverId;
	}

	@Override
	public Entity getReceiverEntity() {
		return EntityFactory.get(this.receiverId);
	}

	@Override
	public PostOrCup getReceiver() {
		return new PostOrCup(this.getReceiverEntity());
	}

	/**
	 * A null receiver writes NULL to the stored receiverId column; otherwise the call goes to the
	 * Entity overload through the wrapped entity.
	 */
	@Override
	public void setReceiver(PostOrCup receiver) {
		if (receiver != null)
			this.setReceiver(receiver.getEntity());
		else
			this.setInteger("public.messages", "receiverId", null);
	}

	@Override
	public Receiver getReplyReceiver() {
		PostOrCup postorcup = null;
		// For a RECEIVED message, the reply goes to the first Post tag, addressed by name and
		// email to the original sender actor. If there is no Post tag, postorcup stays null and
		// the code below builds the receiver without a post or cup.
		if (this.getMessageState() == MessageState.RECEIVED) {
			MessageTag<Post> t = Util.first(this.getTags(Post.class));
			if (t != null) {
				postorcup = new PostOrCup(t.entity);
				MessageActor a = this.getSenderActor();
				return Receiver.fromEmail(postorcup, a != null ? a.name : null, a != null ? a.email : null,
						this.getLanguage());
			}
		} else
			postorcup = new PostOrCup(this.getSenderCup());

		// For a message in any other state, the reply goes back to the sender cup, with the sender
		// actor's name and email when one exists.
		MessageActor a = this.getSenderActor();
		return Receiver.fromEmail(postorcup, a != null ? a.name : null, a != null ? a.email : null,
				this.getLanguage());
	}

	/**
	 * For a received message with no sender user, the sender is taken from the first Post tag. A
	 * club registration post supplies its contact name and email, a local referee post supplies
	 * its name and email, and any other wrapper or a missing tag gives null. A received message
	 * that has a sender user uses that user, and a message in any other state uses the sender cup.
	 */
	@Override
	public MessageActor getSenderActor() {
		if (this.sentToCup()) {
			if (this.getSenderUser() == null) {
				MessageTag<Post> t = Util.first(this.getTags(Post.class));
				if (t != null) {
					PostWrapper pw = t.entity.wrap();
					if (pw instanceof RegClubPostWrapper) {
						RegClubPostWrapper rcpw = ((RegClubPostWrapper) pw);
						return MessageActor.fromEmail(rcpw.getContactName(), rcpw.getContactEmail());
					} else if (pw instanceof LocalRefereePostWrapper) {
						LocalRefereePostWrapper lrpw = (LocalRefereePostWrapper) pw;
						return MessageActor.fromEmail(lrpw.getNameString(), lrpw.getEmail());
					} else
						return null;
				}
				return null;
			}

			return MessageActor.make(this.getSenderUser());

		}

		return MessageActor.make(this.getSenderCup(), false);
	}

	@Override
	public boolean isReciever(Entity e) {
		return e.getId() == this.receiverId;
	}

	/**
	 * The deep form walks the tree depth first, listing each direct reply before that reply's own
	 * descendants. For example, with replies A and B, where A has a reply A1, the result is A, A1,
	 * B.
	 */
	@Override
	public List<Message> getReplies(boolean shallow) {
		if (shallow)
			return getReplies.getEntities(Message.class, this);

		List<Message> messages = new ArrayList<Message>();
		for (Message m : this.getReplies(true)) {
			messages.add(m);
			messages.addAll(m.getReplies(false));
		}
		return messages;
	}

	@Override
	public int getSenderUserId() {
		return senderUserId;
	}

	@Override
	public User getSenderUser() {
		return EntityFactory.get(this.senderUserId, UserImpl.class);
	}

	@Override
	public void setReadByReceiver(boolean read) {
		this.easySet("isReadByReceiver", read);
	}

	@Override
	public boolean isReadByReceiver() {
		return isReadByReceiver;
	}

	@Override
	public boolean sentToCup() {
		return this.getMessageState() == MessageState.RECEIVED;
	}

	/**
	 * Order matters: the new message must exist before tags can be cloned onto it and before it
	 * can point back to this message as its preply. ancestorId is assigned to the field directly
	 * without a set call. Receiver, name and, for mails, email and CC come from getReplyReceiver,
	 * while the situation and sender cup, edition and sub-cup are copied from this message.
	 */
	@Override
	public <T extends MessageImpl> T reply(Class<T> mclass, Object... p) {
		T message = EntityFactory.construct(mclass, p);
		cloneTags.runQuery(this, message);
		message.setPreply(this);
		message.ancestorId = this.ancestorId;

		Receiver receiver = this.getReplyReceiver();
		message.setReceiver(receiver.receiver);
		message.setReceiverName(receiver.name);

		if (message instanceof modules.common.iface.messages.Mail) {
			((Mail) message).setReceiverEmail(receiver.email);
			((Mail) message).setCC(receiver.extraEmails);
		}

		message.setSituation(this.getSituation());
		message.setSenderCup(this.getSenderCup());
		message.setSenderEdition(this.getSenderEdition());
		message.setSenderSubCup(this.getSenderSubCup());

		// A reply is by default not a bulk message
		if (message instanceof Mail)
			((Mail) message).setBulk(false);

		return message;
	}

	@Override
	public Date getSentDate() {
		return new Date(this.date);
	}

	@Override
	public void setBody(String body) {
		this.body = body;
		this.set("public.messages", "body", body);
	}

	@Override
	public void setSentDate(Date date) {
		this.date = date.getTime();
		this.set("public.messages", "sentDate", this.date);
	}

	@Override
	public void setReceiver(Entity receiver) {
		this.receiverId = receiver.getId();
		this.set("public.messages", "receiverId", this.receiverId);
	}

	/**
	 * A null sender resets the field to 0 and stores NULL instead of an id.
	 */
	@Override
	public void setSenderUser(User sender) {
		if (sender != null) {
			this.senderUserId = sender.getId();
			this.set("public.messages", "senderUserId", this.senderUserId);
		} else {
			this.senderUserId = 0;
			this.setInteger("public.messages", "senderUserId", null);
		}
	}

	@Override
	public void tag(Entity entity) {
		tag.runQuery(this, entity);
	}

	@Override
	public void tag(Entity entity, TagReason reason) {
		tag_reason.runQuery(this, entity, reason);
	}

	@Override
	public void untag(Entity entity) {
		untag.runQuery(this, entity);
	}

	@Override
	public MessageTemplate getTemplate() {
		return (MessageTemplate) MessageTemplateImpl.SQL.getEntity(this.templateId);
	}

	@Override
	public void setTemplate(MessageTemplate template) {
		this.templateId = template.getId();
		this.set("messages", "templateId", this.templateId);
	}

	@Override
	public void setStatus(String status) {
		this.status = status;
		this.set("messages", "status", status);
	}

	@Override
	public String getStatus() {
		return this.status;
	}

	/**
	 * A null or empty situation reads as Simple. Any other value must be a MessageSituation
	 * constant name, or valueOf throws IllegalArgumentException.
	 */
	@Override
	public MessageSituation getSituation() {
		if (this.situation != null && !this.situation.equals("")) {
			return MessageSituation.valueOf(this.situation);
		} else {
			return MessageSituation.Simple;
		}

	}

	/**
	 * Writes only when the situation actually changes, and situation must not be null, because its
	 * name is stored.
	 */
	@Override
	public void setSituation(MessageSituation situation) {
		if (this.getSituation() != situation) {
			this.situation = situation.name();
			this.set("messages", "situation", this.situation);
		}
	}

	@Override
	public List<MessageTag<Entity>> getTags() {
		List<MessageTag<Entity>> tags = new ArrayList<Message.MessageTag<Entity>>();
		DataSet ds = getTags.runQuery(this);
		while (ds.next())
			tags.add(new MessageTag<Entity>(ds));
		return tags;
	}

	/**
	 * Filters all tags by the runtime type of the tagged entity. The cast is unchecked, but it is
	 * backed by the isInstance test just before it.
	 */
	@Override
	public <T extends Entity> List<MessageTag<T>> getTags(Class<? extends T> cl) {
		List<MessageTag<T>> tags = new ArrayList<Message.MessageTag<T>>();
		for (MessageTag<Entity> tag : getTags())
			if (cl.isInstance(tag.entity))
				tags.add((MessageTag<T>) tag);

		return tags;
	}

	/**
	 * Walks up the preply chain, nearest parent first, and stops once getPreply yields null.
	 */
	@Override
	public List<Message> getPreplies() {
		List<Message> messages = new ArrayList<Message>();
		Message preply = this.getPreply();
		if (preply != null) {
			messages.add(preply);
			messages.addAll(preply.getPreplies());
		}

		return messages;
	}

	@Override
	public Message getPreply() {
		return (Message) EntityFactory.get(this.preplyId);
	}

	@Override
	public void setPreply(Message preply) {
		this.preplyId = preply.getId();
		this.set("public.messages", "preplyId", this.preplyId);
	}

	/**
	 * A message is the thread root when its ancestorId equals its own id.
	 */
	@Override
	public boolean isOrigin() {
		return this.ancestorId == this.id;
	}

	@Override
	public Cup getSenderCup() {
		return (Cup) CupImpl.SQL.getEntity(senderCupId);
	}

	/**
	 * A null cup or an unchanged cup id leaves the field and the column untouched.
	 */
	@Override
	public void setSenderCup(Cup cup) {
		if (cup != null && cup.getId() != this.senderCupId) {
			this.senderCupId = cup.getId();
			this.set("public.messages", "senderCupId", cup.getId());
		}
	}

	/**
	 * Returns a fresh set on every call, so changing it does not affect this message.
	 */
	@Override
	public Set<Concerns> getConcerns() {
		return new HashSet<Message.Concerns>(this.concerns);
	}

	/**
	 * The add is skipped when the concern is already present, which keeps duplicates out of the
	 * list and avoids needless writes.
	 */
	@Override
	public void addConcern(Concerns concern) {
		if (!this.concerns.contains(concern)) {
			this.concerns.add(concern);
			this.set("public.messages", "concerns", this.concerns);
		}
	}

	@Override
	public void removeConcern(Concerns concern) {
		if (this.concerns.contains(concern)) {
			this.concerns.remove(concern);
			this.set("public.messages", "concerns", this.concerns);
		}
	}

	@Override
	public boolean concerns(Concerns concern) {
		return this.getConcerns().contains(concern);
	}

	@Override
	public Campaign getCampaign() {
		return EntityFactory.get(campaignId, CampaignImpl.class);
	}

	@Override
	public void setCampaign(Campaign c) {
		this.easySet("campaignId", c);
	}

	@Override
	public Edition getSenderEdition() {
		return EntityFactory.get(this.senderEditionId, EditionImpl.class);
	}

	@Override
	public void setSenderEdition(Edition e) {
		this.easySet("senderEditionId", e);
	}

	@Override
	public SubCup getSenderSubCup() {
		return EntityFactory.get(this.senderSubCupId, SubCupImpl.class);
	}

	/**
	 * A null sub-cup clears the column through easySetNull rather than passing null to easySet.
	 */
	@Override
	public void setSenderSubCup(SubCup sc) {
		if (sc != null)
			this.easySet("senderSubCupId", sc);
		else
			this.easySetNull("senderSubCupId");
	}

	@Override
	public MessageState getMessageState() {
		return this.state;
	}

	@Override
	public void setMessageState(MessageState s) {
		this.easySet("state", s);
	}

	@Override
	public String getExternalReference() {
		return this.externalReference;
	}

	@Override
	public void setExternalReference(String ref) {
		this.easySet("externalReference", ref);
	}

	@Override
	public long getCreatedDate() {
		return this.createdDate;
	}

	@Override
	public String getSenderName() {
		return this.senderName;
	}

	@Override
	public void setSenderName(String name) {
		this.easySet("senderName", name);
	}

	@Override
	public String getReceiverName() {
		return this.receiverName;
	}

	@Override
	public void setReceiverName(String name) {
		this.easySet("receiverName", name);
	}

	@Override
	public String getTextMailPath() {
		return this.textMailPath;
	}

	@Override
	public void setTextMailPath(String path) {
		this.easySet("textMailPath", path);
	}

	@Override
	public Language getLanguage() {
		return EntityFactory.get(this.languageId, LanguageImpl.class);
	}

	@Override
	public void setLanguage(Language lang) {
		this.easySet("languageId", lang);
	}

	/**
	 * Sets the state to SENT and stamps the sent date with the current time; both are written
	 * through their own setters.
	 */
	@Override
	public void markAsSent() {
		this.setMessageState(MessageState.SENT);
		this.setSentDate(new Date());
	}

	@Override
	public MessageActor getReceiverActor() {
		return MessageActor.make(this.getReceiver());
	}

	@Override
	public ContentType determineContentType() {
		return MessageBody.determineContentType(this.getBody());
	}

	@Override
	public List<MessageAttachment> getAttachments() {
		return MessageAttachmentImpl.byMessage(this);
	}
}
