/*
 * Delivers a notification over GCM by handing the address, payload and cup to the shared
 * PushManager. The edition, sub-cup, subscription and mail-path arguments are not used.
 */
package modules.notify.impl.deliver;

import common.mail.TextMailManager;
import common.push.PushManager;

import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.notify.iface.Subscription;

public class GCMDeliverer extends Deliverer {

	@Override
	public void deliver(String address, PushPayload pushPayload, Cup cup, Edition edition, SubCup subCup, Subscription subscription,
			TextMailManager.TextMailPath mailPath) throws DeliveryException
	{
		PushManager.me().push(PushManager.Methods.GCM, address, pushPayload, cup);
	}
}
