/*
 * Abstract push sender with one process-wide instance: the first me() call asks the Context for
 * its push sender, logs its class name and caches it; later calls return that cached instance.
 */
package common.push;

import common.context.Context;
import common.log.Logga;

import modules.cup.iface.Cup;
import modules.notify.impl.deliver.PushPayload;

public abstract class PushManager {

	public enum Methods {
		APNS, GCM
	}

	private static PushManager instance;

	public static synchronized PushManager me() {
		if (instance == null) {
			instance = Context.getContext().getPushSender();
			Logga.Debug("PushSender", "Opened PushSender: " + instance.getClass().getName());
		}
		return instance;
	}

	public abstract void push(Methods method, String address, PushPayload payload, Cup cup);

}
