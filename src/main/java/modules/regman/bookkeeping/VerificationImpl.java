/*
 * Builds bookkeeping verifications, each a set of debit and credit rows per account, from an
 * organizer's invoices, payments and Stripe transfers, and loads them back from the
 * regman.verifications table. Each single-source or payment-list constructor creates the entity
 * through EntityFactory, links its source, which also sets the created date, adds rows through
 * debit, credit and receipt, and finally calls saveRows. saveRows nets the collected rows per
 * account and writes them as JSON. debit and credit move negative amounts to the opposite side and
 * drop zero amounts.
 */
package modules.regman.bookkeeping;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import common.Util;
import common.cache.Cached;
import common.cache.NoCup;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Organizer;
import modules.cup.impl.CupImpl;
import modules.cup.impl.OrganizerImpl;
import modules.regman.iface.Invoice;
import modules.regman.iface.economy.Order;
import modules.regman.iface.economy.OrganizerBookkeepingSettings;
import modules.regman.iface.economy.Payment;
import modules.regman.iface.economy.StripeTransfer;
import modules.regman.impl.InvoiceImpl;
import modules.regman.impl.economy.BookkeepingAccount;
import modules.regman.impl.economy.CupBookkeepingSettingsImpl;
import modules.regman.impl.economy.FormattedReceipt;
import modules.regman.impl.economy.OrderImpl;
import modules.regman.impl.economy.OrganizerBookkeepingSettingsImpl;
import modules.regman.impl.economy.PaymentImpl;
import modules.regman.impl.economy.Price;
import modules.regman.impl.economy.Receipt;
import modules.regman.impl.economy.StripeTransferImpl;
import modules.regman.impl.economy.VAT;

@EntityTable("regman.verifications")
@NoCup
@Taint(Taints.verification)
@Cached(Taints.verification)
public class VerificationImpl extends EntityImpl implements Verification {

	private static final long serialVersionUID = 198729348723L;

	private int organizerId;
	private int cupId;
	private String description;
	/**
	 * Epoch milliseconds copied from the linked invoice, payment or transfer date, or from the
	 * range end for a summed verification; getDate wraps it.
	 */
	private long created;
	/**
	 * Epoch milliseconds read from the table; getExportedDate wraps it, so a stored 0 yields a
	 * Date at the epoch.
	 */
	private long exportedAt;
	/**
	 * Working list: debit and credit append to it, and saveRows replaces its contents with one
	 * netted row per account before writing it.
	 */
	private List<VerificationRow> rows;
	private int invoiceId;
	private int paymentId;
	private int stripeTransferId;

	/**
	 * Every listed invoice, payment and transfer gets its own saved verification, in that order of
	 * kinds; an empty range yields an empty list.
	 */
	public static List<Verification> construct(Organizer organizer, Date start, Date end) {
		List<Invoice> invoices = InvoiceImpl.byOrganizer(organizer, start, end);
		List<Payment> payments = PaymentImpl.byOrganizer(organizer, start, end);
		List<StripeTransfer> transfers = StripeTransferImpl.byOrganizer(organizer, start, end);
		List<Verification> verifications = new ArrayList<>();
		for (Invoice i : invoices) {
			verifications.add(construct(i));
		}
		for (Payment p : payments) {
			verifications.add(construct(p));
		}
		for (StripeTransfer t : transfers) {
			verifications.add(construct(t));
		}
		return verifications;
	}

	/**
	 * One verification covering every payment in the range, dated at the end of the range, or
	 * null when the range holds no payment.
	 */
	public static Verification constructSum(Organizer organizer, Date start, Date end) {
		List<Payment> payments = PaymentImpl.byOrganizer(organizer, start, end);
		if (payments.isEmpty())
			return null;
		// construct(List, Date) reads the cup, organizer and settings from the first payment, so
		// the empty check above must come first.
		Verification v = VerificationImpl.construct(payments, end);
		return v;
	}

