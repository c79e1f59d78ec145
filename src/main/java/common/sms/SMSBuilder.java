/*
 * Assembles an SMSImpl entity. The cup, edition and subcup come from the constructor, and an
 * optional subscription, system-mail path and campaign come from chained calls that each return
 * the builder. buildSMS copies whichever of these are non-null onto a new SMS, together with the
 * sender and receiver details. The static getSenderName also serves SMSSender_BeepSend, which puts
 * its result in the gateway's from field.
 */
package common.sms;

import common.mail.TextMailManager;

import modules.EntityFactory;
import modules.common.iface.User;
import modules.common.iface.messages.Campaign;
import modules.common.iface.messages.MessageTemplate;
import modules.common.iface.messages.SMS;
import modules.common.impl.messages.SMSImpl;
import modules.common.impl.messages.util.MessageActor;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.notify.iface.Subscription;

/**
 * Användning:
 * 
 * new SMSBuilder(cup, edition, subcup).<BR>
 * 	campaign(campaign, Situation.Birthday).<BR>
 *  subscription(subscription).buildSMS(la, rcw, body);
 *
 */
public class SMSBuilder {

	private Cup cup;
	private Edition edition;
	private SubCup subCup;
	private Subscription subscription;
	private Campaign campaign;
	private MessageTemplate.MessageSituation situation;
	private MessageTemplate template;
	private TextMailManager.TextMailPath textMailPath;

	/**
	 * Ersätter accenttecken, tar bort övriga specialtecken och kortar till max 11 tecken.
	 */
	private static String toBeepsendSenderString(String senderphone) {
		// Accented vowels are folded to a plain lowercase a, o, e, u or i, every character other
		// than an ASCII letter or digit is dropped, and the rest is cut to MAX_SENDER_LENGTH (11).
		// Example: "Café Öst Cup" becomes "CafeostCup".
		senderphone = senderphone.replaceAll("[áàäâãåÁÀÄÂÃÅ]", "a");
		senderphone = senderphone.replaceAll("[óòöôõÓÒÖÔÕ]", "o");
		senderphone = senderphone.replaceAll("[éèëêÉÈËÊ]", "e");
		senderphone = senderphone.replaceAll("[úùüûÚÙÜÛ]", "u");
		senderphone = senderphone.replaceAll("[íìïîÍÌÏÎ]", "i");
		senderphone = senderphone.replaceAll("[^A-Za-z0-9]", "");
		senderphone = senderphone.substring(0, Math.min(senderphone.length(), SMSSender_BeepSend.MAX_SENDER_LENGTH));
		return senderphone;
	}

	public static String getSenderName(Cup cup) {

		// A fixed default sender is used when there is no cup; otherwise the cup name's "smsName"
		// entry is cleaned, and a null entry would fail inside toBeepsendSenderString.
		String senderPhone = "CupManager";
		if (cup != null)
			senderPhone = toBeepsendSenderString(cup.getName().get("smsName"));
		return senderPhone;
	}

	public SMSBuilder(Cup cup, Edition edition, SubCup subCup) {
		this.cup = cup;
		this.edition = edition;
		this.subCup = subCup;
	}

	public SMSBuilder subscription(Subscription subscription) {
		this.subscription = subscription;
		return this;
	}

	public SMSBuilder systemMail(TextMailManager.TextMailPath textMailPath) {
		this.textMailPath = textMailPath;
		return this;
	}

	public SMSBuilder campaign(Campaign campaign, MessageTemplate.MessageSituation situation) {
		this.campaign = campaign;
		this.situation = situation;
		return this;
	}

	/**
	 * Förstår både att Sender och Receiver kan vara vanliga personer eller Subscriptions.
	 */
	public SMS buildSMS(MessageActor sender, MessageActor receiver, String body) {
		SMS sms 			  = EntityFactory.construct(SMSImpl.class);
		sms.setBody(body);
		
		// Sender
		if (sender.entity != null && sender.entity instanceof User)
			sms.setSenderUser((User)sender.entity);
		// The name comes from the actor even when no User was linked above, so a sender without a
		// User entity still carries a name.
		sms.setSenderName(sender.name);
		// The sender phone holds the cleaned cup name from getSenderName, not a number.
		sms.setSenderPhone(getSenderName(cup));
		
		// Receiver
		if (receiver.entity != null)
			sms.setReceiver(receiver.entity);
		// Any non-null receiver entity is stored whatever its type; name and phone are copied as
		// given, even when null.
		sms.setReceiverName(receiver.name);
		sms.setReceiverPhone(receiver.phone);
		
		// Campaign
		if (campaign != null) {
			sms.setCampaign(campaign);
		}
		
		if (situation != null)
			sms.setSituation(situation);
		
		// Subscription
		if (subscription != null) {
			sms.setSubscription(subscription);
		}

		if (textMailPath != null)
			sms.setTextMailPath(textMailPath.toString());
				
		sms.setSenderCup(cup);
		sms.setSenderEdition(edition);
		sms.setSenderSubCup(subCup);
		
		if (template != null)
			sms.setTemplate(template);
		
		return sms;
	}
}
