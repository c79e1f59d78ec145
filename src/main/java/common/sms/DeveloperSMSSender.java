/*
 * Turns SMS content into mail through Mailer.me() instead of sending it to a phone.
 */
package common.sms;

import common.mail.Mailer;

import modules.common.iface.messages.SMS;
import modules.cup.iface.Cup;
import modules.notify.impl.deliver.DeliveryException;

/**
 * Used in development mode instead of actually sending SMS:es
 */
public class DeveloperSMSSender extends SMSSender {

	@Override
	public void send(String phone, String message, Cup cup)
			throws DeliveryException {
		Mailer.me().sendMail(phone, message, null, null, null, null);
	}

	@Override
	public void send(SMS sms) {
		// The mail's first argument names the receiver's number, and the SMS body is the second.
		Mailer.me().sendMail("SMS to: " + sms.getReceiverPhone(), sms.getBody(), "dev@mail.example", "dev", "sms@mail.example", "DeveloperSMSSender");
	}

}
