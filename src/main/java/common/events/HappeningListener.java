/*
 * Receiver of happenings, chosen by payload and identified by name.
 */
package common.events;

import modules.common.iface.Happening;

public interface HappeningListener {
	void notify(Happening happening);
	boolean isInterested(HappeningPayload payload);
	String name();
}
