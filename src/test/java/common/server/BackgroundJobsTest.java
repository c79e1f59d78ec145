/*
 * Logs in once, builds cups, editions, forms, registrations and mails through the Sample helper,
 * runs one server job per test through TestServer.runOnServer, then reads the outcome straight
 * from the test database over the shared static connection. The results are read with strings and
 * string. backdate changes rows to earlier dates and then empties the server's caches so the job
 * sees the new values. Sample also sets the process-wide context's cup id each time it builds a
 * cup.
 */
package common.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.CacheManagerListener;
import common.cache.Taints;
import common.client.Client;
import common.context.Context;
import common.mail.DatabaseMailSender_Mailgun;
import common.mail.MailBuilder;
import common.mail.util.Receiver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import modules.common.iface.Language;
import modules.common.iface.messages.Mail;
import modules.common.iface.messages.Message;
import modules.common.impl.LanguageImpl;
import modules.common.impl.NationImpl;
import modules.common.impl.messages.util.MessageActor;
import modules.cup.editionerasure.EditionErasure;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.cup.impl.CategoryImpl;
import modules.cup.impl.CupImpl;
import modules.cup.impl.SportImpl;
import modules.cup.util.CupBuilder;
import modules.cup.util.EditionBuilder;
import modules.cup.util.SubCupBuilder;
import modules.regman.iface.Invoice;
import modules.regman.iface.Revision;
import modules.regman.impl.CupInvoiceSettingsImpl;
import modules.regman.impl.PostImpl;
import modules.regman.impl.economy.Price;
import modules.regman.impl.forms.club.StandardFormImpl;
import modules.regman.invoice.InvoiceFactory;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server's background jobs (ServerMain.startBackgroundJobs), each run in the test server as its
 * timer runs it, on rows built by the program's own builders; where a job needs rows of an earlier
 * day, the test dates them back in the database.
 */
public class BackgroundJobsTest {

	/**
	 * A day in milliseconds; because DAY is a long, products such as 400 * DAY stay long, and 400
	 * × 86,400,000 = 34,560,000,000 is beyond the int range.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	/**
	 * Taken once when the class loads, so every test dates its rows from the same instant.
	 */
	private static final long NOW = System.currentTimeMillis();

	/** The test database, read directly. */
	private static Connection db;

	/**
	 * connect() starts the server if needed and makes this JVM its client; the user is written
	 * straight into the database and then logged in, since runOnServer runs jobs as a task of this
	 * JVM's login.
	 */
	@BeforeClass
	public static void login() throws Exception {
		TestServer.connect();
		db = TestServer.connect(TestServer.DATABASE);
		TestServer.createUser(db, "jobs@server.test", "secret");
		assertTrue(Client.login("jobs@server.test", "secret"));
	}

	@AfterClass
	public static void close() throws Exception {
		db.close();
	}

	/**
	 * A cup as CupBuilder builds it, an edition on the given days and a sub-cup of it; edition()
	 * and subCup() add more, which the sample then stands for.
	 */
	private static class Sample {
		/**
		 * The fields hold the most recently built cup, edition, sub-cup and form; edition() and
		 * subCup() overwrite them, so a test that needs the earlier ones keeps them in locals
		 * first.
		 */
		Cup cup;
		Edition edition;
		SubCup subCup;
		StandardFormImpl form;

		/**
		 * Sets the context's cup id to the new cup before the first edition is built.
		 */
		Sample(String name, long... days) throws Exception {
			Language sv = LanguageImpl.getByCode.getEntity("sv");
			cup = new CupBuilder(name, null, sv).address("Storgatan 1", "41101", "Göteborg", NationImpl.getByCode.getEntity("se")).build();
			Context.getContext().setCupId(cup.getId());
			edition(days);
		}

		void edition(long... days) {
			// The edition is named after its first day, so days must not be empty or days[0]
			// throws.
			EditionBuilder eb = new EditionBuilder(cup, "Utgåva " + days[0]);
			for (long day : days)
				eb.day(day);
			edition = eb.build();
			// Each new edition also gets a new sub-cup, which becomes the sample's sub-cup.
			subCup();
		}

