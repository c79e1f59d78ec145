/*
 * Serializable counters for successful deliveries and consecutive delivery failures.
 */
package modules.notify.impl;

import java.io.Serializable;

class TimeSubscriptionData implements Serializable {
	public int calledCount;
	public int failedConsecutiveCount;
}
