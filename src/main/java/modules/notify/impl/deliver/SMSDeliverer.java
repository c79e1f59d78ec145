/*
 * Sends a notification as SMS. The message is built by SMSBuilder from the cup, edition, sub-cup,
 * subscription and mail path. It uses an actor made from the cup and a phone actor for the address
 * labelled "Unknown subscriber". Only the payload body is sent, and the finished SMS goes to
 * SMSSender.
 */
package modules.notify.impl.deliver;

import common.mail.TextMailManager;
import common.sms.SMSBuilder;
import common.sms.SMSSender;

import modules.common.iface.messages.SMS;
import modules.common.impl.messages.util.MessageActor;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.notify.iface.Subscription;

public class SMSDeliverer extends Deliverer {

	@Override
	public void deliver(String address, PushPayload pushPayload, Cup cup, Edition edition, SubCup subCup, Subscription subscription,
			TextMailManager.TextMailPath mailPath) throws DeliveryException {
		SMS sms = new SMSBuilder(cup, edition, subCup).subscription(subscription).systemMail(mailPath)
				.buildSMS(MessageActor.make(cup, false), MessageActor.fromPhone("Unknown subscriber", address), pushPayload.getBody());
		SMSSender.me().send(sms);
	}

}