		void subCup() {
			subCup = new SubCupBuilder(cup, SportImpl.byAlphaName("Utefotboll")).edition(edition).build();
			// Clearing form makes the next form() call create a form for the new sub-cup instead
			// of returning the old one.
			form = null;
		}

		/** The sub-cup's registration form, made when first asked for. */
		StandardFormImpl form() {
			if (form == null)
				form = CupBuilder.createForm(edition, subCup);
			return form;
		}

		Mail mail(String subject) {
			return new MailBuilder(cup, edition, subCup).buildMail(MessageActor.make(cup, false),
					Receiver.fromEmail(null, "Anna", "anna@club.test", null), subject, "Hej!");
		}

		/** A club with one team in a category of 1000 kr, as the registration form saves them. */
		RegClubPostWrapper registration(String club, String email) {
			// Each call creates its own category, so two registrations in one sample do not share
			// a category.
			Category category = CategoryImpl.create(cup, edition, subCup);
			category.getLocal(subCup, edition).setPrice(new Price(1000, 0, 6));
			RegClubPostWrapper rcpw = form().createPost();
			rcpw.setName(club);
			rcpw.setContactName("Kim");
			rcpw.setContactEmail(email);
			TeamSubPostWrapper tspw = form().getTeamSubForm().createPost();
			// The team post is tied to the club post as its child and to the category through the
			// TeamCategory relation; both posts are left PENDING.
			tspw.setParent(rcpw);
			tspw.relateEntityPost(category, PostImpl.RelationTypes.TeamCategory);
			tspw.setStatus(Revision.Status.PENDING);
			rcpw.setStatus(Revision.Status.PENDING);
			return rcpw;
		}

		/** The form's automatic stop, published as the form designer publishes it. */
		void autoStop(long time, boolean toStandby) {
			form().shouldStopRegistrationsAutomatically().set(true);
			form().shouldAllowStandbyListRegistrationAfterAutoClose().set(toStandby);
			form().stopRegistrationTime().set(time);
			form().setStatus(Revision.Status.APPROVED);
		}

	}

	/**
	 * Sorted by tag so the lists compare in a fixed order, e.g. Application_Stop before
	 * Edition_finished.
	 */
	private static List<String> tags(Edition edition, SubCup subCup) throws Exception {
		return strings("SELECT tag FROM cm.rel_editionSubCupStatusTags WHERE editionId = ? AND subCupId = ? ORDER BY tag",
				edition.getId(), subCup.getId());
	}

	@Test
	public void editionErasureEraserErasesWhatIsPlannedAndOverdue() throws Exception {
		Sample s = new Sample("Erased Cup", NOW - 400 * DAY);
		RegClubPostWrapper rcpw = s.registration("IK Sirius", "kim@sirius.test");
		Mail mail = s.mail("Välkommen");
		// The mail is dated 410 days back, before the edition's day 400 days back.
		backdate("UPDATE public.messages SET createdDate = ? WHERE id = ?", NOW - 410 * DAY, mail.getId());
		EditionErasure erasure = new EditionErasure(s.edition);
		erasure.planErasure(EditionErasure.EditionErasureData.contactDataContacts, new Date(NOW - DAY));
		erasure.planErasure(EditionErasure.EditionErasureData.emails, new Date(NOW - DAY));
		// Two erasures are due since yesterday and one a week ahead, so only the first two should
		// run.
		erasure.planErasure(EditionErasure.EditionErasureData.statisticsPlayers, new Date(NOW + 7 * DAY));

		TestServer.runOnServer(() -> new EditionErasureEraser().run());

		assertEquals(List.of("contactDataContacts", "emails"),
				strings("SELECT data FROM cm.rel_editionErasures WHERE editionId = ? AND erasedAt > 0 ORDER BY data", s.edition.getId()));
		// A missing key would read as null, so the assertion needs the contact email still present
		// but emptied.
		assertEquals("", string("SELECT lastValues -> 'ContactEmail' FROM regman.posts WHERE id = ?", rcpw.getPost().getId()));
		// An empty list means the mail's message row is deleted.
		assertEquals(List.of(), strings("SELECT id FROM public.messages WHERE id = ?", mail.getId()));
	}

