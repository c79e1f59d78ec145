/*
 * Loads plain-text mail templates from files and renders them the same way SystemMailManager does.
 * getTextMail runs a GetTextMailTask through the TaskManager, which reads the file for the path
 * and language code, falls back to the default language, and caches the text. The text then has
 * its line breaks normalised and an optional 'Subject: ' first line split off into the subject.
 * The returned TextMail fills in a Name and evaluates the body with Velocity, reusing
 * SystemMailManager's escape helpers.
 */
package common.mail;

import common.Util;
import common.cache.Taints;
import common.mail.util.Receiver;
import common.name.Format;
import common.name.Name;
import common.name.composite.CompositeName;
import common.task.CachedTask;
import common.task.LocalWhenDeveloping;
import common.task.StringTaskResult;
import common.task.TaskCacheSession;
import common.task.TaskListener;
import common.task.TaskManager;
import common.task.TaskResult;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Map;

import modules.common.iface.Language;
import modules.common.iface.User;
import modules.common.impl.LanguageImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.web.core.util.generator.ProfilePath;
import modules.web.core.util.generator.UrlGenerator;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;

public class TextMailManager {

	/**
	 * Same keys and rules as SystemMailManager.buildStandardName: profileUrl always, the other
	 * names only for non-null arguments.
	 */
	public static CompositeName buildStandardName(Cup cup, Edition ed, SubCup sc,
			Receiver receiver, User user, Language lang) {
		CompositeName name = new CompositeName();

		UrlGenerator urlGenerator = new UrlGenerator();

		urlGenerator.getIdsGenerator().lang(lang);

		if (cup != null) {
			urlGenerator.getIdsGenerator().cup(cup.getId());
		}
		if (ed != null) {
			urlGenerator.getIdsGenerator().editionName(ed.getId());
		}
		if (sc != null) {
			urlGenerator.getIdsGenerator().subCup(sc.getId());
		}
		urlGenerator.setPath(new ProfilePath());

		name.add("profileUrl", urlGenerator.getUrl());
		if (cup != null) {
			name.add("cup", cup.getName());
		}
		if (ed != null) {
			name.add("edition", ed.getName());
		}
		if (sc != null) {
			name.add("subCup", sc.getName());
		}
		if (receiver != null) {
			name.add("receiver", receiver.getName());
		}
		if (user != null) {
			name.add("user", user.getName());
		}

		return name;
	}

	public class TextMail {
		private String subject;
		private String body;
		private Format format;

		/**
		 * When false, setName leaves the body untouched by the Format and the Name but still
		 * evaluates it with Velocity; the subject is formatted either way. It must be set before
		 * setName to take effect.
		 */
		private boolean shouldFormat = true;

		TextMail(Format format, String subject, String body) {
			this.format = format;
			this.subject = subject;
			this.body = body;
		}

		public void setShouldFormat(boolean shouldFormat) {
			this.shouldFormat = shouldFormat;
		}

		public void setName(Name name) {
			setName(name, Collections.<String, Object>emptyMap());
		}

		/**
		 * Unlike SystemMailManager's version, no 'john' baptizer tool goes into the Velocity
		 * context, so only 'name' and the extra data are available; a key 'name' in the extra data
		 * replaces the Name.
		 */
		public void setName(Name name, Map<String, Object> additionalVelocityData) {
			Name text = SystemMailManager.velocityText(name);
			if (format != null) {
				subject = name.format(format.format(subject));
				if (shouldFormat) {
					body = text.format(format.format(body));
				}
			} else {
				subject = name.format(subject);
				if (shouldFormat) {
					body = text.format(body);
				}
			}
			try {
				VelocityEngine ve = new VelocityEngine();
				ve.init();
				VelocityContext velContext = new VelocityContext();
				velContext.put("name", name);
				for (String key : additionalVelocityData.keySet()) {
					velContext.put(key, additionalVelocityData.get(key));
				}

				StringWriter sw = new StringWriter();
				ve.evaluate(velContext, sw, "", body);

				body = SystemMailManager.fromVelocityText(sw.toString());

			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		public String getBody() {
			return body;
		}

		public String getSubject() {
			return subject;
		}
	}

	/**
	 * Reads one template file. Its key is built from path and language code, so each pair is
	 * cached on its own and marked persistent.
	 */
	@LocalWhenDeveloping
	public static class GetTextMailTask extends CachedTask {

		private static final long serialVersionUID = -8620737320555170526L;
		private TextMailPath path;
		private String langCode;

		public GetTextMailTask(TextMailPath path, String langCode) {
			this.path = path;
			this.langCode = langCode;
		}

		@Override
		public TaskResult run(TaskListener listener, TaskCacheSession session)
				throws Exception {
			// For Welcome and code 'en' this reads 'mail/general/UserWelcome.en'. If that file is
			// missing, the default language's file is tried, and if that is missing too the
			// FileNotFoundException propagates out of run.
			String fileName = "mail/" + path.getPath() + "." + langCode;
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(fileName);
			} catch (FileNotFoundException fnfe) {
				fileName = "mail/" + path.getPath() + "."
						+ LanguageImpl.getDefault().getCode();
				fis = new FileInputStream(fileName);
			}

			String content = Util.readStream(fis);
			fis.close();
			session.cacheMe(Taints.persistant);
			return new StringTaskResult(content);
		}

		@Override
		public Object getKey() {
			return createKey(path, langCode);
		}

	}