	/**
	 * The debit on _1511 is the amount to pay; the receipt's groups are credited without a VAT
	 * map, so each group's paid amount goes to its own account or to _3010.
	 */
	public static Verification construct(Invoice invoice) {
		VerificationImpl verification = EntityFactory.construct(VerificationImpl.class, invoice.getCup(), invoice.getCup().getOrganizer());
		verification.setInvoice(invoice);
		verification.debit(BookkeepingAccount._1511, invoice.getToPay());
		verification.receipt(invoice.getReceipt(), null);
		verification.saveRows();
		return verification;
	}

	/**
	 * Sums many payments into one verification dated at end; the list must not be empty because
	 * the first payment supplies cup, organizer and settings.
	 */
	public static Verification construct(List<Payment> payments, Date end) {
		VerificationImpl verification = EntityFactory.construct(VerificationImpl.class, payments.get(0).getCup(), payments.get(0).getCup().getOrganizer());
		verification.setSumPayment(payments, end);

		OrganizerBookkeepingSettings obs = OrganizerBookkeepingSettingsImpl.byOrganizer(payments.get(0).getCup().getOrganizer());
		CupBookkeepingSettingsImpl.byCup(payments.get(0).getCup());
		for (Payment payment : payments) {
			System.err.println(payment.getPost().wrap().getName().format("<'registrationNumber'> <'name'>"));
			if (payment.getPaymentMethod() == Payment.PaymentMethod.Stripe) {
				verification.receipt(payment.getReceipt(), obs.getBookkeepingAccountsVAT());
				Order o = OrderImpl.byPayment(payment);
				double fee = o.getFeeAmount();
				verification.debit(obs.getBookkeepingAccountCardFee(), fee);
				// Example: an order amount of 100 with a fee of 3 debits 3 to the card-fee account
				// and 97 to the payment-method account.
				verification.debit(obs.getBookkeepingAccountPayment(Util.coalesce(payment.getPaymentMethod(), Payment.PaymentMethod.Bank)), o.amount() - fee);
			} else {
				verification.receipt(payment.getReceipt(), obs.getBookkeepingAccountsVAT());
				verification.credit(BookkeepingAccount._2899, payment.rest());
				verification.debit(obs.getBookkeepingAccountPayment(Util.coalesce(payment.getPaymentMethod(), Payment.PaymentMethod.Bank)), payment.amount());
			}
		}
		verification.saveRows();
		return verification;
	}

	/**
	 * When invoices already cover the payment, the used part is credited to _1511, offsetting that
	 * invoice's debit there; otherwise the receipt itself is credited.
	 */
	public static Verification construct(Payment payment) {
		VerificationImpl verification = EntityFactory.construct(VerificationImpl.class, payment.getCup(), payment.getCup().getOrganizer());
		verification.setPayment(payment);
		List<Invoice> i = InvoiceImpl.byPayment(payment);
		if (!i.isEmpty()) {
			if (payment.getPaymentMethod() == Payment.PaymentMethod.Stripe) {
				verification.credit(BookkeepingAccount._1511, payment.used());
				Order o = OrderImpl.byPayment(payment);
				// Each order part gets its fee from Price.calculateFee; the fee total is debited
				// to _6570 and the rest of the order amount to _1934.
				double registrationFee = Price.calculateFee(o.getRegistrationAmount(), o.getRegistrationFee(), payment.getCurrency());
				double otherFee = Price.calculateFee(o.getOtherAmount(), o.getOtherFee(), payment.getCurrency());
				verification.debit(BookkeepingAccount._6570, registrationFee + otherFee);
				verification.debit(BookkeepingAccount._1934, o.amount() - registrationFee - otherFee);
			} else if (payment.amount() != 0) {
				verification.credit(BookkeepingAccount._1511, payment.used());
				// A positive rest is credited to _2899; a negative rest is credited to _1689,
				// which credit turns into a debit, e.g. rest -20 debits _1689 by 20; a zero rest
				// adds nothing.
				if (payment.rest() > 0) {
					verification.credit(BookkeepingAccount._2899, payment.rest());
				} else {
					verification.credit(BookkeepingAccount._1689, payment.rest());
				}
				verification.debit(BookkeepingAccount._1930, payment.amount());
			}
		} else {
			if (payment.getPaymentMethod() == Payment.PaymentMethod.Stripe) {
				verification.receipt(payment.getReceipt(), null);
				Order o = OrderImpl.byPayment(payment);
				// Fee is amount times rate divided by 1000, e.g. a registration amount of 500 at
				// rate 25 gives 12.5.
				double registrationFee = o.getRegistrationAmount() * o.getRegistrationFee() / 1000;
				double otherFee = o.getOtherAmount() * o.getOtherFee() / 1000;
				verification.debit(BookkeepingAccount._6570, registrationFee + otherFee);
				verification.debit(BookkeepingAccount._1934, o.amount() - registrationFee - otherFee);
			} else {
				verification.receipt(payment.getReceipt(), null);
				verification.credit(BookkeepingAccount._2899, payment.rest());
				verification.debit(BookkeepingAccount._1930, payment.amount());
			}
		}
		verification.saveRows();
		return verification;
	}

