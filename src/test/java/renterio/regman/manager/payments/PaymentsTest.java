/*
 * Exercises payments in three ways against a test cup. The first test types one payment by hand,
 * then imports a generated BgMax file, then books the month's payments in the bookkeeping view.
 * The second test checks that a cost in öre is paid in full. The third test pays numbered invoices
 * through the invoice import task. Every BgMax file is built by bgMax from rec and pad as fixed
 * 80-character records and written into the rule's temporary folder.
 */
package renterio.regman.manager.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import algorithm.SampleCup;

import common.ProgressAdapter;
import common.T;

import common.server.TestServer;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import modules.EntityFactory;
import modules.common.impl.NationImpl;
import modules.cup.iface.Cup;
import modules.cup.impl.OrganizerImpl;
import modules.regman.iface.Invoice;
import modules.regman.iface.Post;
import modules.regman.iface.Revision;
import modules.regman.iface.economy.Payment;
import modules.regman.impl.InvoiceImpl;
import modules.regman.impl.PostImpl;
import modules.regman.impl.economy.BookkeepingAccount;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.RegClubTeamsWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import renterio.dialog.ProgressDialog_New;
import renterio.regman.manager.RegistrationsPart;
import renterio.regman.manager.bookkeeping.BookkeepingOverviewComposite;
import renterio.regman.manager.RegmanClient;
import renterio.regman.manager.invoices.InvoiceUtil;
import renterio.regman.manager.invoices.InvoicesTest;
import renterio.regman.manager.tasks.ImportBgInvoicePaymentsTask;
import renterio.regman.manager.tasks.ImportBgPaymentsProgressDialogListener;
import renterio.regman.manager.tasks.ImportBgPaymentsTask;
import renterio.settings.dialog.models.BookkeepingSettingsModel;
import renterio.settings.dialog.models.CupInvoiceSettingsModel;
import renterio.settings.dialog.models.SuperModel;

/**
 * The payments of a cup without invoices (job 19): one registered by hand on a registration's
 * economy tab, and one imported from a BgMax file by its OCR reference, as "Importera
 * betalningar" imports the file it is given; then the bookkeeping view (job 20) books them. And
 * a BgMax file paying the invoices of a cup with invoices.
 */
public class PaymentsTest {

