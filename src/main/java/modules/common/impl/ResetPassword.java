/*
 * Sends a password recovery mail. It builds a registration-site link carrying the user's email and
 * a freshly generated temporary code, and places it in the standard system mail name as
 * recoveryUrl. It then sends the PasswordRecoveryMail template and records that the user has
 * received a password.
 */
package modules.common.impl;

import common.TemporaryCodes;
import common.mail.Mailer;
import common.mail.SystemMailManager;
import common.mail.util.Receiver;
import common.name.Format;
import common.name.composite.CompositeName;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import modules.common.iface.Language;
import modules.common.iface.User;
import modules.common.iface.messages.Mail;
import modules.common.impl.messages.util.MessageActor;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.cup.usercup.UserCupManager;
import modules.web.core.WebRequest;
import modules.web.core.util.generator.UrlGenerator;

public class ResetPassword {
	
	/**
	 * Takes the cup, edition, subcup, language and admin flag from the request.
	 */
	public static void sendResetPasswordMail(User user, WebRequest wr) throws UnsupportedEncodingException { 
		sendResetPasswordMail(user, wr.getCup(), wr.getEdition(), wr.getSubCup(), wr.getLanguage(), wr.isAdmin());
	}
	
	public static String resetPasswordUrl(User user, Cup cup, Language language) throws UnsupportedEncodingException {
		UrlGenerator urlGenerator = new UrlGenerator();
		urlGenerator.getIdsGenerator().lang(language);
		urlGenerator.getIdsGenerator().cup(cup.getId());
		urlGenerator.setHostType(UrlGenerator.HostType.Registration);
		urlGenerator.setPath("reg/changepassword"); 

		String _email = URLEncoder.encode(user.getEmail(), "UTF-8");
		// Each call generates a new temporary code for the user.
		TemporaryCodes.TemporaryCode code = TemporaryCodes.generateTemporaryCode(user);
		return urlGenerator.getUrl() + String.format("?email=%s&code=%s", _email, code.getCode());
	}

	public static Mail sendResetPasswordMail(User user, Cup cup, Edition edition, SubCup subcup, Language language, boolean isAdmin) throws UnsupportedEncodingException {
		Format format = cup.getFormats();
		format.setLang(language);
		Receiver recv = Receiver.fromEmail(null, "", user.getEmail(),  language);
		MessageActor ma = MessageActor.make(cup, false);
		
		CompositeName name = SystemMailManager.buildStandardName(cup, edition, subcup, recv, user, language);
		
		String recoveryUrl = resetPasswordUrl(user, cup, language);
		name.add("recoveryUrl", recoveryUrl);

		SystemMailManager mailMan = new SystemMailManager(cup, edition, subcup, language);

		Mail mail = mailMan.getMailBuilder(SystemMailManager.SystemMailPath.PasswordRecoveryMail)
				.name(name)
				.buildMail(ma, recv);

		Mailer.mail(mail);
		
		// Runs only after Mailer.mail returns, so a send that throws leaves the flag unset.
		UserCupManager.me().setUserHasReceivedPassword(user);
		
		return mail;
	}
}
