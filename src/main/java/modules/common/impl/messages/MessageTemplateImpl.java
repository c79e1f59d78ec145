/*
 * Maps one row of the message templates view to a template owned by a cup and tied to a message
 * situation. Body and subject are Text records referenced by id; an id of 0 means none exists yet.
 * The first getBody or getSubject call then creates one in the cup's default language and stores
 * its id. Later calls reuse that stored id.
 */
package modules.common.impl.messages;

import common.cache.Cached;
import common.cache.Taints;
import common.name.Name;
import common.name.NameImpl;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.common.EntityTable;
import modules.common.iface.Text;
import modules.common.iface.messages.Message;
import modules.common.iface.messages.MessageTemplate;
import modules.common.impl.EntityImpl;
import modules.common.impl.TextImpl;
import modules.cup.iface.Cup;
import modules.cup.impl.CupImpl;

@EntityTable("public.messageTemplates")
public class MessageTemplateImpl extends EntityImpl implements MessageTemplate {
	public static final Query SQL = new Query(MessageTemplateImpl.class, 0, "SELECT * FROM entityView_messageTemplates WHERE id = %d");
	@Cached(Taints.message_base)
	private static final Query getMails = new Query(MessageTemplateImpl.class, 1, "SELECT * FROM entityView_mails WHERE mailTemplateId = %d");
	/**
	 * Looks templates up by cup and by the situation's string form, as passed in getTemplates.
	 */
	public static final Query getTemplates = new Query(MessageTemplateImpl.class, 2, "SELECT * FROM entityView_messageTemplates WHERE cupId = %d AND situation = '%s'");
	
	public static List<MessageTemplate> getTemplates(Cup cup, MessageSituation situation) {
		return getTemplates.getEntities(MessageTemplate.class, cup, situation.toString());
	}

	private String situation;
	private String name;
	
	private int bodyTextId;
	
	private int subjectTextId;
	
	private int cupId;
	
	public MessageTemplateImpl(DataSet ds) {
		super(ds);
		
		this.situation = ds.getString("situation");
		this.name = ds.getString("name");
		this.subjectTextId = ds.getInt("subjectTextId");
		this.bodyTextId = ds.getInt("bodyTextId");
		this.cupId = ds.getInt("cupId");
	}

	@Override
	public List<Message> getSentMessages() {
		return new ArrayList<Message>();
	}

	/**
	 * There is no fallback for an empty value here: the stored situation must be a
	 * MessageSituation constant name.
	 */
	@Override
	public MessageSituation getSituation() {
		return MessageSituation.valueOf(this.situation);
	}

	/**
	 * Creation needs getCup to return a cup, since its default language sets the language of the
	 * new Text.
	 */
	@Override
	public Text getBody() {
		if (this.bodyTextId == 0) {
			this.bodyTextId = TextImpl.create(this.getCup().getDefaultLanguage()).getId();
			this.set("messageTemplates", "bodyTextId", this.bodyTextId);
		}
		
		return new TextImpl(this.bodyTextId);
	}

	@Override
	public Text getSubject() {
		if (this.subjectTextId == 0) {
			this.subjectTextId = TextImpl.create(this.getCup().getDefaultLanguage()).getId();
			this.set("messageTemplates", "subjectTextId", this.subjectTextId); 
		}
		return new TextImpl(this.subjectTextId);
	}

	@Override
	public Name getName() {
		return new NameImpl("name", this.name);
	}

	/**
	 * Writes only when the name changes; a null name throws on the equals call.
	 */
	@Override
	public void setName(String name) {
		if (!name.equals(this.name)) {
			this.name = name;
			this.set("messageTemplates", "name", name);
		}
	}

	@Override
	public Cup getCup() {
		return (Cup) CupImpl.SQL.getEntity(this.cupId);
	}

}
