/*
 * Implements a timer-style subscription. init stores zeroed counters and returns a fixed
 * confirmation text. Each run marks the subscription expired, sends at most one push carrying the
 * call number, updates the counters and saves them. The subscription is expired again after one
 * successful delivery or more than two consecutive failures.
 */
package modules.notify.impl;

import common.name.composite.CompositeName;

import db.DataSet;

import modules.common.EntityTable;
import modules.common.iface.Text;
import modules.common.impl.TextImpl;
import modules.notify.impl.deliver.DeliveryException;
import modules.notify.impl.deliver.PushPayload;

@EntityTable("public.subscriptions")
public class TimeSubscriptionImpl extends SubscriptionImpl<TimeSubscriptionData> {

	public TimeSubscriptionImpl(DataSet rs) {
		super(rs);
	}

	@Override
	public Text init() {
		setData(new TimeSubscriptionData());
		return TextImpl.getStatic(common.T.T("Du kommer nu att få reda på när klockan gått 10 sekunder"));
	}

	@Override
	public void run() {
		// Remove from queue at end
		setExpired();

		TimeSubscriptionData data = getDataObject();

		// Delivery is attempted only while no call has succeeded yet.
		if (data.calledCount < 1) {
			System.out.println("SENDING NOTIFICATION TO " + getAddress());
			try {
				CompositeName n = new CompositeName();
				// The first delivery carries callNumber 1.
				n.add("callNumber", data.calledCount + 1);
				getMethod().deliver(getAddress(),
						new PushPayload(n.formatText("TimeNotification").get(), n.formatText("TimeNotification").get()),
						null, null, null, this, null);

				data.calledCount++;
				data.failedConsecutiveCount = 0;
				setData(data);
			} catch (DeliveryException e) {
				e.printStackTrace();
				data.failedConsecutiveCount++;
				setData(data);
			}
		}

		if (data.calledCount >= 1 ||
				data.failedConsecutiveCount > 2) {
			setExpired();
		}
	}
}