	/**
	 * Moves the transfer amount out of _1934 and into _1930; the verification has no cup, only the
	 * transfer's organizer.
	 */
	public static Verification construct(StripeTransfer transfer) {
		VerificationImpl verification = EntityFactory.construct(VerificationImpl.class, null, transfer.getOrganizer());
		verification.setStripeTransfer(transfer);
		verification.credit(BookkeepingAccount._1934, transfer.getAmount());
		verification.debit(BookkeepingAccount._1930, transfer.getAmount());
		verification.saveRows();
		return verification;
	}

	/**
	 * The TypeToken carries the generic element type so Gson can rebuild the JSON rows column as
	 * VerificationRow objects.
	 */
	public VerificationImpl(DataSet rs) {
		super(rs);
		this.organizerId = rs.getInt("organizerId");
		this.cupId = rs.getInt("cupId");
		this.description = rs.getString("description");
		this.created = rs.getLong("created");
		this.exportedAt = rs.getLong("exportedAt");
		this.invoiceId = rs.getInt("invoiceId");
		this.paymentId = rs.getInt("paymentId");
		this.stripeTransferId = rs.getInt("stripeTransferId");
		this.rows = rs.deserializeJson("rows", (List<VerificationRow>) new ArrayList<VerificationRow>(), (new TypeToken<List<VerificationRow>>() {
		}.getType()));
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public Cup getCup() {
		return EntityFactory.get(cupId, CupImpl.class);
	}

	@Override
	public Invoice getInvoice() {
		return EntityFactory.get(invoiceId, InvoiceImpl.class);
	}

	@Override
	public void setInvoice(Invoice invoice) {
		// Besides the link, created is overwritten with the invoice date; setPayment and
		// setStripeTransfer do the same with their source's date.
		easySet("invoiceId", invoice);
		easySet("created", invoice.getDate().getTime());
	}

	@Override
	public Payment getPayment() {
		return EntityFactory.get(paymentId, PaymentImpl.class);
	}

	@Override
	public void setPayment(Payment payment) {
		easySet("paymentId", payment);
		easySet("created", payment.getDate().getTime());
	}

	@Override
	public StripeTransfer getStripeTransfer() {
		return EntityFactory.get(stripeTransferId, StripeTransferImpl.class);
	}

	@Override
	public void setStripeTransfer(StripeTransfer transfer) {
		easySet("stripeTransferId", transfer);
		easySet("created", transfer.getDate().getTime());
	}

	@Override
	public Organizer getOrganizer() {
		return EntityFactory.get(organizerId, OrganizerImpl.class);
	}

	@Override
	public List<VerificationRow> getRows() {
		return rows;
	}

	@Override
	public Date getDate() {
		return new Date(created);
	}

	@Override
	public Date getExportedDate() {
		return new Date(exportedAt);
	}

	// Nets all rows per account into a single row and stores the result
	private void saveRows() {
		// Credits add and debits subtract per account; e.g. a debit of 100 and a credit of 30 on
		// one account net to -70, written back as a single debit of 70.
		Map<BookkeepingAccount, Double> rows = new HashMap<BookkeepingAccount, Double>();
		for (VerificationRow row : this.rows) {
			if (!rows.containsKey(row.account))
				rows.put(row.account, 0.0);
			if (row.credit != 0) {
				rows.put(row.account, rows.get(row.account) + row.credit);
			} else {
				rows.put(row.account, rows.get(row.account) - row.debit);
			}
		}
		// Rows are rebuilt in HashMap order, so their order is not stable, and accounts netting to
		// exactly 0 disappear; rows added after this call are not stored until it runs again.
		this.rows.clear();
		for (Map.Entry<BookkeepingAccount, Double> row : rows.entrySet()) {
			if (row.getValue() > 0) {
				this.rows.add(new VerificationRow(0, row.getValue(), row.getKey(), ""));
			} else if (row.getValue() < 0) {
				this.rows.add(new VerificationRow(-row.getValue(), 0, row.getKey(), ""));
			}
		}
		set("regman.verifications", "rows", new Gson().toJson(this.rows));
	}

	/**
	 * A null account throws; a negative amount becomes a credit of its absolute value, and a zero
	 * amount adds no row.
	 */
	private void debit(BookkeepingAccount bookkeepingAccount, double amount) {
		if (bookkeepingAccount == null)
			throw new NullPointerException();
		if (amount < 0) {
			credit(bookkeepingAccount, -amount);
		} else if (amount > 0) {
			rows.add(new VerificationRow(amount, 0, bookkeepingAccount, ""));
		}
	}

	/**
	 * Mirror of debit: a null account throws, a negative amount becomes a debit, and zero is
	 * ignored.
	 */
	private void credit(BookkeepingAccount bookkeepingAccount, double amount) {
		if (bookkeepingAccount == null)
			throw new NullPointerException();
		if (amount < 0) {
			debit(bookkeepingAccount, -amount);
		} else if (amount > 0) {
			rows.add(new VerificationRow(0, amount, bookkeepingAccount, ""));
		}
	}

	private void receipt(Receipt receipt, Map<Integer, BookkeepingAccount> vatMap) {
		if (vatMap != null) {
			// Iterates a copy so entries can be removed during the loop; the removals of accounts
			// "0000" or empty act on the caller's own map.
			for (Map.Entry<Integer, BookkeepingAccount> d : new HashMap<Integer, BookkeepingAccount>(vatMap).entrySet()) {
				if (d.getValue().account.equals("0000") || d.getValue().account.isEmpty()) {
					vatMap.remove(d.getKey());
				}
			}
		}
		boolean useVat = vatMap != null && !vatMap.isEmpty();
		FormattedReceipt fr = new FormattedReceipt(receipt);
		// Receipt lines are grouped per bookkeeping account; a group whose pivot is not an account
		// is booked on _3010.
		fr.groupBy(BookkeepingAccount.class);
		VAT totalVat = new VAT();
		for (FormattedReceipt child : fr.getChildren()) {
			Object _key = child.getPivotObject();
			BookkeepingAccount key = BookkeepingAccount._3010;
			if (_key instanceof BookkeepingAccount)
				key = (BookkeepingAccount) _key;
			if (useVat) {
				child.getReceipt().getVatAmount();
				throw new UnsupportedOperationException("");
			} else {
				// Without VAT accounts, each group's paid amount is credited in full to its
				// account.
				double amount = child.getReceipt().payed();
				credit(key, amount);
			}
		}
		vat(totalVat, vatMap);
	}

	/**
	 * Each rate's amount is credited to the mapped account, or to a new 2611 account labeled with
	 * the rate; e.g. rate 25 on 200 credits 50.
	 */
	private void vat(VAT totalVat, Map<Integer, BookkeepingAccount> vatMap) {
		for (Map.Entry<Integer, Double> vat : totalVat.entrySet()) {
			BookkeepingAccount ba = null;
			if (vatMap.containsKey(vat.getKey())) {
				ba = vatMap.get(vat.getKey());
			} else {
				ba = new BookkeepingAccount("2611", "Vat " + vat.getKey() + "%");
			}
			credit(ba, vat.getKey() * vat.getValue() / 100);
		}
	}

	@Override
	public List<Payment> getSumPayment() {
		return null;
	}

	@Override
	public void setSumPayment(List<Payment> payment, Date date) {
		// Only the date is kept: it becomes created, so a summed verification is dated at the
		// range end.
		easySet("created", date.getTime());
	}

}
