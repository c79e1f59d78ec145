/*
 * Sends a notification as email through the shared Mailer. It passes the payload's subject and
 * body and the address, with the last three arguments as empty strings, and ignores the cup
 * context.
 */
package modules.notify.impl.deliver;

import common.mail.Mailer;
import common.mail.TextMailManager;

import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.notify.iface.Subscription;

public class EmailDeliverer extends Deliverer {

	@Override
	public void deliver(String address, PushPayload pushPayload, Cup cup, Edition edition, SubCup subCup, Subscription subscription,
			TextMailManager.TextMailPath mailPath) throws DeliveryException {
		Mailer.me().sendMail(pushPayload.getSubject(), pushPayload.getBody(), address, "", "", "");		
	}

}
