/*
 * Describes a campaign that groups a list of messages under one sender (a user, cup, edition or
 * subcup), a creation time and a message type. The nested enum turns a message implementation
 * class into the Mail or SMS type.
 */
package modules.common.iface.messages;

import java.util.List;

import modules.common.iface.Entity;
import modules.common.iface.User;
import modules.common.impl.messages.MailImpl;
import modules.common.impl.messages.MessageImpl;
import modules.common.impl.messages.SMSImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;

public interface Campaign extends Entity {
	public User getSenderUser();   
	public void setSenderUser(User sender);
	public Cup getSenderCup();
	public Edition getSenderEdition();
	public void setSenderEdition(Edition sender);
	public SubCup getSenderSubCup();	
	public void setSenderSubCup(SubCup sender);
	public long getCreatedAt();
	public CampaignMessageType getMessageType();
	public List<Message> getMessages();
	
	public enum CampaignMessageType {
		Mail,
		SMS;
		
		/**
		 * A constant matches when the given class is MailImpl or SMSImpl itself, or a type either
		 * can be assigned to. Mail is tested first, so a class both can be assigned to yields
		 * Mail. Any other class gives null.
		 */
		public static CampaignMessageType fromClass(Class<? extends MessageImpl> messageType) {
			if (messageType.isAssignableFrom(MailImpl.class)) return CampaignMessageType.Mail;
			if (messageType.isAssignableFrom(SMSImpl.class)) return CampaignMessageType.SMS;
			return null;			
		}
	}
}
