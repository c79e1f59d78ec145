/*
 * Base for the SMS delivery implementations, each of which supplies both send variants. me()
 * returns one shared instance that the Context chooses on first use. Static helpers normalize
 * phone numbers for the BeepSend gateway and send every message of a campaign through the shared
 * instance.
 */
package common.sms;

import common.context.Context;
import common.log.Logga;

import java.util.ListIterator;

import modules.common.iface.Nation;
import modules.common.iface.messages.Campaign;
import modules.common.iface.messages.Message;
import modules.common.iface.messages.SMS;
import modules.cup.iface.Cup;
import modules.notify.impl.deliver.DeliveryException;

/**
 * Singleton för att skicka SMS; implementationen hämtas från Context.
 */
public abstract class SMSSender {
	
	private static SMSSender instance;
	
	public static synchronized SMSSender me() {
		// The instance is created lazily under the class lock; once it is set, the Context is not
		// asked again, so the implementation stays fixed.
		if(instance == null) {
			instance = Context.getContext().getSMSSender();
			Logga.Debug("SMSSender", "Opened SMSSender: " + instance.getClass().getName());
		}
		return instance;
	}

	/**
	 * Normaliserar ett telefonnummer till det format BeepSend förväntar sig.
	 */
	public static String fixPhoneNumberBeepSend(String nbr, Nation nation) {
		String code = nation.getCode();
		return fixPhoneNumberBeepSendNation(nbr, code);
	}
	
	public static String fixPhoneNumberBeepSendNation(String nbr, String code) {
		
		// Removing " 0" first drops a trunk zero after a country code: "+46 0701234567" becomes
		// "+46701234567" and finally "46701234567".
		nbr = nbr.trim();
		nbr = nbr.replaceAll(" 0", "");
		nbr = nbr.replaceAll(" ", "");
		nbr = nbr.replaceAll("-", "");
		// intl records whether the input had a 00 or + prefix before both are stripped; only the
		// Australian branch reads it.
		boolean intl = nbr.startsWith("00") || nbr.startsWith("+");
		nbr = nbr.replaceAll("^00", "+");
		nbr = nbr.replaceAll("^\\+", "");

		// Sweden replaces a leading 07 with 467, and Norway prefixes 47 to 8-digit numbers. A
		// local Australian number loses one leading 0 and gains 61, so "0400 123 456" gives
		// "61400123456". Other codes return the stripped number.
		if (code.equalsIgnoreCase("se")) {		
			nbr = nbr.replaceAll("^07", "467");
		} else if (code.equalsIgnoreCase("no")) {
			if (nbr.length() == 8)
				nbr = "47" + nbr;
		} else if (code.equalsIgnoreCase("au")) {
			if (!intl) {
				if (nbr.startsWith("0"))
					nbr = nbr.substring(1);
				nbr = "61" + nbr;
			}
		}

		return nbr;
	}
	
	public static void main(String[] args) {
		System.out.println(fixPhoneNumberBeepSendNation("+46701234567", "se"));
		System.out.println(fixPhoneNumberBeepSendNation("0046701234567", "se"));
		System.out.println(fixPhoneNumberBeepSendNation("0701234567", "se"));
		System.out.println(fixPhoneNumberBeepSendNation("701234567", "se"));
		System.out.println(fixPhoneNumberBeepSendNation("+46 0701234567", "se"));
		System.out.println(fixPhoneNumberBeepSendNation("0400 123 456", "au"));
	}

	public abstract void send(String phone, String message, Cup cup) throws DeliveryException;
	public abstract void send(SMS sms);

	public static void mailCampaign(Campaign campaign) {
		// Every message is cast to SMS and sent in list order, so a campaign holding any other
		// message type fails at the cast.
		ListIterator<Message> it = campaign.getMessages().listIterator();
		while (it.hasNext())
			me().send((SMS)it.next());
	}
}
