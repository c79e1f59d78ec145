/*
 * Builds the registration mail for one local referee post, and either previews it or sends it.
 * service parses the post id and the "send" flag. Unless the "supersecret" parameter equals a
 * fixed value, it checks that the session is logged in and may edit that referee, then calls
 * sendMail. sendMail fills a CompositeName with cup, edition, sub-cup, referee and URL values and
 * renders the RefereePostRegistration text mail from them. Only on a real send does it set a first
 * password, render wiki markup and pass the mail to Mailer. In preview mode, service copies the
 * returned recipient, subject and body into a Message child of the response tree.
 */
package modules.web.service;

import common.Util;
import common.log.Logga;
import common.mail.MailBuilder;
import common.mail.Mailer;
import common.mail.TextMailManager;
import common.mail.util.Receiver;
import common.name.composite.CompositeName;
import common.tree.TreeNode;

import java.util.Map;

import modules.common.iface.Language;
import modules.common.iface.User;
import modules.common.iface.messages.Mail;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.UserImpl;
import modules.common.impl.messages.util.MessageActor;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.cup.usercup.UserCupManager;
import modules.regman.iface.LocalRefereeForm;
import modules.regman.iface.Post;
import modules.regman.impl.PostImpl;
import modules.regman.wrap.referee.LocalRefereePostWrapper;
import modules.web.WebException;
import modules.web.core.WebRequest;
import modules.web.core.util.generator.EditPostPath;
import modules.web.core.util.generator.ProfilePath;
import modules.web.core.util.generator.UrlGenerator;
import modules.web.tools.WebTool;

import org.apache.commons.lang.StringUtils;

public class SendRefereeRegMailService implements Service {
	
	/**
	 * Request whose session guard decides, in service, whether the caller may act on the referee
	 * post.
	 */
	private WebRequest wr;
	
	public SendRefereeRegMailService(WebRequest wr) {
		this.wr = wr;
	}
	
	public void service(ServiceResponse resp, Map<String,String> params) {
		
		// Statuses set here are 2 for bad input, 3 when not logged in, 4 without edit rights and 1
		// for any exception; a successful run sets no status.
		String localRefereePostIdStr = params.get("localRefereePostId");
		if(!Util.isNumeric(localRefereePostIdStr)) {
			resp.setStatus(2, "Bad localRefereePostId: '" + localRefereePostIdStr + "'");
			return;
		}
		int localRefereePostId = new Integer(localRefereePostIdStr);
	
		String doSendStr = params.get("send");
		if(!Util.isBoolean(doSendStr)) {
			resp.setStatus(2, "Send not boolean: '" + doSendStr + "'");
		}
		boolean doSend = Util.toBoolean(doSendStr);
		
		// When this parameter matches the fixed value, the login and edit checks below are
		// skipped, so the mail can be built without a session.
		boolean supersecret = Util.equals(params.get("supersecret"), "SUPERSECRET_PLACEHOLDER");
		

		try {
			// Loading happens inside the try, so a missing or failing post ends as status 1 with
			// the exception text and is logged through Logga.Crash.
			Post localRefereePost = PostImpl.SQL.getEntity(localRefereePostId);
			LocalRefereePostWrapper localReferee = new LocalRefereePostWrapper(localRefereePost);
			
			if(!supersecret) {
				if(!wr.getSessionGuard().isLoggedIn()) {
					resp.setStatus(3, "Not logged in");
					return;
				}
				if(!wr.getSessionGuard().mayEdit(localReferee)) {
					resp.setStatus(4, "You are not this referee.");
					return;
				}
			}
			
			RefRegMailResponse response = sendMail(doSend, localReferee);
					
				
			// On a real send the returned content is not written out, because it has already been
			// mailed.
			if(!doSend) {
				TreeNode message = resp.root.addChild("Message");
				message.setAttribute("toEmail", response.toEmail);
				message.setAttribute("toName", response.toName);
				message.setContent(response.body);
				message.setAttribute("subject", response.subject);
			}
		} catch(Exception e) {
			Logga.Crash(new WebException(e, wr));
			resp.setStatus(1,e.toString());
		}
		
	}
	
	/**
	 * Holds the recipient and the template output as sendMail captured it before any wiki
	 * rendering, so a preview shows the unrendered subject and body.
	 */
	public static class RefRegMailResponse {
		public String toEmail;
		public String toName;
		public String body;
		public String subject;
	}
	
