package renterio.regman.manager.invoices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import algorithm.SampleCup;

import common.ProgressAdapter;
import common.T;
import common.server.TestServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import modules.cup.iface.Cup;
import modules.regman.iface.Invoice;
import modules.regman.impl.InvoiceImpl;
import modules.regman.impl.economy.Price;
import modules.regman.wrap.club.RegClubPostWrapper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.junit.Test;

import renterio.regman.manager.RegistrationsPart;
import renterio.regman.manager.RegmanClient;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel;

/**
 * The invoices of a cup that uses them (job 18): a club's registration is invoiced from its
 * economy tab, the invoice is mailed to the club, and it is listed under "Fakturor".
 */
public class InvoicesTest {

	@Test
	public void aRegistrationIsInvoicedMailedAndListed() throws Exception {
		SampleCup s = RegmanClient.cup(2);
		s.cup.addModule(Cup.Modules.invoices);
		s.cup.useModule(Cup.Modules.invoices);
		categoryPrice(s, 1500);
		final RegmanClient client = new RegmanClient(new RegistrationsPart(), s);
		try {
			openRegistration(client, 2, "Ekonomi");
			client.until("the economy tab", () -> client.shows(T.T("Fakturera allt")));
			final Button invoiceAll = (Button) client.find(T.T("Fakturera allt"));
			client.until("costs to invoice", () -> invoiceAll.isEnabled());
			client.click(T.T("Fakturera allt"));
			client.until("the invoice", () -> InvoiceImpl.getByEditionSubCup(s.edition, s.subCup).size() == 1);
			Invoice invoice = InvoiceImpl.getByEditionSubCup(s.edition, s.subCup).get(0);
			assertEquals(1500, invoice.getToPay(), 0.001);
			RegClubPostWrapper club = (RegClubPostWrapper) invoice.getRootPostWrapper();
			assertTrue(mails(club.getContactEmail()) > 0);

			client.click(T.T("Fakturor"));
			client.until("the invoice listed", () -> {
				for (String row : client.rows(client.shell))
					if (row.startsWith(invoice.getInvoiceNr() + " |"))
						return true;
				return false;
			});
		} finally {
			client.close();
		}
	}

	/**
	 * Adjusting the invoices of a registration (as "Fakturera allt" does) once all its costs are
	 * invoiced finishes and leaves its one invoice.
	 */
	@Test
	public void aRegistrationInvoicedInFullIsInvoicedAgain() throws Exception {
		SampleCup s = RegmanClient.cup(10);
		s.cup.addModule(Cup.Modules.invoices);
		s.cup.useModule(Cup.Modules.invoices);
		categoryPrice(s, 1500);
		RegClubPostWrapper club = s.form.getFormPosts().get(0);
		InvoiceUtil.adjustInvoice(club, new ProgressAdapter());
		assertTrue(InvoiceUtil.adjustInvoice(club, new ProgressAdapter()));
		assertEquals(1, InvoiceImpl.byRootPost(club).size());
	}

	/** Every team of the category costs the amount, as Settings, Kategorier saves it. */
	public static void categoryPrice(SampleCup s, double amount) throws Exception {
		SuperModel settings = new SuperModel(s.edition, s.subCup);
		settings.builtModel(CategoriesModel.class).getCurrent().get(0).price = new Price(amount, 0, 0);
		settings.manifest(new ProgressAdapter());
	}

	/**
	 * Opens the registration of the row in the team list of the registrations tab, on the tab of
	 * its viewer with the title.
	 */
	public static void openRegistration(RegmanClient client, int rows, String tab) throws Exception {
		final Table table = RegmanClient.all(client.shell, Table.class).get(0);
		client.until("the registrations", () -> table.getItemCount() == rows);
		table.setSelection(0);
		Event e = new Event();
		e.item = table.getItem(0);
		table.notifyListeners(SWT.Selection, e);
		client.until("the registration", () -> client.shows(T.T("Spara")));
		for (TabFolder folder : RegmanClient.all(client.shell, TabFolder.class)) {
			for (TabItem item : folder.getItems()) {
				if (item.getText().equals(tab)) {
					folder.setSelection(item);
					Event select = new Event();
					select.item = item;
					folder.notifyListeners(SWT.Selection, select);
					client.pump(500);
					return;
				}
			}
		}
		throw new AssertionError("no tab " + tab);
	}

	static int mails(String email) throws Exception {
		try (Connection c = TestServer.connect(TestServer.DATABASE)) {
			PreparedStatement ps = c.prepareStatement("SELECT count(*) FROM public.mails WHERE receiverEmail = ?");
			ps.setString(1, email);
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getInt(1);
		}
	}
}
