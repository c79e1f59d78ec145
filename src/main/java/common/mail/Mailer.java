/*
 * Abstract mail sender with static helpers that work out a cup's sender address and display name,
 * and cut a subject down to one line. The static mail and mailCampaign methods hand work to a
 * single concrete Mailer. That Mailer is fetched from the Context on first use and kept in a
 * static field. Subclasses supply the three abstract send methods.
 */
package common.mail;

import common.Util;
import common.context.Context;
import common.log.Logga;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.InternetAddress;

import modules.common.iface.messages.Campaign;
import modules.common.iface.messages.Mail;
import modules.cup.iface.Cup;

import org.apache.commons.lang.StringUtils;

public abstract class Mailer {
	private static Mailer instance;

	public static String getLocalPart(Cup cup) {
		if (cup == null) {
			return "cupmanager";
		}

		String localpart = cup.getMailSenderAlphaName();
		// A blank alpha name is logged as a crash but does not fail. The local part is then
		// derived from the sender name instead.
		if (StringUtils.isBlank(localpart)) {
			Logga.Crash(new NullPointerException(
					"mailSenderAlphaName is empty for cup " + cup.getNameString()));
			localpart = Util.toEmailName(getSenderName(cup));
		}
		return localpart;
	}

	private static String getSenderName(Cup cup) {
		if (cup == null) {
			return "CupManager";
		}

		// The cup's configured sender name is preferred, with the cup's own name as the fallback.
		return Util.coalesceString(cup.getMailSenderName(), cup.getNameString());
	}

	public static InternetAddress getSender(Cup cup, boolean bulk) {
		try {
			// The domain comes from the cup's environment, and the bulk flag picks which of its
			// mail domains is used.
			return new InternetAddress(
					getLocalPart(cup) + "@" + cup.getEnvironment().mailDomain(bulk),
					getSenderName(cup));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the first line that has non-whitespace text, without trimming it. For example, "\r\n
	 * Hi\nthere" gives "  Hi". The empty piece between \r and \n is skipped. The method returns ""
	 * if every line is blank.
	 */
	public static String fixSubject(String subject) {
		for (String line : subject.split("(\n|\r)")) {
			if (Util.isNullOrEmpty(line.trim())) {
				continue;
			}

			return line;
		}

		return "";
	}

	public static synchronized void mail(Mail mail) {
		me().sendMail(mail);
	}

	public static void mailCampaign(Campaign c) {
		me().sendCampaign(c);
	}

	public abstract void sendCampaign(final Campaign c);

	public abstract void sendMail(String subject, Object body, String to, String name,
	                              String fromEmail, String fromName);

	/**
	 * This fetches a {@link Mailer} instance the first time it is called, and
	 * then always returns the same instance.
	 */
	public static Mailer me() {
		// The first call stores the Context's mailer, and later calls reuse it.
		if (instance == null) {
			instance = Context.getContext().getMailer();
			Logga.Debug("Mailer", "Opened Mailer: " + instance.getClass().getName());
		}
		return instance;
	}

	public abstract void sendMail(Mail mail);
}