	/**
	 * Always builds and returns the content. With doSend false, the password step, wiki rendering
	 * and Mailer call are all skipped, so a preview changes nothing.
	 */
	public static RefRegMailResponse sendMail(boolean doSend, LocalRefereePostWrapper localReferee) {
		
		LocalRefereeForm form = localReferee.getForm();
		SubCup subCup = form.getSubCup();
		Edition edition = form.getEdition();
		Cup cup = edition.getCup();
		
		Language lang = localReferee.getLanguage();
		
		String refereeInfo = new EntityDescriptionWrapper(form, lang, cup).getString(EntityDescriptionWrapper.EntityDescriptionContext.RefereeInfo);
		// A blank description becomes null, so the template gets no refereeInfo text instead of
		// whitespace.
		if(StringUtils.isBlank(refereeInfo)) {
			refereeInfo = null;
		}
		
		User user = UserImpl.getUser(localReferee.getEmail());
		Receiver receiver = localReferee.getContactReceiver();
		
		// The standard name values come first; the referee-specific keys below are added on top of
		// them.
		CompositeName name = TextMailManager.buildStandardName(cup, edition, subCup, receiver, user, localReferee.getLanguage());
		name.add("edition", form.getEdition().getName());
		name.add("subcup", form.getSubCup().getName());
		name.add("subcupCount", form.getEdition().getSubCups().size());
		name.add("referee", localReferee.getName());
		name.add("refereeInfo", refereeInfo);
		// A fresh UrlGenerator is built for each URL. Both URLs share the cup, edition, sub-cup
		// and language ids and differ only in path: this post's edit page versus the profile page
		// used as loginUrl.
		UrlGenerator urlGenerator = new UrlGenerator();
		urlGenerator.getIdsGenerator()
		.cup(edition.getCup().getId())
		.editionName(edition.getId())
		.subCup(subCup.getId())
		.lang(lang);
		urlGenerator.setPath(new EditPostPath(localReferee));
		name.add("editUrl", urlGenerator.getUrl());
		
		urlGenerator = new UrlGenerator();
		urlGenerator.getIdsGenerator()
		.cup(edition.getCup().getId())
		.editionName(edition.getId())
		.subCup(subCup.getId())
		.lang(lang);
		urlGenerator.setPath(new ProfilePath());
		name.add("loginUrl", urlGenerator.getUrl());
		// A password is created and stored only on a real send, and only for a user who has not
		// yet received one. A preview never touches the password, so its body has no password
		// value.
		if(doSend && !UserCupManager.me().getUserHasReceivedPassword(user)) {
			String password = Util.generatePassword();
			UserCupManager.me().setUserPassword(user, password);
			name.add("password", password);
		}
		
		TextMailManager mailMan = new TextMailManager(cup, edition, subCup, lang);
		TextMailManager.TextMail textMail = null;
		textMail = mailMan.getTextMail(TextMailManager.TextMailPath.RefereePostRegistration);
		textMail.setName(name);

		String subject = textMail.getSubject();
		String body = textMail.getBody();
		
		
		// The response is filled before rendering, so it holds the raw template subject and body
		// even when the mail is sent.
		RefRegMailResponse r = new RefRegMailResponse();
		r.toEmail = receiver.email;
		r.toName = receiver.name;
		r.body = body;
		r.subject = subject;
		
		if(doSend) {
			// Wiki rendering applies only to the copy that is mailed.
			subject = WebTool.renderWiki(subject, cup, edition, subCup, lang, false);
			// escape '@' so the wiki renderer keeps it literal
			body = body.replace("@", "@@");
			body = WebTool.renderWiki(body, cup, edition, subCup, lang, false);
			
			// The mail is tagged with the referee post and the cup and sent as the cup actor
			// through MessageActor.make.
			Mail mail = new MailBuilder(cup, edition, subCup)
				.systemMail(TextMailManager.TextMailPath.RefereePostRegistration)
				.tag(localReferee.getPost())
				.tag(cup)
				.language(lang)
				.buildMail(MessageActor.make(cup, false), receiver, subject, body);
			Mailer.mail(mail);
		}
		
		return r;
		
		
	}

}
