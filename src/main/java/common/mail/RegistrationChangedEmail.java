/*
 * Sends the contact of a registration post a mail asking them to verify a changed email address,
 * unless the cup uses the superinvite module. It reads cup, edition and subcup from the post's
 * form. It then fills a CompositeName with the standard variables plus an optional password, the
 * registrant name, the old email and a verification URL. The translated subject and body are
 * rendered through the wiki renderer and handed to Mailer, and only then is the user marked as
 * having received a password.
 */
package common.mail;

import common.TemporaryCodes;
import common.Util;
import common.mail.util.Receiver;
import common.name.composite.CompositeName;

import java.util.concurrent.TimeUnit;

import modules.common.iface.Language;
import modules.common.iface.User;
import modules.common.iface.messages.Mail;
import modules.common.impl.messages.util.MessageActor;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.cup.usercup.UserCupManager;
import modules.regman.iface.CupForm;
import modules.regman.wrap.RootPostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.referee.LocalRefereePostWrapper;
import modules.web.core.util.generator.UrlGenerator;
import modules.web.tools.WebTool;

/**
 * Mails the registration contact a link to verify a changed email address
 *
 */
public class RegistrationChangedEmail {
	
	public static void mail(RootPostWrapper pw) {

		// The cast throws ClassCastException if the post's form is not a CupForm; edition, subcup
		// and cup are all derived from it.
		CupForm form = (CupForm) pw.getForm();
		Edition edition = form.getEdition();
		SubCup subcup = form.getSubCup();
		Cup cup = edition.getCup();
		
		if(cup.uses(Cup.Modules.superinvite)){
			// no mails
			return; 
		}

		Receiver receiver = pw.getContactReceiver();
		Language lang = pw.getLanguage();
		// The user is keyed by the contact's email, so the password and received flag below belong
		// to that address.
		User user = UserCupManager.me().createUser(receiver.email);
		// get the base variable set
		CompositeName name = TextMailManager.buildStandardName(cup, edition, subcup, receiver, user, lang);
		// Mail text is chosen in the cup's default language, while the verification URL below is
		// built with the post's language.
		TextMailManager mailMan = new TextMailManager(cup, edition, subcup, cup.getDefaultLanguage());
		
		// get a translated text mail
		TextMailManager.TextMail textMail = mailMan.getTextMail(TextMailManager.TextMailPath.RegistrationEmailChanged);
				
		// generate new password
		if (!UserCupManager.me().getUserHasReceivedPassword(user)) {
			// A fresh password is stored and exposed to the template only for users who have never
			// received one; otherwise the template gets no password variable.
			String password = Util.generatePassword();
			UserCupManager.me().setUserPassword(user, password);
			name.add("password", password);
		}

		String regname="";
		String oldEmail="";

		// Only referee and club posts supply a name and old email; any other post type leaves both
		// variables as empty strings.
		if (pw instanceof LocalRefereePostWrapper) {
			LocalRefereePostWrapper p = (LocalRefereePostWrapper) pw;
			regname = p.getNameString();
			oldEmail = p.getOldEmail();
		}
		if (pw instanceof RegClubPostWrapper) {
			RegClubPostWrapper p = (RegClubPostWrapper) pw;
			regname = p.getNameString();
			oldEmail = p.getOldContactEmail();
		}
		name.add("regname", regname);
		name.add("oldEmail", oldEmail);
		
		// build urls from templates using the language of the moment
		UrlGenerator urlGenerator = new UrlGenerator();
		urlGenerator.getIdsGenerator()
			.cup(edition.getCup().getId())
			.editionName(edition.getId())
			.subCup(subcup.getId())
			.lang(lang);
		urlGenerator.setHostType(UrlGenerator.HostType.Registration);
		urlGenerator.setPath("reg/verifyRegistrationEmailChange");
		// The code is tied to the user and expires after seven days; with the post id it forms the
		// query string, e.g. ?registrationId=42&code= followed by the code.
		TemporaryCodes.TemporaryCode code = TemporaryCodes.generateTemporaryCode(user, 7L, TimeUnit.DAYS);
		
		name.add("verifyUrl", urlGenerator.getUrl() + String.format("?registrationId=%d&code=%s", pw.getPost().getId(), code.getCode()));
		
		// put the info about reguser into the variable set
		textMail.setName(name);

		// Get the mail
		String subject = textMail.getSubject();
		String body = textMail.getBody();

		// render embedded wiki
		subject = WebTool.renderWiki(subject , cup, null, null, cup.getDefaultLanguage(), false);
		body = WebTool.renderWiki(body, cup, null, null, cup.getDefaultLanguage(), false);
						
		// make and send mail
		MessageActor sender = MessageActor.make(cup, false);

		Mail mail = new MailBuilder(cup, edition, subcup)
			.tag(pw.getPost()) 
			.systemMail(TextMailManager.TextMailPath.RegistrationEmailChanged)
			.buildMail(sender, pw.getContactReceiver(), subject, body);

		// The received flag is set only after this call returns, so an exception here leaves it
		// unset and a later mail will generate a new password.
		Mailer.mail(mail);
		
		// set receieved mail
		UserCupManager.me().setUserHasReceivedPassword(user);

	}
}
