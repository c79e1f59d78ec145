/*
 * Task that resets a user's password by email address. It finds the user, stores a freshly
 * generated temporary password, and fills the subject and body texts with the user's name and that
 * password. When the type is EMAIL, it mails both texts in the current language as a recovery
 * system mail and then records that the user has received the password.
 */
package common.task.login;

import common.T;
import common.Util;
import common.mail.MailBuilder;
import common.mail.Mailer;
import common.mail.TextMailManager;
import common.mail.util.Receiver;
import common.name.composite.CompositeName;
import common.task.MostlyHarmless;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;
import common.translation.TranslationManager;

import modules.common.iface.Language;
import modules.common.iface.Text;
import modules.common.iface.User;
import modules.common.iface.messages.Mail;
import modules.common.impl.UserImpl;
import modules.common.impl.messages.util.MessageActor;
import modules.cup.usercup.UserCupManager;

@MostlyHarmless
public class RecoverPassword extends Task {
	/**
	 * This is the only delivery type handled; any other type still resets the password but sends
	 * nothing.
	 */
	public final static int EMAIL = 0;
	private static final long serialVersionUID = 2775169286998043525L;
	private String email;
	private int type;

	public RecoverPassword(String email, int type) {
		this.email = email;
		this.type = type;
	}

	@Override
	public TaskResult run(TaskListener pl) throws Exception {
		User user = UserImpl.getUser(email);
		// An unknown address throws here, before any password is changed.
		if (user == null) throw new IllegalArgumentException(T.T("E-postadressen finns inte!"));

		String password = Util.generateTemporaryPassword();
		UserCupManager.me().setUserPassword(user, password);

		CompositeName name = new CompositeName();
		name.add("user", user.getName());
		name.add("password", password);
		Text subject = name.text("RecoverMail_Subject");
		Text mailbody = name.text("RecoverMail_Body");

		Language lang = TranslationManager.getLanguage();
		MessageActor sender = MessageActor.cupManager();
		// The receiver is built from the address and the current language; the same language
		// selects the subject and body text below.
		Receiver receiver = Receiver.fromEmail(null, "", email, lang);

		if (type == EMAIL) {
			Mail mail = new MailBuilder(null,null,null).systemMail(TextMailManager.TextMailPath.RecoveryMail).buildMail(sender, receiver, subject.get(lang), mailbody.get(lang) + "<br/>");
			Mailer.mail(mail);
			// This is marked only after Mailer.mail returns, so a failing send leaves the flag
			// unset even though the password was already changed.
			UserCupManager.me().setUserHasReceivedPassword(user);
		}

		// No result object is produced; callers receive null.
		return null;
	}
}
