/*
 * Maps a row of public.campaigns to a Campaign that records who sent a batch of messages: a user,
 * cup, edition and sub-cup, each kept as an integer id and turned into an entity only when its
 * getter calls EntityFactory.get. New campaigns come from construct, stored ones are built from a
 * DataSet, and getMessages loads the messages tied to this campaign from view_messages. Setters
 * write by column name through easySet, while the creation time and message type are only read
 * from the row.
 */
package modules.common.impl.messages;

import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;
import db.Query;

import java.util.List;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.User;
import modules.common.iface.messages.Campaign;
import modules.common.iface.messages.Message;
import modules.common.impl.EntityImpl;
import modules.common.impl.UserImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.cup.impl.CupImpl;
import modules.cup.impl.EditionImpl;
import modules.cup.impl.SubCupImpl;

@Taint(Taints.message)
@Cached(Taints.message)
@EntityTable("public.campaigns")
public class CampaignImpl extends EntityImpl implements Campaign {
	private static final long serialVersionUID = 4846001594139486777L;

	public static Campaign construct(Cup senderCup, CampaignMessageType messageType) {
		// Only the sender cup and message type go to EntityFactory, so the sender user, edition
		// and sub-cup have to be set afterwards through their setters.
		return EntityFactory.construct(CampaignImpl.class, senderCup, messageType);
	}
	
	//////////////////////////////////
	// QUERIES
	//////////////////////////////////
	
	@SuppressWarnings("unchecked")
	@Override
	public List<Message> getMessages() {
		// The campaign itself fills the single %d placeholder, so only messages whose campaignId
		// matches this campaign are returned.
		return query_getMessages.getEntities(Message.class, this);
	}
	private static final Query query_getMessages = new Query(CampaignImpl.class, 0, "SELECT * FROM view_messages WHERE campaignId = %d");

	//////////////////////////////////
	// STORAGE
	//////////////////////////////////
	
	private int senderUserId;
	private int senderCupId;
	private int senderEditionId;
	private int senderSubCupId;
	private long createdAt;
	private CampaignMessageType messageType;

	//////////////////////////////////
	//  CONSTRUCTORS
	//////////////////////////////////
	
	public CampaignImpl(DataSet ds) {
		super(ds);
		
		senderUserId = ds.getInt("senderUserId");
		senderCupId = ds.getInt("senderCupId");
		senderEditionId = ds.getInt("senderEditionId");
		senderSubCupId = ds.getInt("senderSubCupId");
		createdAt = ds.getLong("createdAt");
		// CampaignMessageType.Mail is passed as the fallback value for the messageType column.
		messageType = ds.getEnum("messageType", CampaignMessageType.Mail);
	}	
	
	//////////////////////////////////
	// ACCESSORS
	//////////////////////////////////
	
	@Override
	public User getSenderUser() {
		// The user is looked up by the stored id on every call rather than held as a reference.
		return EntityFactory.get(senderUserId, UserImpl.class);
	}
	@Override
	public void setSenderUser(User user) {
		easySet("senderUserId", user);
	}
	
	@Override
	public Cup getSenderCup() {
		return EntityFactory.get(senderCupId, CupImpl.class);
	}
	
	@Override
	public Edition getSenderEdition() {
		return EntityFactory.get(senderEditionId, EditionImpl.class);
	}
	@Override
	public void setSenderEdition(Edition e) {
		easySet("senderEditionId", e);
	}
	
	@Override
	public SubCup getSenderSubCup() {
		return EntityFactory.get(senderSubCupId, SubCupImpl.class);
	}
	@Override
	public void setSenderSubCup(SubCup sc) {
		easySet("senderSubCupId", sc);
	}
	
	@Override
	public long getCreatedAt() {
		return createdAt;
	}
	
	@Override
	public CampaignMessageType getMessageType() {
		return messageType;
	}
}
