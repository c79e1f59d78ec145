/*
 * Builds immutable sender or recipient descriptions for messages, each holding an optional entity
 * plus a display name, an email and a phone value. Static factories map users, cups, mail actors,
 * receivers and fixed office identities onto the one private constructor and leave absent parts
 * null. getName prefers the entity's own name and otherwise assembles a composite name from the
 * stored strings.
 */
package modules.common.impl.messages.util;

import common.mail.Mailer;
import common.mail.util.Receiver;
import common.name.Name;
import common.name.Nameable;
import common.name.composite.CompositeName;
import common.sms.SMSBuilder;

import javax.mail.internet.InternetAddress;

import modules.common.iface.Entity;
import modules.common.iface.User;
import modules.common.iface.messages.Message;
import modules.common.impl.messages.SimpleMailImpl;
import modules.cup.iface.Cup;

public class MessageActor {
	public final Entity entity;
	public final String name;
	public final String email;
	public final String phone;
	
	public static MessageActor make(User user) {
		return new MessageActor(user, "", user.getEmail(), null);
	}
	
	/**
	 * The cup's sender address supplies the name and email, while the phone slot carries the SMS
	 * sender name rather than a number.
	 */
	public static MessageActor make(Cup cup, boolean bulk) {
		InternetAddress cupsender = Mailer.getSender(cup, bulk);
		return new MessageActor(cup, cupsender.getPersonal(), cupsender.getAddress(), SMSBuilder.getSenderName(cup));
	}
	
	public static MessageActor make(SimpleMailImpl.SimpleMailActor actor) {
		return fromEmail(actor.getName().get("name"), actor.getName().get("email"));
	}
	
	/**
	 * Delegates to whichever make overload matches the type returned by getReceiver.
	 */
	public static MessageActor make(Message.PostOrCup receiver) {
		return make(receiver.getReceiver());
	}
	
	public static MessageActor fromEmail(String name, String email) {
		return new MessageActor(null, name, email, null);
	}
	
	public static MessageActor fromPhone(String name, String phone) {
		return new MessageActor(null, name, null, phone);
	}
	
	public static MessageActor full(String name, String email, String phone) {
		return new MessageActor(null, name, email, phone);
	}
	
	public static MessageActor full(Entity entity, String name, String email, String phone) {
		return new MessageActor(entity, name, email, phone);
	}

	public static MessageActor make(Receiver receiver) {
		return new MessageActor(receiver.receiver != null ? receiver.receiver.getEntity() : null, receiver.name, receiver.email, receiver.phone);
	}
	
	/**
	 * Fixed office identity with no entity; as with cups, the phone slot holds a sender label.
	 */
	public static MessageActor cupManager() {
		return full("Event Office", "support@service-one.example", "EventOffice");
	}
	
	public static MessageActor incomingMessageNotification() {
		return full("Event Office", "incoming-message-notification@service-two.example", "EventOffice");
	}
	
	private MessageActor(Entity entity, String  name, String email, String phone) {
		this.entity = entity;
		this.name = name;
		this.email = email;
		this.phone = phone;
	}
	
	public String getNameEmail() {
		return name + " <" + email + ">";
	}
	
	/**
	 * With an entity the name comes from it alone; otherwise the keys name, email, phone,
	 * firstName and lastName are filled from the fields.
	 */
	public Name getName() {
		CompositeName n = new CompositeName();
		if (entity != null) {
			n = new CompositeName(new Nameable(entity).getName());
		}
		else {
			n.add("name", name);
			n.add("email", email);
			n.add("phone", phone);
			
			// Splits on single whitespace characters, so name must be non-null here: "Event
			// Office" gives firstName "Event" and lastName "Office", and a one-word name fills
			// both keys with that word.
			String[] names = name.split("\\s");
			n.add("firstName", names[0]);
			n.add("lastName", names[names.length-1]);
		}
		return n;
	}
}
