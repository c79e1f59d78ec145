/*
 * Shows SMS statistics for the selected edition under a header with a phone icon.
 * setSelectionHandler stores the handler and starts an AsyncTask: refresh fetches the subscription
 * and SMS counts into fields, and refreshGUI rebuilds the label grid from those fields. Each label
 * appears only when the cup uses the matching SMS module.
 */
package renterio.main.overview;

import modules.common.impl.messages.SMSImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.notify.impl.TeamSubscriptionImpl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.SelectionHandler;
import renterio.async.AsyncTask;
import renterio.main.HeaderComposite;

public class SMSOverviewControl extends HeaderComposite {

	private SelectionHandler sh;
	private ColumnGrid body;
	private Edition edition;
	private Label subscriptionsLabel;
	private Label manualSMSSentLabel;
	/**
	 * The count fields are filled by refresh inside the task's runTask and read by refreshGUI, so
	 * the labels show whatever refresh last stored.
	 */
	private int subscriptionCount;
	private int manualSMSCount;
	private int subscriptionSentCount;
	private int totalSent;
	private Label subcriptionSMSSentLabel;

	public SMSOverviewControl(Composite parent, int style) {
		super(parent, style);
		setHeaderText("SMS");
		setHeaderImage("images/silk/phone.png");

		body = createBody(ColumnGrid.class, SWT.NONE);
	}

	public void setSelectionHandler(final SelectionHandler sh) {
		this.sh = sh;
		new AsyncTask() {
			@Override
			protected void updateGUI() {
				refreshGUI();
			}

			@Override
			protected void runTask() {
				refresh();
			}
		}.start();
	}

	private void refresh() {
		edition = sh.getEdition();
		subscriptionCount = TeamSubscriptionImpl.countSubscriptions(edition);
		SMSImpl.SMSCount smsCount = SMSImpl.countSMS(edition);
		totalSent = smsCount.total;
		subscriptionSentCount = smsCount.subscription_sent;
		// Messages not sent through subscriptions count as manual; for example, 10 sent in total
		// with 4 through subscriptions gives 6 manual.
		manualSMSCount = totalSent - subscriptionSentCount;
	}

	private void refreshGUI() {
		// Clearing first lets the grid be rebuilt without duplicating rows when the handler is set
		// again.
		body.clear();
		InputGrid ig = body.createControl(InputGrid.class, SWT.NONE, false);

		if (sh.getCup().uses(Cup.Modules.sms)) {
			subscriptionsLabel = ig.createInputControl(common.T.T("Antal prenumerationer:"), Label.class, SWT.NONE);
			subscriptionsLabel.setText(subscriptionCount +" st");

			subcriptionSMSSentLabel = ig.createInputControl(common.T.T("SMS skickade via prenumerationer:"), Label.class, SWT.NONE);
			subcriptionSMSSentLabel.setText(subscriptionSentCount + " st");
		}

		if (sh.getCup().uses(Cup.Modules.manualSMS)) {
			manualSMSSentLabel = ig.createInputControl(common.T.T("SMS skickade via utskick:"), Label.class, SWT.NONE);
			// This count goes through the translated pattern with an argument, unlike the other
			// two labels, which append " st" directly.
			manualSMSSentLabel.setText(common.T.T("X st", manualSMSCount));
		}
		// The grid's row count can change, so layout is redone on the body, its parent and its
		// grandparent so that the new size reaches the surrounding panes.
		body.pack();
		body.layout();
		body.getParent().layout();
		body.getParent().getParent().layout();
	}

}