	/**
	 * The rule gives each test a fresh folder and deletes it afterwards; newFile throws if the
	 * name already exists, so bgMax can run only once per test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aPaymentIsRegisteredByHandAndAnotherImportedFromABgMaxFile() throws Exception {
		SampleCup s = RegmanClient.cup(6);
		InvoicesTest.categoryPrice(s, 800);
		// With OCR enabled, each registration gets the OCR number that the imported payment later
		// quotes as its reference.
		s.form.isOCREnabled().set(true);
		s.cup.setOrganizer(OrganizerImpl.construct("Arrangören", "802000-0000", "", NationImpl.getByCode.getEntity("se")));
		// Settings, Bokföring: the organizer's accounts
		SuperModel settings = new SuperModel(s.edition, s.subCup);
		BookkeepingSettingsModel.BookkeepingSettingsTemplate accounts = settings.builtModel(BookkeepingSettingsModel.class).getCurrent().get(0);
		// Bank payments are booked on the account as the constant names it, then manifest saves
		// the settings just as the Settings dialog would.
		accounts.bookkeepingAccountsPayments.put(Payment.PaymentMethod.Bank, BookkeepingAccount._1930);
		settings.manifest(new ProgressAdapter());

		// amounts are typed as ClientMain's locale writes them
		Locale locale = Locale.getDefault();
		// The locale is switched before the client is built so its widgets format and parse
		// amounts with a Swedish decimal comma; the finally block restores it for later tests.
		Locale.setDefault(new Locale("sv"));
		final RegmanClient client = new RegmanClient(new RegistrationsPart(), s);
		try {
			// by hand: the whole cost of the registration, by its contact
			InvoicesTest.openRegistration(client, 6, T.T("Ekonomi"));
			List<RegClubPostWrapper> paying = new ArrayList<RegClubPostWrapper>();
			client.until("the economy tab", () -> client.shows(T.T("Lägg till betalning")));
			// The handler is registered before the click because the click is what opens the
			// dialog; OK accepts the amount the dialog fills in.
			client.whenShell(T.T("Ny betalning"), () -> client.click(IDialogConstants.OK_LABEL));
			client.click(T.T("Lägg till betalning"));
			// until repeats the lambda, so the list is cleared each time to avoid counting the
			// same registration twice.
			client.until("the payment", () -> {
				paying.clear();
				for (RegClubPostWrapper rcpw : s.form.getFormPosts())
					if (!rcpw.getMoneyWrapper().getPayments().isEmpty())
						paying.add(rcpw);
				return paying.size() == 1;
			});
			RegClubPostWrapper byHand = paying.get(0);
			// One team at the category price of 800 makes the whole cost, so the paid total is
			// 800.
			assertEquals(800, byHand.getMoneyWrapper().payed(), 0.001);

			// imported: 500 of another registration's 800, by its OCR number
			RegClubPostWrapper other = null;
			// With six registrations at least one differs from byHand, so other is set; the loop
			// keeps the last such registration.
			for (RegClubPostWrapper rcpw : s.form.getFormPosts())
				if (!rcpw.equals(byHand))
					other = rcpw;
			// The amount is given in öre, 18 digits wide: 50000 öre is 500 kronor. The last field
			// is the id that getPayment looks up below.
			File file = bgMax(new String[] { other.getOCRNumber(), "000000000000050000", "000000000042" });
			ProgressDialog_New pd = new ProgressDialog_New(new ImportBgPaymentsTask(file.getPath(), s.form));
			final List<String> messages = new ArrayList<String>();
			// The override keeps the base handling and also records the group of each message, so
			// the test can check which outcome was reported.
			pd.setListener(new ImportBgPaymentsProgressDialogListener(file.getPath(), true) {
				@Override
				public void handleMessage(ProgressDialog_New dialog, String group, common.ProgressListener.ProgressPriority priority, String message, java.io.Serializable object) {
					super.handleMessage(dialog, group, priority, message, object);
					messages.add(group);
				}
			});
			pd.open();
			pd.run();
			// Paying 500 of 800 leaves a deficit, so exactly one message arrives, in the group for
			// successful reads with a shortfall.
			assertEquals(Arrays.asList(T.T("Inläsningar som lyckats men som har underskott")), messages);
			RegClubPostWrapper imported = (RegClubPostWrapper) (EntityFactory.reload(other.getPost())).wrap();
			Payment payment = imported.getPayment("000000000042");
			assertEquals(500, payment.amount(), 0.001);
			assertEquals(Payment.PaymentMethod.BgMax, payment.getPaymentMethod());
			assertEquals(500, imported.getMoneyWrapper().payed(), 0.001);
			// Dialogs left open by the import are disposed so the next click finds the bookkeeping
			// view's button and nothing else.
			for (Shell shell : client.display.getShells())
				if (shell != client.shell)
					shell.dispose();

			// the bookkeeping view (developer context) books this month's payments on one verification
			Shell view = new Shell(client.display);
			view.setLayout(new FillLayout());
			BookkeepingOverviewComposite bookkeeping = new BookkeepingOverviewComposite(view, 0);
			bookkeeping.setSelectionHandler(client.sh);
			view.open();
			client.click("Skapa verifikationsposter");
			new File("test.txt").delete();
			view.dispose();
			// Both payments of this month end up on a single verification row for the cup.
			assertEquals(1, verifications(s));
		} finally {
			Locale.setDefault(locale);
			client.close();
		}
	}

	/**
	 * A registration of three teams at 99,90: "Lägg till betalning" fills in the whole cost, 299,70,
	 * which pays it.
	 */
	@Test
	public void aWholeCostInOreIsPaidByHand() throws Exception {
		SampleCup s = RegmanClient.cup(11);
		InvoicesTest.categoryPrice(s, 99.9);
		for (RegClubPostWrapper rcpw : s.form.getFormPosts()) {
			// Two more approved teams per registration make three teams in all, at 99,90 each.
			for (int i = 0; i < 2; i++) {
				TeamSubPostWrapper tspw = s.form.getTeamSubForm().createPost();
				tspw.setParent(rcpw);
				tspw.relateEntityPost(s.category.getCategory(), PostImpl.RelationTypes.TeamCategory);
				RegClubTeamsWrapper.calcAndSetSuffix(tspw);
				tspw.setStatus(Revision.Status.APPROVED);
				tspw.manifest();
			}
		}

		Locale locale = Locale.getDefault();
		Locale.setDefault(new Locale("sv"));
		final RegmanClient client = new RegmanClient(new RegistrationsPart(), s);
		try {
			InvoicesTest.openRegistration(client, 11, T.T("Ekonomi"));
			client.until("the economy tab", () -> client.shows(T.T("Lägg till betalning")));
			// A one-element array lets the lambda write back whether OK was enabled.
			final boolean[] accepted = new boolean[1];
			client.whenShell(T.T("Ny betalning"), () -> {
				accepted[0] = ((Button) client.find(IDialogConstants.OK_LABEL)).isEnabled();
				client.click(IDialogConstants.OK_LABEL);
			});
			client.click(T.T("Lägg till betalning"));
			assertTrue("the whole cost is refused as too little", accepted[0]);
			List<RegClubPostWrapper> paying = new ArrayList<RegClubPostWrapper>();
			client.until("the payment", () -> {
				paying.clear();
				for (RegClubPostWrapper rcpw : s.form.getFormPosts())
					if (!rcpw.getMoneyWrapper().getPayments().isEmpty())
						paying.add(rcpw);
				return paying.size() == 1;
			});
			// 3 × 99.9 = 299.7; the 0.001 tolerance absorbs the rounding of the double sum.
			assertEquals(299.7, paying.get(0).getMoneyWrapper().payed(), 0.001);
		} finally {
			Locale.setDefault(locale);
			client.close();
		}
	}

