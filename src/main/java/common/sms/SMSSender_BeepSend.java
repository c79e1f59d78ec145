/*
 * Delivers SMS through the BeepSend HTTP gateway. Both send variants skip demo cups and funnel
 * into doSend, which builds a query string, fetches the URL and treats a reply beginning with "E"
 * as an error. The SMS variant records the outcome on the entity, while the phone variant rethrows
 * failures as DeliveryException.
 */
package common.sms;

import common.Password;
import common.PasswordManager;
import common.Util;
import common.log.Logga;
import common.mail.ServerMailer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

import modules.common.iface.Entity;
import modules.common.iface.Nation;
import modules.common.iface.messages.Message;
import modules.common.iface.messages.SMS;
import modules.cup.iface.Cup;
import modules.notify.impl.deliver.DeliveryException;
import modules.regman.iface.Post;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;

public class SMSSender_BeepSend extends SMSSender {

	/**
	 * SMSBuilder uses this limit when it cleans cup names into sender names.
	 */
	public final static int MAX_SENDER_LENGTH = 11;
	private static final String alphabet =
		"@£$¥èéùìòÇØøÅå_ÆæßÉ!\"#%&'()*+,-./0123456789:;<=>? ¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà^{}[~]|€";
	private static final int MAX_LENGTH = 459;
		
	private String url = "https://connect.beepsend.com/gateway.php";
		
	@Override
	public void send(String phone, String message, Cup cup) throws DeliveryException {
		try {
			if (!cup.isDemo()) {
				doSend(phone, message, cup, cup.getNation());
			}
		} catch (SendSMSException e) {
			throw new DeliveryException(e);
		}
	}

	@Override
	public void send(SMS sms) {
		try {
			// For demo cups nothing is sent and the SMS state is left unchanged.
			if (!sms.getSenderCup().isDemo()) {
				Nation nation = sms.getSenderCup().getNation();
				// The nation starts as the sender cup's and is replaced by the nation of any tag
				// whose Post wraps to a RegClubPostWrapper; with several such tags, the last one
				// wins.
				for (Message.MessageTag<Entity> tag : sms.getTags()) {
					if (tag.entity instanceof Post) {
						PostWrapper pw = ((Post)tag.entity).wrap();
						if (pw instanceof RegClubPostWrapper) {
							RegClubPostWrapper rcpw = (RegClubPostWrapper)pw;
							nation = rcpw.getNation();
						}
					}
				}
				String result = doSend(sms.getReceiverPhone(), sms.getBody(), sms.getSenderCup(), nation);
				sms.markAsSent();
				// The gateway's reply text becomes the external reference.
				sms.setExternalReference(result);
			}
		} catch (SendSMSException e) {
			// The status receives the gateway reply starting with "E", or an "Internt fel" text
			// for any other failure.
			sms.setMessageState(Message.MessageState.FAILED);
			sms.setStatus(e.code);
		}
	}
	
	private String doSend(String phone, String message, Cup cup, Nation nation) throws SendSMSException {
		try {
			Password password = PasswordManager.get(PasswordManager.PasswordDomain.sms);
			String addr = "?user=%s&pass=%s&from=%s&to=%s&message=%s";
			String sender = SMSBuilder.getSenderName(cup);
			message = ServerMailer.shortenUrls(message);
			// Sender, normalized phone and shortened message are URL-encoded as ISO-8859-1 before
			// being placed in the query.
			addr = String.format(addr, password.getUsername(), password.getPassword(), URLEncoder.encode(sender, "ISO-8859-1"), URLEncoder.encode(fixPhoneNumberBeepSend(phone, nation), "ISO-8859-1"), URLEncoder.encode(message, "ISO-8859-1"));
			// A baseUrl in the sms entry takes the place of BeepSend's address (a stand-in).
			String baseUrl = password.getData("baseUrl");
			// The override replaces only the scheme-and-host prefix, keeping the gateway.php path
			// and the query.
			addr = (baseUrl == null ? url : url.replace("https://connect.beepsend.com", baseUrl)) + addr;
			Logga.Debug("SMS", "Sending sms to " + phone + " via BeepSend");

			URL url = new URL(addr);
			InputStream stream = url.openStream();
			ByteArrayOutputStream wrapper = new ByteArrayOutputStream();
			Util.copyStream(stream, wrapper);
			stream.close();
			// The whole response is read before the check, and wrapper.toString() decodes it with
			// the platform default charset.
			String html = wrapper.toString();
			if (html.startsWith("E"))
				throw new SendSMSException(html);
			Logga.Debug("SMS", "Success " + html + " via BeepSend");
			return html;
		} catch (SendSMSException e) {
			// The exception is rethrown unchanged so the generic handler below does not rewrap it
			// as an "Internt fel" failure.
			throw e;
		} catch (Exception e) {
			throw new SendSMSException("Internt fel: " + e.getMessage());
		}
	}
	
	public static class SendSMSException extends Exception {
		/**
		 * Holds the raw gateway reply or error text; send(SMS) copies it into the SMS status.
		 */
		private String code;

        public SendSMSException(String code) {
        	super("Failed sending sms: \n" + code);
        	this.code = code;
        }
	}	
}