	private static String SubjectPrefix = "Subject: ";

	/**
	 * Each path is relative to the mail directory and has no language suffix; GetTextMailTask
	 * appends '.' and the code.
	 */
	public enum TextMailPath {
		Welcome("general/UserWelcome"),
		Blacklist("general/partial/Blacklist"),
		ChangeEmail("general/partial/ChangeEmail"),
		RecoveryMail("general/PasswordRecoveryMail"),
		LeaguePostRegistration("registration/LeaguePostWrapper"),
		StandardPostRegistration("registration/StandardPostWrapper"),
		RefereePostRegistration("registration/RefereePostWrapper"),
		RefereeApproved("registration/RefereeApproved"),
		TeamleaderAssigned("teamleader/Assigned"),
		SMSVerifySubscription("sms/Verify"),
		Membercard("player/Membercard"),
		OverageDecision("player/OverageDecision"),
		AdminWelcome("general/AdminWelcome"),
		TeamsApproved("registration/TeamsApproved"),
		TeamsOnStandby("registration/TeamsOnStandby"),
		PaymentRegistered("registration/PaymentRegistered"),
		Testing("general/Testing"), RegistrationEmailChanged(
				"registration/RegistrationEmailChanged"), ReceivedMessage(
				"notice/ReceivedMessage"), NewRegistration("notice/NewRegistration"),

		Invoice("registration/Invoice"), CancelledInvoice(
				"registration/CancelledInvoice"), InvoiceReminder(
				"registration/InvoiceReminder"), InvoicePaymentRegistered(
				"registration/InvoicePaymentRegistered"),

		RefereeSchedule("referee/RefereeSchedule"),

///////////// Start SMS Registration //////////////

		EnterPlayers("registration/EnterPlayers"),

		CheckinSMS("registration/CheckinSMS"), EnterPlayersSMS(
				"registration/EnterPlayersSMS"), ExternalEconomySMS(
				"registration/ExternalEconomySMS"),

		///////////// Stop SMS Registration //////////////

		InvoiceAdjusted("registration/InvoiceAdjusted"),

		;

		private String path;

		TextMailPath(String path) {
			this.path = path;
		}

		public String getPath() {
			return path;
		}

	}

	private Language language;
	private Format formats;

	public TextMailManager(Language language) {
		this(null, language);
	}

	public TextMailManager(Cup cup, Language language) {
		if (cup != null) {
			formats = cup.getFormats();
		}
		this.language = language;
	}

	/**
	 * Edition and sub-cup are accepted but not kept.
	 */
	public TextMailManager(Cup cup, Edition edition, SubCup subCup,
			Language language) {
		this(cup, language);
	}

	public TextMail getTextMail(TextMailPath path) {
		return getTextMail(path, language.getCode());
	}

	private TextMail getTextMail(TextMailPath path, String langCode) {
		try {

			StringTaskResult result = (StringTaskResult) TaskManager.me()
					.run(new GetTextMailTask(path, langCode));
			String content = result.getString();

			// Turns '\r\n' into '\n\n' and then into '\n'. The single pass also shortens real
			// blank lines: 'a\n\nb' becomes 'a\nb', and three line breaks become two.
			content = content.replaceAll("\r", "\n");
			content = content.replaceAll("\n\n", "\n");
			String subject = "";
			// For 'Subject: Hi\nDear ...' the subject becomes 'Hi' and the content starts at 'Dear
			// ...'. Without the prefix, the subject stays empty and the whole text is the body.
			if (content.startsWith(SubjectPrefix)) {
				int firstLineEnds = content.indexOf("\n");
				subject = content.substring(0, firstLineEnds);
				subject = subject.substring(SubjectPrefix.length());
				content = content.substring(firstLineEnds + 1);
			}

			TextMail mail = new TextMail(formats, subject, content);

			return mail;
		} catch (Exception e) {
			throw new RuntimeException("TextMail " + path.getPath()
					+ " hittades inte");
		}
	}

	/**
	 * Standalone check that prints a Velocity evaluation of a fixed template; the manager does not
	 * call it.
	 */
	public static void main(String[] args) throws ResourceNotFoundException,
			ParseErrorException, Exception {

		VelocityEngine ve = new VelocityEngine();

		ve.init();

		VelocityContext context = new VelocityContext();

		StringWriter sw = new StringWriter();
		ve.evaluate(context, sw, "", "We are 1+1 #set($ett = 1+1) $ett");
		System.out.println(sw.toString());
	}

}
