package renterio.regman.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import algorithm.SampleCup;

import common.ProgressAdapter;
import common.T;
import common.mail.util.Receiver;
import common.name.Name;
import common.server.TestServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.common.iface.messages.MessageTemplate;
import modules.regman.CheckinSMS;
import modules.regman.iface.Post;
import modules.regman.iface.Revision;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.regman.wrap.team.TeamTeamleaderSubPostWrapper;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.Test;

import renterio.FormatTextManager;

/**
 * The actions on many team registrations at once (job 14), from the toolbar under the list: a
 * message to every listed club, and marking every new registration as read, which sends their
 * confirmation mails.
 */
public class BulkActionsTest {

	@Test
	public void aMessageGoesToEveryListedClubAndNewRegistrationsAreConfirmedAllAtOnce() throws Exception {
		SampleCup s = RegmanClient.cup(5);
		// the form does not confirm registrations itself (Settings, confirmation mail)
		s.form.shouldSendConfirmation().set(false);
		List<RegClubPostWrapper> incoming = new ArrayList<RegClubPostWrapper>();
		incoming.add(TeamRegistrationsTest.newRegistration(s, "Första nya"));
		incoming.add(TeamRegistrationsTest.newRegistration(s, "Andra nya"));

		final RegmanClient client = new RegmanClient(new RegistrationsPart(), s);
		try {
			final Table table = RegmanClient.all(client.shell, Table.class).get(0);
			client.until("the registrations", () -> table.getItemCount() == 7);

			// a message to the listed clubs
			client.whenShell(T.T("Skicka meddelande"), () -> {
				Shell dialog = client.window(T.T("Skicka meddelande"));
				List<FormatTextManager> texts = RegmanClient.all(dialog, FormatTextManager.class);
				texts.get(0).setText("Välkomna");
				texts.get(1).setText("Välkomna till cupen!");
				client.whenShown(T.T("Bekräfta meddelande"), () -> client.click(IDialogConstants.OK_LABEL));
				client.click(T.T("Skicka"));
			});
			client.clickTip(T.T("Skicka massmeddelande"));
			assertEquals(7, mails("Välkomna", s));

			// every new registration is marked as read, after the question about their confirmation
			// mails (which the club form leaves unsent)
			final boolean[] asked = new boolean[1];
			client.whenShell(T.T("Skicka bekräftelse-mejl"), () -> {
				asked[0] = true;
				client.click(T.T("Ja, skicka automatiskt"));
			});
			client.clickTip(T.T("Markera allt som läst"));
			client.until("the registrations read", () -> {
				for (RegClubPostWrapper rcpw : incoming)
					if (!EntityFactory.reload(rcpw.getPost()).wrap().statusMatches(Revision.Status.APPROVED))
						return false;
				return true;
			});
			assertTrue(asked[0]);
		} finally {
			client.close();
		}
	}

	/**
	 * A message in the teams' situation, as a group's "Skicka meddelanden..." sends it, greets each
	 * receiver by the name placeholders that the situation offers.
	 */
	@Test
	public void aTeamMessageGreetsItsReceiverByName() {
		Receiver leader = Receiver.fromEmail(null, "Anna Berg", "anna@klubben.test", null);
		Name name = MessageTemplate.MessageSituation.Team.getHandler().getName(leader, new Entity[0]);
		assertEquals("Hej Anna (Anna Berg)", name.format("Hej <'person.firstName' format='up'> (<'person.name'>)"));
	}

	/**
	 * The check-in SMS, sent for one club's contact email alone, reaches that club's team leaders
	 * and no other club's.
	 */
	@Test
	public void aCheckinSMSForOneContactReachesOnlyThatClubsLeaders() throws Exception {
		SampleCup s = RegmanClient.cup(5);
		for (RegClubPostWrapper rcpw : s.form.getFormPosts().without("removed")) {
			for (TeamSubPostWrapper tspw : rcpw.getTeams().without("removed")) {
				TeamTeamleaderSubPostWrapper leader = tspw.addTeamleader("Ledare " + rcpw.getContactName());
				leader.setPhone("070-123 45 67");
				leader.setStatus(Revision.Status.PENDING);
			}
		}
		CheckinSMS.send(s.edition, s.subCup, new ProgressAdapter(), "klubb1@" + s.cup.getAlphaName() + ".test");
		try (Connection c = TestServer.connect(TestServer.DATABASE)) {
			PreparedStatement ps = c.prepareStatement("SELECT receiverName FROM public.messages WHERE senderCupId = ? AND textMailPath = 'CheckinSMS'");
			ps.setInt(1, s.cup.getId());
			ResultSet rs = ps.executeQuery();
			List<String> names = new ArrayList<String>();
			while (rs.next())
				names.add(rs.getString(1));
			assertEquals(Arrays.asList("Ledare Kontakt 1"), names);
		}
	}

	private static int mails(String subject, SampleCup s) throws Exception {
		try (Connection c = TestServer.connect(TestServer.DATABASE)) {
			PreparedStatement ps = c.prepareStatement("SELECT count(*) FROM public.mails WHERE subject = ? AND receiverEmail LIKE ?");
			ps.setString(1, subject);
			ps.setString(2, "%@" + s.cup.getAlphaName() + ".test");
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getInt(1);
		}
	}
}
