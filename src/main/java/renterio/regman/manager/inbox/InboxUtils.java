/*
 * Static helpers that turn a Message into display strings for sender, recipient, subject and send
 * time. Mail instances use their email fields, while other messages fall back to names or the
 * body. Every helper except shortTime returns an empty string for a null message.
 */
package renterio.regman.manager.inbox;

import common.Util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import modules.common.iface.messages.Mail;
import modules.common.iface.messages.Message;

import org.apache.commons.lang.StringUtils;

public class InboxUtils {
	/**
	 * Produces text such as 3 March kl. 14:05, with the month name taken from the default locale.
	 */
	private static final DateFormat dateFormat = new SimpleDateFormat ( "d MMMM 'kl.' HH:mm" );

	public static String from( Message m ) {
		if (m == null) return "";

		String from = m.getSenderName();

		if ( m instanceof Mail ) {
			String email = ((Mail)m).getSenderEmail();
			// A blank sender name shows only the email address; otherwise the result reads Name
			// <address>.
			if ( StringUtils.isBlank(from) ) from = email;
			else from += " <"+email+">";
		}
		return from;
	}

	public static String toEmail( Message m ){
		if (m==null) return "";
		if (m instanceof Mail){
			String email = ((Mail)m).getReceiverEmail();
			return email;
		}
		else{
			String to = m.getReceiverName();
			return to;
		}
	}

	public static String subject ( Message m ) {
		if ( m == null ) return "";
		if ( m instanceof Mail ) {
			Mail mail = (Mail) m;
			return mail.getSubject();
		} else {
			// Non-mail messages use the first body line, passed to Util.cutString with a limit of
			// 50.
			return Util.cutString ( m.getBody().split("[\r\n]")[0], 50 );
		}
	}

	public static String shortTime(Message message) {
		return dateFormat.format( message.getSentDate () );
	}
}
