/*
 * Gathers new-registration happenings and, on a 15-minute period passed to
 * PeriodicHappeningListener, mails one notice per registration form listing its new club
 * registrations. accept keeps only happenings whose form asks for registration notices, and
 * groupBy keys them by form, so act receives all pending happenings of one form together. act
 * drops posts marked "removed" and hands the rest to mailNotice, which renders the NewRegistration
 * text mail once and sends it to every comma-separated address in the form's notice email.
 * mailNotice sets the shared Context to the cup, no user and the admin language, and resets it in
 * its finally block. SimpleRegistration turns each post into a name, a team count and a category
 * list for the template.
 */
package common.events.managers;

import common.Util;
import common.context.Context;
import common.events.HappeningType;
import common.events.PeriodicHappeningListener;
import common.events.payloads.NewRegistrationPayload;
import common.log.Logga;
import common.mail.MailBuilder;
import common.mail.Mailer;
import common.mail.TextMailManager;
import common.mail.util.Receiver;
import common.name.composite.CompositeName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import modules.common.iface.Happening;
import modules.common.iface.Language;
import modules.common.iface.messages.Mail;
import modules.common.impl.messages.util.MessageActor;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.regman.collection.PostCollection;
import modules.regman.iface.RegClubForm;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.web.tools.WebTool;

public class NewRegistrationHappeningManager extends PeriodicHappeningListener<NewRegistrationPayload>
{
	public NewRegistrationHappeningManager()
	{
		super(15, TimeUnit.MINUTES, HappeningType.NewRegistration);
	}

	@Override
	protected Object groupBy(Happening h)
	{
		NewRegistrationPayload p = (NewRegistrationPayload) h.getPayload();
		RegClubPostWrapper rcpw = (RegClubPostWrapper) PostWrapper.byId(p.regClubPostId);
		// Happenings from different posts on the same form return the same form object as key, so
		// they end up in one act call and one mail.
		return rcpw.getForm();
	}

	@Override
	protected boolean accept(NewRegistrationPayload p)
	{
		RegClubPostWrapper rcpw = (RegClubPostWrapper) PostWrapper.byId(p.regClubPostId);
		return rcpw.getForm().shouldSendRegistrationNotice().isTrue();
	}

	@Override
	protected boolean act(Object key, Collection<Happening> happenings)
	{
		RegClubForm<?> form = (RegClubForm<?>) key;
		// The address string is read once per form and split on commas in mailNotice.
		String email = form.registrationNoticeEmail().get();

		List<RegClubPostWrapper> registrations = new ArrayList<RegClubPostWrapper>();
		for (Happening h : happenings)
		{
			NewRegistrationPayload p = (NewRegistrationPayload) h.getPayload();
			RegClubPostWrapper rcpw = (RegClubPostWrapper) PostWrapper.byId(p.regClubPostId);
			// A post removed after its happening was raised is left out, and if every post is
			// removed mailNotice returns without sending anything.
			if (!rcpw.matches("removed")) registrations.add(rcpw);
		}

		mailNotice(form, email, registrations);
		return true;

	}

	/**
	 * Template values for one registration, read from the "registrations" list in the mail data.
	 */
	public static class SimpleRegistration
	{
		private String name;
		private int teamCount;
		private String categories;

		/**
		 *
		 * @param rcpw
		 *          the post wrapper
		 * @param form
		 *          the post's form
		 */
		public SimpleRegistration(RegClubPostWrapper rcpw, RegClubForm<?> form)
		{
			this.name = rcpw.getName().get("name");
			// Removed teams are left out of both the count and the category list.
			PostCollection<TeamSubPostWrapper> teams = rcpw.getTeams().without("removed");
			this.teamCount = teams.size();
			Set<String> categoryNames = new HashSet<String>();
			for (TeamSubPostWrapper tspw : teams)
			{
				categoryNames.add(tspw.getCategory().getShortName());
			}
			// A set removes duplicate categories: teams in B12, B12 and G14 give teamCount 3 and
			// the categories "B12" and "G14" joined with ", ", in whatever order the HashSet
			// iterates.
			this.categories = Util.join(categoryNames, ", ");
		}

		public String getName()
		{
			return name;
		}

		public int getTeamCount()
		{
			return teamCount;
		}

		public String getCategories()
		{
			return categories;
		}

	}

	private void mailNotice(RegClubForm<?> form, String email, List<RegClubPostWrapper> registrations)
	{
		Cup cup = form.getEdition().getCup();
		Language lang = cup.getAdminLanguage();
		// The admin language is read before this check, so a form whose cup has no admin language
		// fails even when nothing is sent.
		if (registrations.size() == 0)
			return;
		Context.getContext().setCupId(cup.getId());
		Context.getContext().setUser(null);
		Context.getContext().setLanguageId(lang.getId());

		Edition edition = form.getEdition();
		SubCup subCup = form.getSubCup();

		if (registrations.size() > 0)
		{

			try
			{
				CompositeName name = new CompositeName();
				name.add("cup", cup.getName());
				// The count is the number of non-removed registrations, so a batch of five
				// happenings with one removed post gives 4.
				name.add("count", registrations.size());

				Map<String, Object> data = new HashMap<String, Object>();
				List<SimpleRegistration> simpleRegistrations = new ArrayList<SimpleRegistration>();
				for (RegClubPostWrapper rcpw : registrations)
				{
					simpleRegistrations.add(new SimpleRegistration(rcpw, form));
				}
				data.put("registrations", simpleRegistrations);

				TextMailManager mailMan = new TextMailManager(cup, edition, subCup, lang);
				TextMailManager.TextMailPath path = TextMailManager.TextMailPath.NewRegistration;
				TextMailManager.TextMail textMail = mailMan.getTextMail(path);
				// Name and data must be set on the text mail before getSubject and getBody, which
				// produce the template text.
				textMail.setName(name, data);

				String subject = textMail.getSubject();
				String body = textMail.getBody();
				subject = WebTool.renderWiki(subject, cup, edition, subCup, lang, false);
				// Subject and body are rendered once as wiki text and the same strings go to every
				// receiver.
				body = WebTool.renderWiki(body, cup, edition, subCup, lang, false);

				MailBuilder b = new MailBuilder(cup, edition, subCup).systemMail(TextMailManager.TextMailPath.NewRegistration).dontOverrideSender();
				MessageActor sender = MessageActor.cupManager();

				String[] emails = email.split(",");
				for (String _email : emails)
				{
					try
					{
						// Spaces around commas are dropped, so "a@x, b@y" gives "a@x" and "b@y".
						_email = _email.trim();
						// Receivers get the cup's admin language and no post or cup reference.
						Receiver receiver = Receiver.fromEmail(null, cup.getNameString(), _email, lang);
						Mail mail = b.buildMail(sender, receiver, subject, body);
						mail.tag(cup);
						Mailer.mail(mail);
					}
					catch (Exception e)
					{

						// A failure for one address is only logged, so the rest of the list is
						// still mailed.
						Logga.Crash(e);
					}
				}
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
			finally
			{
				// Resets the Context fields set above, whether the mails went out or an exception
				// was rethrown.
				Context.getContext().setCupId(0);
				Context.getContext().setUserId(0);
				Context.getContext().setLanguageId(0);
			}
		}

	}
}