	@Test
	public void editionFinisherEndsEditionsPastAndClearsTheirMailBodies() throws Exception {
		Sample s = new Sample("Finished Cup", NOW - 10 * DAY);
		Edition past = s.edition;
		SubCup pastSubCup = s.subCup;
		Mail mail = s.mail("Välkommen");
		// Adds a second edition ten days ahead, which the finisher must leave alone; the past
		// edition and its sub-cup are kept in locals above.
		s.edition(NOW + 10 * DAY);

		TestServer.runOnServer(() -> new EditionFinisher().run());

		assertEquals(List.of("Application_Stop", "Edition_finished"), tags(past, pastSubCup));
		assertEquals("Ended", string("SELECT tournamentState FROM cm.editions WHERE id = ?", past.getId()));
		// The finished edition's mail keeps its row, but its plain-text body is null.
		assertNull(string("SELECT body_fullPlain FROM public.mails WHERE id = ?", mail.getId()));
		assertEquals(List.of(), tags(s.edition, s.subCup));
		assertEquals("", string("SELECT tournamentState FROM cm.editions WHERE id = ?", s.edition.getId()));
	}

	@Test
	public void invoicePreminderMailSenderRemindsOfUnpaidInvoicesDueInTwoDays() throws Exception {
		Sample s = new Sample("Invoice Cup", NOW + 30 * DAY);
		CupInvoiceSettingsImpl.byCup(s.cup).setShouldSendPreminders(true);
		// Both invoices are created and backdated alike, so only the due dates differ, two days
		// ahead against three.
		Invoice due = InvoiceFactory.createCompleteRegistrationInvoice(s.registration("IFK Värnamo", "kim@ifkv.test"), 0, new Date(NOW + 2 * DAY));
		Invoice later = InvoiceFactory.createCompleteRegistrationInvoice(s.registration("Kalmar FF", "kim@kff.test"), 0, new Date(NOW + 3 * DAY));
		backdate("UPDATE regman.invoices SET date = ? WHERE id IN (?, ?)", NOW - 10 * DAY, due.getId(), later.getId());

		TestServer.runOnServer(() -> new InvoicePreminderMailSender().run());

		// Only the invoice due in two days is reminded, and its mail carries one PDF attachment.
		assertEquals(List.of("kim@ifkv.test"), strings("SELECT receiverEmail FROM public.view_messages WHERE senderCupId = ? AND textMailPath = 'InvoicePreminder'", s.cup.getId()));
		assertEquals(List.of("application/pdf"), strings("SELECT a.mimeType FROM public.messageAttachments AS a, public.view_messages AS m "
				+ "WHERE a.messageId = m.id AND m.senderCupId = ? AND m.textMailPath = 'InvoicePreminder'", s.cup.getId()));
	}

	@Test
	public void autoCloseRegFormCheckerClosesFormsPastTheirStopTime() throws Exception {
		// Three sub-cups in one edition: stop time yesterday without standby, yesterday with
		// standby, and tomorrow; each subCup() call also clears the form, so each autoStop sets up
		// the form of its own sub-cup.
		Sample s = new Sample("Closing Cup", NOW + 30 * DAY);
		s.autoStop(NOW - DAY, false);
		SubCup closing = s.subCup;
		s.subCup();
		s.autoStop(NOW - DAY, true);
		SubCup standby = s.subCup;
		s.subCup();
		s.autoStop(NOW + DAY, false);
		// The serializable lambda captures only this int and looks the cup up again on the server.
		final int cupId = s.cup.getId();

		// the refresh that start() runs every 30 minutes, for this cup
		TestServer.runOnServer(() -> {
			AutoCloseRegFormChecker.me(ServerMain.class);
			AutoCloseRegFormChecker.sendRefreshForCup(CupImpl.SQL.getEntity(cupId));
		});

		// Past stop time without standby gives Application_Stop, with standby gives
		// Application_ToStandby, and a stop time still ahead gives no tags.
		assertEquals(List.of("Application_Stop"), tags(s.edition, closing));
		assertEquals(List.of("Application_ToStandby"), tags(s.edition, standby));
		assertEquals(List.of(), tags(s.edition, s.subCup));
	}

