/*
 * Abstract base for the channel deliverers. Its one method sends a PushPayload to one address,
 * given cup, edition, sub-cup, subscription and mail-path context, and declares DeliveryException.
 */
package modules.notify.impl.deliver;

import common.mail.TextMailManager;

import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.notify.iface.Subscription;

public abstract class Deliverer {

	public abstract void deliver(String address, PushPayload pushPayload, Cup cup, Edition edition, SubCup subCup,
			Subscription subscription, TextMailManager.TextMailPath mailPath) throws DeliveryException;
}
