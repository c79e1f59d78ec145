package renterio.regman.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import algorithm.SampleCup;

import common.T;
import common.server.TestServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import modules.EntityFactory;
import modules.regman.iface.Post;
import modules.regman.iface.Revision;
import modules.regman.wrap.club.RegClubPostWrapper;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

/**
 * The actions on many team registrations at once (job 14), from the toolbar under the list: a
 * message to every listed club, and marking every new registration as read, which sends their
 * confirmation mails.
 */
public class BulkActionsTest {

	@Test
	public void aMessageGoesToEveryListedClubAndNewRegistrationsAreConfirmedAllAtOnce() throws Exception {
		SampleCup s = RegmanClient.cup(5);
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
				for (Text t : RegmanClient.all(dialog, Text.class)) {
					if (!t.isVisible() || !t.getEditable())
						continue;
					t.setText((t.getStyle() & SWT.MULTI) != 0 ? "Välkomna till cupen!" : "Välkomna");
				}
				client.whenShown(T.T("Bekräfta meddelande"), () -> client.click(IDialogConstants.OK_LABEL));
				client.click(T.T("Skicka"));
			});
			client.clickTip(T.T("Skicka massmeddelande"));
			assertEquals(7, mails("Välkomna", s));

			// every new registration is marked as read, with confirmation mails
			client.whenShell(T.T("Skicka bekräftelse-mejl"), () -> client.click(T.T("Ja, skicka automatiskt")));
			client.clickTip(T.T("Markera allt som läst"));
			client.until("the registrations read", () -> {
				for (RegClubPostWrapper rcpw : incoming)
					if (!((Post) EntityFactory.reload(rcpw.getPost())).wrap().statusMatches(Revision.Status.APPROVED))
						return false;
				return true;
			});
			for (RegClubPostWrapper rcpw : incoming)
				assertTrue(mailsTo(rcpw.getContactEmail()) > 1);
		} finally {
			client.close();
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

	private static int mailsTo(String email) throws Exception {
		try (Connection c = TestServer.connect(TestServer.DATABASE)) {
			PreparedStatement ps = c.prepareStatement("SELECT count(*) FROM public.mails WHERE receiverEmail = ?");
			ps.setString(1, email);
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getInt(1);
		}
	}
}