	/**
	 * The payments of a cup with invoices: two clubs invoiced ("Fakturera alla avgifter") are numbered
	 * from the series start of Settings, Fakturor, and a BgMax file that pays each invoice by its own
	 * reference, as "Importera betalningar" under Fakturor imports it, books each payment on its invoice.
	 */
	@Test
	public void aBgMaxFilePaysEachInvoiceByItsOwnReference() throws Exception {
		SampleCup s = RegmanClient.cup(9);
		s.cup.addModule(Cup.Modules.invoices);
		s.cup.useModule(Cup.Modules.invoices);
		InvoicesTest.categoryPrice(s, 1500);
		SuperModel settings = new SuperModel(s.edition, s.subCup);
		// Invoice numbers start at 7000, so the first club's invoice is 7000 and the second's
		// 7001.
		settings.builtModel(CupInvoiceSettingsModel.class).getCurrent().get(0).invoiceNrStart = 7000;
		settings.manifest(new ProgressAdapter());

		List<Invoice> invoices = new ArrayList<Invoice>();
		List<String[]> payments = new ArrayList<String[]>();
		for (RegClubPostWrapper club : s.form.getFormPosts()) {
			// Only the first two clubs are invoiced and paid.
			if (invoices.size() == 2)
				break;
			InvoiceUtil.adjustInvoice(club, new ProgressAdapter());
			Invoice invoice = InvoiceImpl.byRootPost(club).get(0);
			// The size is read before the add, so it is the invoice's position in the series.
			assertEquals(7000 + invoices.size(), invoice.getInvoiceNr());
			invoices.add(invoice);
			// The amount is turned into öre and padded to 18 digits, so 1500 becomes
			// 000000000000150000. The id is built after the add, giving 000000000071 and
			// 000000000072.
			payments.add(new String[] { invoice.getReference(), String.format("%018d", Math.round(invoice.getToPay() * 100)), "00000000007" + invoices.size() });
		}
		// Distinct references are what let the import match each payment to its own invoice.
		assertNotEquals(invoices.get(0).getReference(), invoices.get(1).getReference());

		// Here the task runs directly, with no dialog, over the whole cup rather than over one
		// form.
		new ImportBgInvoicePaymentsTask(bgMax(payments.toArray(new String[0][])).getPath(), s.cup).run(new ProgressAdapter());
		for (Invoice invoice : invoices)
			assertEquals(invoice.getToPay(), EntityFactory.reload(invoice).getPayed(), 0.001);
	}

	/**
	 * Counts the verification rows stored for the cup in the test database.
	 */
	private static int verifications(SampleCup s) throws Exception {
		try (Connection c = TestServer.connect(TestServer.DATABASE)) {
			PreparedStatement ps = c.prepareStatement("SELECT count(*) FROM regman.verifications WHERE cupId = ?");
			ps.setInt(1, s.cup.getId());
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getInt(1);
		}
	}

	/** A BgMax file of one deposit with the payments (reference, amount in öre, id), as Bankgirot writes it. */
	private File bgMax(String[]... payments) throws Exception {
		File f = tmp.newFile("bgmax.txt");
		List<String> lines = new ArrayList<String>(Arrays.asList(
				rec("01", pad("BGMAX", 20), "01", "20300115083000123456", "P"),
				rec("05", "0050501055", "0000000000", "SEK")));
		long total = 0;
		for (String[] payment : payments) {
			lines.add(rec("20", "0009912346", pad(payment[0], 25), payment[1], "2", "1", payment[2], "0"));
			lines.add(rec("26", pad("Betalande klubb", 35)));
			// The total is the sum of the öre amounts; two invoices of 150000 give 300000.
			total += Long.parseLong(payment[1]);
		}
		// Eight digits wide, so a single payment is written as 00000001.
		String count = String.format("%08d", payments.length);
		lines.add(rec("15", pad("12345678901", 35), "20300115", "00001", String.format("%018d", total), "SEK", count, " "));
		lines.add(rec("70", count, "00000000", "00000000", "00000001"));
		// The text is encoded as Windows-1252 rather than the platform default.
		Files.write(f.toPath(), lines, Charset.forName("Windows-1252"));
		return f;
	}

	/**
	 * Joins the fields with no separator and pads the result to 80 characters; a longer result is
	 * kept as it is.
	 */
	private static String rec(String... fields) {
		StringBuilder sb = new StringBuilder();
		for (String field : fields)
			sb.append(field);
		return pad(sb.toString(), 80);
	}

	/**
	 * Pads with trailing spaces up to n; a string already n or more characters long is returned
	 * unchanged.
	 */
	private static String pad(String s, int n) {
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < n)
			sb.append(' ');
		return sb.toString();
	}
}
