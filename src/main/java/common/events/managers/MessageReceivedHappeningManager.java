/*
 * Mails a notice to the addresses in a cup's inbox notice setting whenever a message is received.
 * notify casts the happening's payload, runs accept (message still exists, is not spam mail, has a
 * sender cup, and that cup has inbox notices switched on), loads the message and passes it to
 * mailNotice. It then fires two Intercom events and removes this listener from the happening by
 * name. mailNotice fills the shared Context with the cup, no user and the admin language before it
 * builds any mail, and resets it in its finally block. SimpleMessage flattens the message into
 * sender, subject and body strings that the mail template reads.
 */
package common.events.managers;

import common.context.Context;
import common.events.HappeningListener;
import common.events.HappeningPayload;
import common.events.payloads.MessageReceivedPayload;
import common.intercom.IntercomManager;
import common.log.Logga;
import common.mail.Mailer;
import common.mail.SystemMailManager;
import common.mail.util.Receiver;
import common.name.composite.CompositeName;

import java.util.HashMap;
import java.util.Map;

import modules.EntityFactory;
import modules.common.iface.Happening;
import modules.common.iface.Language;
import modules.common.iface.messages.Mail;
import modules.common.iface.messages.Message;
import modules.common.impl.messages.util.MessageActor;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;

import org.apache.commons.lang.StringUtils;

public class MessageReceivedHappeningManager implements HappeningListener
{

	/**
	 * Holds the plain values the notice template reads under the key "message"; every field is set
	 * once in the constructor.
	 */
	public static class SimpleMessage
	{
		private String sender;
		private String subject;
		private String body;

		public SimpleMessage(Message msg, Cup cup)
		{
			if (msg instanceof Mail)
			{
				Mail mail = (Mail) msg;
				// A mail with sender name "Ann" and email "a@x" gives "Ann <a@x>"; a blank name
				// leaves only "a@x".
				if (StringUtils.isBlank(msg.getSenderName()))
				{
					this.sender = mail.getSenderEmail();
				}
				else
				{
					this.sender = mail.getSenderName() + " <" + mail.getSenderEmail() + ">";
				}
				this.subject = mail.getSubject();
			}
			else
			{
				// Non-mail messages have no subject here, so the blank-subject fallback below
				// always fills it for them.
				this.sender = msg.getSenderName();

			}

			this.body = msg.getMessageBody().getFullPlain();
			// The subject falls back to the first line of getBody, splitting on either CR or LF,
			// so a body of "Hi\r\nThere" gives "Hi".
			if (StringUtils.isBlank(this.subject))
			{
				this.subject = msg.getBody().split("[\r\n]")[0];
			}
		}

		public String getSubject()
		{
			return subject;
		}

		public String getBody()
		{
			return body;
		}

		public String getSender()
		{
			return sender;
		}
	}

	public void mailNotice(Cup cup, String email, Message message)
	{
		Language lang = cup.getAdminLanguage();
		// The mail manager and builders below read the cup and language from this shared Context,
		// so it must be set before they are created.
		Context.getContext().setCupId(cup.getId());
		Context.getContext().setUser(null);
		Context.getContext().setLanguageId(lang.getId());

		Edition edition = cup.getLatestEdition();
		// Uses the first sub-cup of the latest edition, so an edition with no sub-cups throws
		// here, before the try block.
		SubCup subCup = edition.getSubCups().get(0);

		try
		{
			CompositeName name = new CompositeName();
			name.add("cup", cup.getName());

			Map<String, Object> data = new HashMap<String, Object>();
			SimpleMessage simpleMessage = new SimpleMessage(message, cup);
			data.put("message", simpleMessage);

			MessageActor sender = MessageActor.incomingMessageNotification();

			SystemMailManager manager = new SystemMailManager(cup, edition, subCup, lang);

			// Each comma-separated entry is sent as is; one failing address is logged and the loop
			// goes on to the next.
			String[] emails = email.split(",");
			for (String _email : emails)
			{
				try
				{
					Receiver receiver = Receiver.fromEmail(new Message.PostOrCup(cup), cup.getNameString(), _email, cup.getDefaultLanguage());

					Mail mail = manager.getMailBuilder(SystemMailManager.SystemMailPath.ReceivedMessage)
							.name(name)
							.data(data)
							.tag(cup)
							.dontOverrideSender()
							.buildMail(sender, receiver);

					Mailer.mail(mail);
				}
				catch (Exception e)
				{

					Logga.Crash(e);
				}
			}
		}
		catch (Exception e)
		{
			// Failures outside the per-address loop, for example in building SimpleMessage, are
			// wrapped and rethrown; the finally block still resets the Context.
			throw new RuntimeException(e);
		}
		finally
		{
			Context.getContext().setCupId(0);
			Context.getContext().setUserId(0);
			Context.getContext().setLanguageId(0);
		}
	}

	/**
	 * Mails a notice to the cup's inbox notice addresses when a message is received.
	 */
	@Override
	public void notify(Happening h)
	{
		// The cast assumes isInterested only let MessageReceivedPayload through.
		MessageReceivedPayload p = (MessageReceivedPayload) h.getPayload();
		if (accept(p))
		{
			// The address list comes from the happening's cup, while accept checked the setting on
			// the message's sender cup.
			String email = h.getCup().getSetting(Cup.CupSettings.inboxNoticeEmail).get();
			Message m = (Message) EntityFactory.get(p.messageId);
			if (m != null)
			{
				mailNotice(h.getCup(), email, m);
			}
			IntercomManager.me().event("Message", "Received");
			IntercomManager.me().onCupChanged(h.getCup());
			// Removes this listener from the happening by the same name that name() returns.
			h.removeInterestedManager(name());
		}

	}

	/**
	 * Loads the message again on every call, so a message deleted between isInterested and notify
	 * is rejected the second time.
	 */
	private boolean accept(MessageReceivedPayload p)
	{
		Message m = (Message) EntityFactory.get(p.messageId);

		// The Message may have been removed.
		if (m == null) return false;

		// No notice of spam messages
		if (m instanceof Mail)
		{
			if (((Mail) m).isSpam())
			{
				return false;
			}
		}

		// No notice without a cup
		Cup cup = m.getSenderCup();
		if (cup == null) return false;

		// Only a true inbox notice setting lets the notice through; any other value rejects it.
		return cup.getSetting(Cup.CupSettings.inboxNoticeActivated).isTrue();
	}

	@Override
	public boolean isInterested(HappeningPayload payload)
	{
		if (payload instanceof MessageReceivedPayload)
		{
			return accept((MessageReceivedPayload) payload);
		}
		else
		{
			return false;
		}
	}

	@Override
	public String name()
	{
		// The simple class name is the key passed to removeInterestedManager in notify.
		return getClass().getSimpleName();
	}

}
