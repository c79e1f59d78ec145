/*
 * Base for publishing happenings. me() resolves the current context's manager on each call, and
 * publishSafe logs any exception from publish and returns null instead.
 */
package common.events;

import common.context.Context;
import common.log.Logga;

import modules.common.iface.Happening;

public abstract class HappeningManager {
	
	public synchronized static HappeningManager me() {
		return Context.getContext().getHappeningManager();
	}

	public abstract Happening publish(HappeningPayload payload);
	
	public Happening publishSafe(HappeningPayload payload) {
		try {
			return publish(payload);
		} catch (Exception e) {
			Logga.Crash(e);
			return null;
		}
	}
}
