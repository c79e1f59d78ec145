/*
 * Fetches the messages tagged with one entity through three cached queries that join the message
 * view with the message–tag relation and sort newest first. The entity given to the constructor is
 * passed to every query as its only argument, and the three getters differ only in the filter each
 * query adds.
 */
package modules.common.impl.messages;

import common.cache.Cached;
import common.cache.Taints;

import db.Query;

import java.util.List;

import modules.common.iface.Entity;
import modules.common.iface.messages.Message;

public class MessageWrapper{
	@Cached(Taints.message_base)
	private static final Query getMessages = new Query(MessageWrapper.class, 0, "SELECT m.* FROM view_messages AS m, rel_messagesTags AS rel " +
			"  WHERE rel.messageId = m.id AND rel.entityId = %d " +
			"  ORDER BY m.sentDate DESC ");
	/**
	 * Keeps messages whose isReadByReceiver is null or any value other than 1, so a message with
	 * no read flag set still counts as new.
	 */
	@Cached(Taints.message_base)
	private static final Query getNewMessages = new Query(MessageWrapper.class, 10, "SELECT m.* FROM view_messages AS m, rel_messagesTags AS rel " +
			"  WHERE rel.messageId = m.id AND rel.entityId = %d " +
			"	AND isReadByReceiver IS DISTINCT FROM 1 " +
			" ORDER BY m.sentDate DESC ");
	@Cached(Taints.message_base)
	private static final Query getRootMessages = new Query(MessageWrapper.class, 2, "SELECT m.* FROM view_messages AS m, rel_messagesTags AS rel " +
			"  WHERE rel.messageId = m.id AND rel.entityId = %d " +
			"	AND m.ancestorId = m.id " +
			"  ORDER BY m.sentDate DESC ");
	private Entity tag;
	public MessageWrapper(Entity tag) {
		this.tag = tag;
	}
	
	public List<Message> getMessages(){
		return getMessages.getEntities(Message.class,tag);
	}

	public List<Message> getRootMessages() {
		return getRootMessages.getEntities(Message.class, tag);
	}

	public List<Message> getNewMessages() {
		return getNewMessages.getEntities(Message.class, tag);
	}

}
