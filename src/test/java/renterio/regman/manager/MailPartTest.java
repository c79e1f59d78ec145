/*
 * Sets up a sample cup with the inbox module and a mail from one club's contact to the cup, then
 * opens the mail part as god. It checks the unread count, selects the mail and answers it through
 * the reply window. It then polls the database until exactly one reply to the club's address
 * exists and the unread count has gone. The finally block closes every window, so none is left to
 * catch the next test's clicks.
 */
package renterio.regman.manager;

import static org.junit.Assert.assertEquals;
import static renterio.ClientFixture.*;

import algorithm.SampleCup;

import common.T;
import common.mail.MailBuilder;
import common.mail.util.Receiver;
import common.server.TestServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

import modules.common.iface.messages.Mail;
import modules.common.iface.messages.Message;
import modules.common.impl.messages.util.MessageActor;
import modules.cup.iface.Cup;
import modules.regman.wrap.club.RegClubPostWrapper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.Test;

import renterio.main.MainWindow;

/**
 * The mail tab (job 21), as the main window shows it for a cup with the inbox module: a mail
 * that a club sent to the cup is listed, counted as unread, and answered; the answer is queued
 * for the club and the mail is then read.
 */
public class MailPartTest {

	@Test
	public void aReceivedMailIsListedAndAnswered() throws Exception {
		SampleCup s = RegmanClient.cup(7);
		s.cup.addModule(Cup.Modules.inbox);
		s.cup.useModule(Cup.Modules.inbox);
		RegClubPostWrapper club = s.form.getFormPosts().iterator().next();
		// The club's post is the sender and the cup the receiver, so the mail is tied to that
		// registration.
		Receiver from = Receiver.fromEmail(new Message.PostOrCup(club.getPost()), "Klubbens kontakt", "kontakt@klubben.test", null);
		Receiver cup = Receiver.fromEmail(new Message.PostOrCup(s.cup), "Cupen", "info@cupen.test", null);
		Mail received = new MailBuilder(s.cup, s.edition, s.subCup).incoming().tag(club.getPost())
				.buildMail(MessageActor.make(from), cup, "Fråga om boende", "Finns det plats i skolan?");
		received.setSentDate(new Date());
		received.setMessageState(Message.MessageState.RECEIVED);

		loginAsGod();
		final MailPart part = openPart(s.edition, MailPart.class);
		final Shell shell = part.getContent().getShell();
		try {
			// "1" counts this single received mail as unread.
			assertEquals("1", part.getCircleLabel());
			final Table inbox = find(part.getContent(), Table.class).get(0);
			pumpUntil(() -> inbox.getItemCount() == 1, 30000);
			inbox.setSelection(0);
			Event e = new Event();
			// The event carries the row item, since a selection listener can read the row from
			// e.item.
			e.item = inbox.getItem(0);
			inbox.notifyListeners(SWT.Selection, e);
			pump(500);

			// The click on "Skicka" is queued before "Svara" is clicked, so it can run in the
			// reply window that the click opens.
			later(() -> click(button(activeShell(), T.T("Skicka"))));
			click(button(part.getContent(), T.T("Svara")));
			pumpUntil(() -> replies("kontakt@klubben.test", "Re: Fråga om boende") == 1, 30000);
			// A null label means no unread mail is left.
			pumpUntil(() -> part.getCircleLabel() == null, 30000);
		} finally {
			for (Shell other : display().getShells())
				if (other != shell)
					other.dispose();
			dispose(MainWindow.me());
			RegmanClient.settle();
		}
	}

	/**
	 * Checked exceptions become IllegalStateException, so this count can be used inside a
	 * pumpUntil lambda.
	 */
	private static int replies(String email, String subject) {
		try (Connection c = TestServer.connect(TestServer.DATABASE)) {
			PreparedStatement ps = c.prepareStatement("SELECT count(*) FROM public.mails WHERE receiverEmail = ? AND subject = ?");
			ps.setString(1, email);
			ps.setString(2, subject);
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getInt(1);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