	@Test
	public void databaseMailSenderHandsQueuedMailsToMailgun() throws Exception {
		Sample s = new Sample("Mail Cup", NOW + 30 * DAY);
		Mail mail = s.mail("Lottningen är klar");
		// as ServerMailer.sendMail queues a mail
		mail.setMessageState(Message.MessageState.QUEUED);

		TestServer.runOnServer(() -> new DatabaseMailSender_Mailgun().start());

		// Polls every 200 ms for up to 20 seconds while the message is still QUEUED; once time
		// runs out the loop ends and the SENT assertion reports the failure.
		long deadline = System.currentTimeMillis() + 20000;
		while ("QUEUED".equals(string("SELECT state FROM public.messages WHERE id = ?", mail.getId())) && System.currentTimeMillis() < deadline)
			Thread.sleep(200);
		// the Mailgun stand-in has handed it on to the mail server (SMTP), under the id it answered
		assertEquals("SENT", string("SELECT state FROM public.messages WHERE id = ?", mail.getId()));
		// The external reference must have the form of a message id, text with an @ inside angle
		// brackets.
		assertTrue(string("SELECT externalReference FROM public.messages WHERE id = ?", mail.getId()).matches("<.+@.+>"));
		String body = string("SELECT body_fullPlain FROM public.mails WHERE id = ?", mail.getId());
		// The body must carry the receiver's blacklist link with the @ encoded as %40, and end
		// with a line naming the message id.
		assertTrue(body, body.contains("/blacklist?email=anna%40club.test") && body.endsWith("message-id: " + mail.getId()));
	}

	@Test
	public void dirtyMatchesClearTheMatchCachesOfTheServerAndItsClients() throws Exception {
		// offer on a full queue drops the key rather than blocking the thread that delivers cache
		// keys.
		final BlockingQueue<CacheKey> cleared = new ArrayBlockingQueue<CacheKey>(1000);
		// The listener is registered in this JVM, so a key reaches it only after the server has
		// passed the clearing on to its clients.
		CacheManager.me().register(new CacheManagerListener() {
			@Override
			public void handle(CacheKey key) {
				cleared.offer(key);
			}

			@Override
			public void reset() {
			}
		}, CacheManager.CacheListenerPriorities.fallback);
		// The key expected from the row inserted below: cup 4711, match 4712.
		CacheKey key = new CacheKey(4711, Taints.match_id, 4712);

		execute("INSERT INTO cash.dirtyMatches (matchId, cupId) VALUES (4712, 4711)");

		// Waits up to 15 seconds for each key, skipping keys that do not match; a timeout gives
		// null, which ends the loop and fails the next assertion.
		CacheKey received;
		do
			received = cleared.poll(15, TimeUnit.SECONDS);
		while (received != null && !received.equals(key));
		assertEquals(key, received);
		// The handled row is removed from cash.dirtyMatches.
		assertEquals(List.of(), strings("SELECT matchId FROM cash.dirtyMatches WHERE matchId = 4712"));
	}

	/** Changes rows as the days passing would, behind the caches of the server. */
	private static void backdate(String sql, Object... params) throws Exception {
		// Without clearAll the server could still answer from cached rows holding the old values.
		execute(sql, params);
		TestServer.runOnServer(() -> CacheManager.me().clearAll());
	}

	/**
	 * Binds the parameters by 1-based position with setObject, so the driver picks each type, e.g.
	 * a long for dates given in milliseconds.
	 */
	private static void execute(String sql, Object... params) throws Exception {
		try (PreparedStatement ps = db.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			ps.execute();
		}
	}

	/**
	 * The first column of the first row, or null when no row comes back.
	 */
	private static String string(String sql, Object... params) throws Exception {
		List<String> values = strings(sql, params);
		return values.isEmpty() ? null : values.get(0);
	}

	/**
	 * The first column of every row as a string, in the result's order.
	 */
	private static List<String> strings(String sql, Object... params) throws Exception {
		try (PreparedStatement ps = db.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			List<String> values = new ArrayList<String>();
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					values.add(rs.getString(1));
			}
			return values;
		}
	}
}
