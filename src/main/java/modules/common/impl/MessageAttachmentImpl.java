/*
 * Stores a file attached to a message as a base64 text column, read back either as that text or as
 * a decoded byte stream. The static construct method drains a stream into memory, encodes it and
 * creates the row, while the DataSet constructor loads an existing row into fields. Two cached
 * queries find attachments by message and by the entity they were made from. The class-level
 * message taint and cache annotations tie these rows to message data.
 */
package modules.common.impl;

import common.Util;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;
import db.Query;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.Entity;
import modules.common.iface.MessageAttachment;
import modules.common.iface.messages.Message;

import org.postgresql.util.Base64;

@EntityTable("public.messageAttachments")
@Taint(Taints.message)
@Cached(Taints.message)
public class MessageAttachmentImpl extends EntityImpl implements MessageAttachment {
	/**
	 * Reads the whole stream into memory before encoding. Base64 text is about four thirds of the
	 * byte count, so 3,000 bytes become roughly 4,000 characters.
	 */
	public static MessageAttachment construct(Message msg, String filename, InputStream stream, String mimeType, Entity sourceEntity) throws IOException {
		MessageAttachmentImpl attachment = EntityFactory.construct(MessageAttachmentImpl.class, msg);
		attachment.easySet("filename", filename);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Util.copyStream(stream, baos);
		byte[] buffer = baos.toByteArray();
		attachment.easySet("base64content", Base64.encodeBytes(buffer));
		attachment.easySet("mimeType", mimeType);
		// A null source entity is stored as 0 rather than as null.
		attachment.easySet("sourceEntityId", sourceEntity == null ? 0 : sourceEntity.getId());
		return attachment;
	}

	@Cached(Taints.message)
	private static Query query_byMessage = new Query(MessageAttachmentImpl.class, 2344654, "SELECT * FROM public.entityView_messageAttachments WHERE messageId = %d");
	
	@Cached(Taints.message)
	private static Query query_exists = new Query(MessageAttachmentImpl.class, 12332461, "SELECT id FROM public.entityView_messageAttachments WHERE sourceEntityId = %d");
	
	public static List<MessageAttachment> byMessage(Message message) {
		return query_byMessage.getEntities(MessageAttachment.class, message);
	}
	
	/**
	 * True when at least one attachment row records this entity as its source, meaning a file made
	 * from it has been attached before.
	 */
	public static boolean hasBeenSent(Entity entity) {
		return query_exists.exist(entity);
	}
	
	private static final long serialVersionUID = 817946187805976952L;
	private int messageId;
	private String filename;
	private String base64content;
	private String mimeType;
	private int sourceEntityId;
	
	public MessageAttachmentImpl(DataSet ds) {
		super(ds);
		this.messageId = ds.getInt("messageId");
		this.filename = ds.getString("filename");
		this.base64content = ds.getString("base64content");
		this.mimeType = ds.getString("mimeType");
		this.sourceEntityId = ds.getInt("sourceEntityId");
	}

	@Override
	public Message getMessage() {
		return (Message)EntityFactory.get(messageId);
	}

	@Override
	public String getFilename() {
		return filename;
	}

	/**
	 * Decodes the stored text on every call, so each call returns a new stream positioned at the
	 * start.
	 */
	@Override
	public InputStream getStream() {
		byte[] buffer = Base64.decode(base64content);
		return new ByteArrayInputStream(buffer);
		
	}

	@Override
	public String getBase64Content() {
		return base64content;
	}
	
	@Override
	public String getMimeType() {
		return mimeType;
	}

	@Override
	public int getSourceEntityId() {
		return sourceEntityId;
	}
	
	@Override
	public Entity getSourceEntity() {
		return EntityFactory.get(sourceEntityId);
	}
}
