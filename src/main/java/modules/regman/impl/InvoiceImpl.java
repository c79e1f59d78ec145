/*
 * Stores invoices for a registration root post and answers questions about them: rows, payments,
 * sending, due dates and whether card payment is allowed. The static construct method creates the
 * invoice entity, fixes its due date and reference, writes one row per invoiced money and then
 * stores the summed VAT and total; on any failure it removes the half-built invoice. The static
 * Query fields hold the SQL, and their Cached/Taint annotations tie results to cache keys. Most
 * keys are per root post, matching getChangeCacheKey, getRemoveCacheKey and getCreateCacheKey.
 * Payment methods write through two stored functions, one for invoice-level and one for
 * money-level payment totals, and the read queries sum those relations.
 */
package modules.regman.impl;

import common.OCR;
import common.Util;
import common.cache.CacheKey;
import common.cache.Cached;
import common.cache.CachedId;
import common.cache.NoCup;
import common.cache.Taint;
import common.cache.TaintId;
import common.cache.Taints;
import common.context.Context;
import common.log.Logga;
import common.mail.UrlShortener;

import db.DataSet;
import db.Filter;
import db.Query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.Currency;
import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.common.impl.CurrencyImpl;
import modules.common.impl.EntityImpl;
import modules.common.impl.LanguageImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.Organizer;
import modules.cup.iface.SubCup;
import modules.cup.impl.CupImpl;
import modules.cup.impl.EditionImpl;
import modules.cup.impl.SubCupImpl;
import modules.regman.ExternalEconomyMail;
import modules.regman.iface.CupInvoiceSettings;
import modules.regman.iface.Invoice;
import modules.regman.iface.Post;
import modules.regman.iface.RenderedInvoice;
import modules.regman.iface.economy.Money;
import modules.regman.iface.economy.Payment;
import modules.regman.impl.economy.FormattedReceipt;
import modules.regman.impl.economy.MoneyImpl;
import modules.regman.impl.economy.PaymentSettingsImpl;
import modules.regman.impl.economy.Receipt;
import modules.regman.impl.economy.VAT;
import modules.regman.invoice.AggregatedInvoiceRow;
import modules.regman.invoice.InvoiceException;
import modules.regman.invoice.InvoiceRowKey;
import modules.regman.invoice.PostInvoiceRow;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.web.core.rest.reg.RegClubPostResource;

@EntityTable("regman.invoices")
@Taint(Taints.invoice)
@Cached(Taints.invoice)
public class InvoiceImpl extends EntityImpl implements Invoice {

	/**
	 * Builds and persists a complete invoice from precomputed rows keyed by post, money and money
	 * type. The test-mode flag is copied from the root post. Any exception is wrapped in
	 * InvoiceException after the new invoice is removed, so callers never get a partly written
	 * invoice back.
	 */
	public static InvoiceImpl construct(int currencyId, int languageId, int rootPostId, int cupId, int editionId, int subCupId, int dueDays,
			Date dueDate, Map<InvoiceRowKey, PostInvoiceRow> postRows) throws InvoiceException {

		InvoiceImpl invoice = null;

		try {

			PostImpl p = EntityFactory.get(rootPostId, PostImpl.class);
			boolean testMode = p.isTestMode();
			// The argument order here is relied on by getCreateCacheKey, which reads index 2 as
			// the root post id.
			invoice = EntityFactory.construct(InvoiceImpl.class, currencyId, languageId, rootPostId, cupId, editionId, subCupId,
					testMode ? 1 : 0);

			// setDueDays also writes dueDate as now plus the given days, so an explicit due date
			// must be written after setDueDays(0) or it would be overwritten with today.
			due: {
				Util.DueDate _dueDate = Util.calculateDueDate(dueDays, dueDate);
				if (_dueDate.isDueDate()) {
					invoice.setDueDays(0);
					invoice.easySet("dueDate", _dueDate.getDueDate().getTime());
				} else {
					invoice.setDueDays(_dueDate.getDueDays());
				}
			}


			// Must run after the entity exists, because an OCR reference is derived from the
			// invoice number.
			invoice.generateReference();

			VAT totalVat = new VAT();
			double totalAmount = 0;

			// Each row adds its VAT and amount to the invoice totals. For example, rows of 300 and
			// 200 give toPay 500. An empty map yields an invoice with toPay 0 and no rows.
			for (Map.Entry<InvoiceRowKey, PostInvoiceRow> entry : postRows.entrySet()) {
				int postId = entry.getKey().postId;
				int moneyId = entry.getKey().moneyId;
				Money.MoneyType type = entry.getKey().type;
				PostInvoiceRow row = entry.getValue();
				totalVat.addAmount(row.vat);
				totalAmount += row.amount;

				// Eleven SQL placeholders are filled from the first eleven arguments. The trailing
				// rootPostId sits at index 11, the index named by @TaintId(11), so the
				// per-root-post cache entry is tainted.
				query_insertRelInvoicePostRow.executeQuery(invoice.getId(), postId, moneyId, type, row.newCount, row.newSingleAmount,
						row.oldCount,
						row.oldSingleAmount, row.discounts, row.vatPercentage, row.noVatLimit, rootPostId);
			}

			invoice.setVAT(totalVat);
			invoice.setToPay(totalAmount);

			return invoice;
		} catch (Exception e) {
			// Cleanup failure is reported instead of the original cause, since the invoice may
			// then still exist.
			try {
				if (invoice != null) {
					invoice.remove();
				}
			} catch (Exception e1) {
				Logga.Crash(e1);
				throw new InvoiceException("Failed when removing failed invoice with id = " + invoice, e1);
			}
			throw new InvoiceException(e);
		}

	}

	public static List<Invoice> byRootPost(RegClubPostWrapper post)  {
		return query_byRootPost.getEntities(Invoice.class, post);
	}

	/**
	 * Returns list of invoices, excluding the ones that are cancelled
	 */
	public static List<Invoice> byMoneyWithoutCancelled(MoneyImpl m) {
		// The money's post ancestor is passed at index 1, the cached id for this query. The
		// converter returns null for cancelled invoices, which the filter drops, as the method
		// comment states.
		List<Invoice> invoices = query_byMoney.getEntities(Invoice.class, m, m.getPost().getAncestor());
		return Util.filterList(invoices, new Util.Converter<Invoice, Invoice>() {

			@Override
			public Invoice convert(Invoice s) {
				if (s.getStatus() == InvoiceStatus.CANCELLED) {
					return null;
				}
				return s;
			}
		});
	}

	/**
	 * Retrieve all references from root posts form id
	 */
	@Cached(Taints.invoice)
	@Filter("postId=%d")
	public static final Query query_byRootPostBulk = new Query(InvoiceImpl.class, 12,
			"SELECT posts.id AS postId, array_agg(invoices.reference) AS references " +
					"FROM regman.invoices, regman.posts " +
					"WHERE invoices.rootpostid = posts.id " +
					"AND posts.formId = %d " +
					"GROUP BY posts.id"
	);
	/**
	 * Only the first result row is read; a form with no invoices for the post gives an empty list.
	 * The Postgres array text in references is split into separate strings.
	 */
	public static List<String> referencesByRootPostBulk(RegClubPostWrapper post) {
		// The first argument fills the @Filter placeholder and the form id fills the SQL, so the
		// grouped result over the whole form is narrowed to this post.
		DataSet ds = query_byRootPostBulk.runQuery(post, post.getPost().getFormId());
		if (ds.next()) {
			return Arrays.asList(Util.psql_toStringArray(ds.getString("references")));
		}
		return Collections.emptyList();
	}

	/**
	 * Same cancellation filter as byMoneyWithoutCancelled, but selecting by root post instead of
	 * by money.
	 */
	public static List<Invoice> byRootPostWithoutCancelled(RegClubPostWrapper post)  {
		List<Invoice> invoices = query_byRootPost.getEntities(Invoice.class, post);
		return Util.filterList(invoices, new Util.Converter<Invoice, Invoice>() {

			@Override
			public Invoice convert(Invoice s) {
				if (s.getStatus() == InvoiceStatus.CANCELLED) {
					return null;
				}
				return s;
			}
		});
	}


	public static List<Invoice> byPayment(Payment p) {
		// The payment's post is passed as the cached id at index 1.
		return byPayment.getEntities(Invoice.class, p, p.getPost());
	}

	public static Invoice byReference(String reference, Cup cup) {
		return (Invoice) query_byReference.getEntity(reference, cup);
	}

	/**
	 * Only key.moneyId is used, so rows for that money across all posts and types are aggregated.
	 * The SQL counts rows on invoices whose status is ACTIVE only.
	 */
	public static AggregatedInvoiceRow getInvoiced(InvoiceRowKey key) {
		DataSet ds = query_getInvoicePostRowsByKey.runQuery(key.moneyId);
		List<PostInvoiceRow> rows = new ArrayList<>();
		while (ds.next()) {
			rows.add(new PostInvoiceRow(ds));
		}
		return AggregatedInvoiceRow.aggregated(rows);
	}

	public static List<Invoice> byOrganizer(Organizer organizer, Date start, Date end) {		//NOCUP
		// Dates are compared as epoch milliseconds and both bounds are exclusive.
		return query_byOrganizer.getEntities(Invoice.class, organizer, start.getTime(), end.getTime());
	}

	/**
	 * Marked NoCup because it spans every cup of an organizer rather than the current cup.
	 */
	@Taint(Taints.invoice)
	@NoCup
	private static final Query query_byOrganizer = new Query(InvoiceImpl.class, 987134,
			" SELECT i.* " +
					"FROM regman.entityView_invoices AS i, regman.posts AS p, regman.cupForms AS cf, cm.editions AS e, cm.cups AS c" +
					"\tWHERE c.organizerId = %d " +
					"AND e.cupId = c.id " +
					"AND e.id = cf.editionId " +
					"AND cf.id = p.formId " +
					"AND p.id = i.rootPostId " +
					"\tAND i.date > %d AND i.date < %d");

	/**
	 * Adds money rows to an invoice
	 */
	@Taint(Taints.invoice_postId)
	@TaintId(11)
	private static final Query query_insertRelInvoicePostRow = new Query(InvoiceImpl.class, 1,
			"INSERT INTO regman.rel_invoicePosts " +
					" (invoiceId, postId, moneyId, moneyType, newCount, newSingleAmount, oldCount, oldSingleAmount, discounts, vatPercentage, noVatLimit)" +
					"VALUES (%d, %d, %d, '%s',  %d, %f, %d, %f, %f, %d, %f)"
	);

	/**
	 * For table rel_invoicePosts
	 */
	@Cached(Taints.invoice)
	private static final Query query_getInvoicePostRowsByKey = new Query(InvoiceImpl.class, 2,
			"SELECT ip.* FROM regman.rel_invoicePosts AS ip, regman.invoices AS i " +
					"\t\tWHERE moneyId = %d " +
					"\t\t\tAND i.id = ip.invoiceId AND i.status = 'ACTIVE'"
	);

	/**
	 * The root post id is passed at index 1 purely as the cache id.
	 */
	@Cached(Taints.invoice_postId)
	@CachedId(1)
	private static final Query query_getInvoiceRows = new Query(InvoiceImpl.class, 3,
			"SELECT * FROM regman.rel_invoicePosts WHERE invoiceId = %d"
	);

	/**
	 * Results are ordered by invoice number.
	 */
	@Cached(Taints.invoice_postId)
	@CachedId(0)
	private static final Query query_byRootPost = new Query(InvoiceImpl.class, 4,
			"SELECT * FROM regman.entityview_invoices WHERE rootPostId = %d ORDER BY invoiceNr"
	);

	/**
	 * Index 4 of the arguments is the root post id used as the taint id.
	 */
	@Taint(Taints.invoice_postId)
	@TaintId(4)
	private static final Query payInvoice = new Query(InvoiceImpl.class, 5,
			"SELECT regman.relate_invoicePayments(0,%d,%d,%d,%s)"
	);

	@Taint(Taints.invoice_postId)
	@TaintId(4)
	private static final Query increaseInvoicePayment = new Query(InvoiceImpl.class, 59911,
			"SELECT regman.increase_invoicePayments(0,%d,%d,%d,%s)"
	);

	/**
	 * With four arguments (money, payment, amount, root post), index 3 is the root post id for
	 * both money and payment taints.
	 */
	@Taint({Taints.money_postId, Taints.payment_postId})
	@TaintId({3,3})
	private static final Query increaseMoneyPayment = new Query(InvoiceImpl.class, 6,
			"SELECT regman.increase_moneyPayments(0,%d,%d,%s)"
	);

	/**
	 * Callers pass the invoice, the money and then the root post id as the cached id at index 2.
	 * COALESCE makes the sum 0 rather than null when nothing is paid.
	 */
	@Cached({Taints.invoice_postId, Taints.money_postId, Taints.payment_postId})
	@CachedId({2,2,2})
	public static final Query getSingleMoneyPayed = new Query(InvoiceImpl.class, 7,
			"SELECT COALESCE(SUM(amount),0) FROM regman.rel_invoicePayments WHERE invoiceId = %d AND moneyId = %d\n"
	);

	@Cached({Taints.invoice_postId, Taints.money_postId, Taints.payment_postId})
	@CachedId({2,2,2})
	public static final Query getAllSingleMoneyPayments = new Query(InvoiceImpl.class, 9997,
			"SELECT payments.*, rel_invoicePayments.amount AS amountPayed " +
			"\t\tFROM regman.rel_invoicePayments, regman.payments " +
			"\t\tWHERE payments.id =  rel_invoicePayments.paymentId AND " +
			"\t\t\t  rel_invoicePayments.invoiceId = %d AND " +
			"\t\t\t  rel_invoicePayments.moneyId = %d\n"
	);

	@Cached({Taints.invoice_postId, Taints.money_postId, Taints.payment_postId})
	@CachedId({2,2,2})
	public static final Query getSinglePaymentPayed = new Query(InvoiceImpl.class, 1231237,
			"SELECT COALESCE(SUM(amount),0) FROM regman.rel_invoicePayments WHERE invoiceId = %d AND paymentId = %d\n"
	);

	@Cached({Taints.invoice_postId, Taints.money_postId, Taints.payment_postId})
	@CachedId({1,1,1})
	private static final Query getTotalPayed = new Query(InvoiceImpl.class, 8,
			"SELECT sum(amount) FROM regman.rel_invoicePayments WHERE invoiceId = %d"
	);

	@Cached({Taints.invoice, Taints.money, Taints.payment})
	@Filter("invoiceId=%d")
	private static final Query getTotalPayed_bulk = new Query(InvoiceImpl.class, 10,
			"SELECT sum(amount), invoiceid FROM regman.rel_invoicePayments, regman.invoices WHERE invoiceid=invoices.id AND invoices.editionid = %d GROUP BY invoiceid"
	);

	@Cached(Taints.invoice)
	private static final Query query_byReference = new Query(InvoiceImpl.class, 345477,
			"SELECT * FROM regman.entityview_invoices WHERE reference = '%s' AND cupId = %d"
	);

	/**
	 * Newest due date first.
	 */
	@Cached(Taints.invoice)
	private static final Query query_byEditionSubCup = new Query(InvoiceImpl.class, 3455001,
			"SELECT * FROM regman.entityView_invoices WHERE editionId = %d AND subCupId = %d ORDER BY dueDate DESC"
	);

	public static List<Invoice> getByEditionSubCup(Edition ed, SubCup sc) {
		return query_byEditionSubCup.getEntities(Invoice.class, ed, sc);
	}

	/**
	 * Counts messages whose attachments are rendered versions of each invoice in the edition,
	 * along with the latest send date. isSent and getLastSent read the row for one invoice.
	 */
	@Cached({Taints.invoice, Taints.message})
	@Filter("invoiceId=%d")
	private static final Query query_getInvoiceAttachmentCount = new Query(InvoiceImpl.class, 11,
			"SELECT count(*) AS sentCount, "
			+ "max(m.sentDate) AS lastSentDate, "
			+ "invoiceId "
			+ " FROM regman.renderedinvoices AS ri, regman.invoices AS i, messageAttachments AS ma, messages AS m "
			+ " WHERE ri.invoiceId = i.id "
			+ " AND i.editionId = %d "
			+ " AND ma.sourceentityid = ri.id "
			+ " AND m.id = ma.messageId GROUP BY invoiceId"
	);

	/**
	 * Finds a payment with the given bank giro reference that is linked to the invoice.
	 */
	@Cached({Taints.invoice_postId, Taints.payment_postId})
	@CachedId({2,2})
	public static final Query getBgPayment = new Query(InvoiceImpl.class, 1299237,
			"SELECT p.* FROM regman.payments AS p, regman.rel_invoicePayments AS ip WHERE ip.invoiceId = %d AND ip.paymentId = p.id AND p.bgReference = '%s'"
	);

	/**
	 * DISTINCT is needed because one payment can have several rel_invoicePayments rows, for
	 * example one per money, on the same invoice.
	 */
	@Cached({Taints.invoice_postId, Taints.payment_postId})
	@CachedId({1,1})
	public static final Query byPayment = new Query(InvoiceImpl.class, 12346688,
			"SELECT DISTINCT(i.*) FROM regman.invoices AS i, regman.rel_invoicePayments AS ip WHERE ip.invoiceId = i.id AND ip.paymentId = %d"
	);

	@Cached({Taints.invoice_postId, Taints.money_postId})
	@CachedId({1,1})
	private static final Query query_byMoney = new Query(InvoiceImpl.class, 4132,
			"SELECT i.* FROM regman.entityview_invoices AS i, regman.rel_invoicePosts AS rel WHERE i.id = rel.invoiceId AND rel.moneyId = %d ORDER BY invoiceNr"
	);

	@Filter("invoiceId = %d")
	@Cached({Taints.invoice, Taints.post})
	private static final Query query_rootPosts = new Query(InvoiceImpl.class, 419932,
			"SELECT p.*, i.id AS invoiceId FROM regman.posts AS p, regman.invoices AS i WHERE i.rootPostId = p.id AND i.editionId = %d"
	);



	private static final long serialVersionUID = 1631301404298173460L;

	/**
	 * Creation time in epoch milliseconds.
	 */
	private long date;

	private int invoiceNr;
	private InvoiceStatus status;
	private boolean usesOCR;
	private String reference;
	/**
	 * Epoch milliseconds, written by setDueDays or by construct when an explicit date is given.
	 */
	private long dueDate;
	private int dueDays;
	/**
	 * Stored as JSON in the vat column.
	 */
	private VAT vat;
	private double toPay;

	private int currencyId;
	private int languageId;
	private int rootPostId;
	private int cupId;
	private int editionId;
	private int subCupId;

	private String recipientEmail;
	private String recipientName;

	private boolean testMode;

	/**
	 * Maps one row of the invoice view; vat is deserialized from JSON, and status must match an
	 * enum constant exactly.
	 */
	public InvoiceImpl(DataSet rs) {
		super(rs);

		date = rs.getLong("date");
		invoiceNr = rs.getInt("invoiceNr");
		status = rs.getEnumStrict("status", InvoiceStatus.class);
		reference = rs.getString("reference");
		usesOCR = rs.isTrue("useOCR");
		dueDate = rs.getLong("dueDate");
		dueDays = rs.getInt("dueDays");
		vat = rs.deserializeJson("vat", null, VAT.class);
		toPay = rs.getDouble("toPay");

		currencyId = rs.getInt("currencyId");
		languageId = rs.getInt("languageId");
		rootPostId = rs.getInt("rootPostId");
		cupId = rs.getInt("cupId");
		editionId = rs.getInt("editionId");
		subCupId = rs.getInt("subCupId");

		recipientEmail = rs.getString("recipientEmail");
		recipientName = rs.getString("recipientName");

		testMode = rs.isTrue("testMode");
	}

	/**
	 * The invoice number must be known for this to work
	 */
	private void generateReference() throws OCR.OCRException {

		// With OCR the reference is built from the cup's prefix, length and control-digit method
		// around the invoice number. Otherwise the bare invoice number is used as the reference.
		CupInvoiceSettings settings = CupInvoiceSettingsImpl.byCup(getCup());

		if (settings.shouldUseOCR()) {
			String ref = OCR.make(settings.getOcrPrefix(), settings.getOcrLength(), settings.getOcrControlMethod(), "" + getInvoiceNr());
			easySet("reference", ref);
			easySet("usesOCR", true);
		} else {
			easySet("reference", "" + invoiceNr);
			easySet("usesOCR", false);
		}

	}

	@Override
	public Date getDate() {
		return new Date(date);
	}

	@Override
	public int getInvoiceNr() {
		return invoiceNr;
	}

	@Override
	public InvoiceStatus getStatus() {
		return status;
	}

	@Override
	public void setStatus(InvoiceStatus status) {
		easySet("status", status);
	}

	@Override
	public String getReference() {
		return reference;
	}

	@Override
	public Date getDueDate() {
		return new Date(dueDate);
	}

	/**
	 * Computes the due date from the current moment in the default time zone, keeping the time of
	 * day. For example, 30 gives exactly 30 calendar days from now.
	 */
	private void setDueDays(int dueDays) {
		easySet("dueDays", dueDays);

		Calendar dueDate = Calendar.getInstance();
		dueDate.add(Calendar.DATE, dueDays);
		easySet("dueDate", dueDate.getTimeInMillis());
	}

	@Override
	public VAT getVAT() {
		return vat;
	}

	private void setVAT(VAT vat) {
		easySetJson("vat", vat);
	}

	@Override
	public double getToPay() {
		return toPay;
	}

	@Override
	public double getLeftToPay() {
		// Can go negative when more has been paid than toPay.
		return toPay - getPayed();
	}

	public void setToPay(double toPay) {
		easySet("toPay", toPay);
	}

	@Override
	public Currency getCurrency() {
		return EntityFactory.get(currencyId, CurrencyImpl.class);
	}

	@Override
	public Language getLanguage() {
		return EntityFactory.get(languageId, LanguageImpl.class);
	}

	@Override
	public PostWrapper getRootPostWrapper() {
		return getRootPost().wrap();
	}

	@Override
	public Post getRootPost() {
		// Queries root posts for the whole edition and lets the filter keep the one for this
		// invoice.
		return (Post) query_rootPosts.getEntity(this, editionId);
	}

	@Override
	public Cup getCup() {
		return EntityFactory.get(cupId, CupImpl.class);
	}

	@Override
	public Edition getEdition() {
		return EntityFactory.get(editionId, EditionImpl.class);
	}

	@Override
	public SubCup getSubCup() {
		return EntityFactory.get(subCupId, SubCupImpl.class);
	}

	@Override
	public int getDueDays() {
		return dueDays;
	}

	@Override
	public Map<InvoiceRowKey, PostInvoiceRow> getRows() {
		DataSet ds = query_getInvoiceRows.runQuery(this, rootPostId);
		Map<InvoiceRowKey, PostInvoiceRow> map = new HashMap<>();
		while (ds.next()) {
			PostInvoiceRow row = new PostInvoiceRow(ds);
			InvoiceRowKey key = new InvoiceRowKey(ds.getInt("postId"), ds.getInt("moneyId"), ds.getEnumStrict("moneyType", Money.MoneyType.class));
			map.put(key, row);
		}
		return map;
	}

	/**
	 * Returns the first row whose money matches, or null when the invoice has none for it.
	 */
	public PostInvoiceRow getPostInvoiceRow(MoneyImpl m) {
		DataSet ds = query_getInvoiceRows.runQuery(this, rootPostId);
		while (ds.next()) {
			if (ds.getInt("moneyId") == m.getId()) {
				return new PostInvoiceRow(ds);
			}
		}
		return null;
	}

	@Override
	public void pay(Payment payment, MoneyImpl money, double amount) {
		System.err.println("Payment " + payment + " on invoice " + this + " and money " + money + " changed by " + amount);

		// Updates the invoice-level payment record first and the money-level payment total second.
		// Both calls carry the root post id last for cache tainting. A negative amount reduces the
		// recorded payment, which refund and payRest rely on.
		increaseInvoicePayment.runQuery(money, payment, this, amount, rootPostId);
		increaseMoneyPayment.runQuery(money, payment, amount, rootPostId);
	}

	/**
	 * Pays the bill rest for a certain money, i.e. the difference between to pay by the invoice
	 * and the current payed by the invoice
	 */
	@Override
	public double payRest(Payment p, MoneyImpl m) {
		// Example: the row amount is 500 and 200 is paid, so 300 is paid now and 300 returned. If
		// 600 were paid, -100 is booked and returned. No query runs when the difference is exactly
		// 0.
		double toPay = this.getPostInvoiceRow(m).amount;
		double payed = payed(m);
		if (toPay - payed != 0) {
			pay(p, m, toPay - payed);
		}
		return toPay - payed;
	}

	/**
	 * This method is used when refunding a payment on a single invoice
	 */
	@Override
	public double refund(Payment payment, List<Payment> paymentsToRefund, MoneyImpl m, double amount) {
		double payed = 0;

		// Adds up what the listed payments have paid on this invoice for money m, skipping any
		// other payments on it.
		DataSet ds = InvoiceImpl.getAllSingleMoneyPayments.runQuery(this, m, payment.getPost());
		while (ds.next()) {
			Payment p = (Payment) ds.getEntity();
			if (paymentsToRefund.contains(p)) {
				payed += ds.getDouble("amountPayed");
			}
		}

		double toPay = 0;

		// A positive total is capped at the requested amount: 300 paid and 200 requested books
		// -200. A zero or negative total is reversed in full, so -50 books +50.
		if (payed > 0) {
			toPay = Math.min(payed, amount);
		} else {
			toPay = payed;
		}

		pay(payment, m, -toPay);

		return toPay;
	}

	@Override
	public double payed(MoneyImpl m) {
		// rootPostId is the cached id at index 2.
		return getSingleMoneyPayed.getDoubleValue(this, m, rootPostId);
	}

	@Override
	public double payed(Money money) {
		// A Receipt is summed over its MoneyImpl leaves; any other Money type counts as 0.
		if (money instanceof MoneyImpl) {
			return payed((MoneyImpl) money);
		} else if (money instanceof Receipt) {
			double sum = 0;
			for (MoneyImpl m : ((Receipt) money).getMoneyImplLeaves()) {
				sum += payed(m);
			}
			return sum;
		} else {
			return 0;
		}
	}

	@Override
	public double getPayed() {
		return getTotalPayed_bulk.getDoubleValue(this, editionId);
	}

	/**
	 * Returns the amount payed with a certain payment on this invoice
	 */
	@Override
	public double getPayed(Payment p) {
		return getSinglePaymentPayed.getDoubleValue(this, p, rootPostId);
	}

	@Override
	public boolean isPayed() {
		// Compares the invoice-wide payment sum against toPay, so overpayment also counts as paid.
		return getPayed() >= getToPay();
	}

	@Override
	public boolean isSent() {
		DataSet ds = query_getInvoiceAttachmentCount.runQuery(this, editionId);

		if (ds.next()) {
			// True once at least one message carrying a rendered copy of this invoice exists.
			return ds.getInt("sentCount") > 0;
		}
		return false;
	}

	/**
	 * Return the date that the invoice was last sent to customer
	 */
	@Override
	public Date getLastSent() {
		DataSet ds = query_getInvoiceAttachmentCount.runQuery(this, editionId);
		if (ds.next()) {
			return new Date(ds.getLong("lastSentDate"));
		}
		// Falls back to the creation date when the invoice has never been sent.
		return getDate();
	}

	@Override
	public boolean isOverdue() {
		return getOverDueDays() > 0;
	}

	/**
	 * Returns overdue days:
	 * 	a positive value if overdue
	 * 	a negative value indicates days to go before due date
	 */
	@Override
	public int getOverDueDays() {
		// Counts days from the due date to now, so the sign follows the method comment above.
		return Util.getDiffDays(getDueDate(), new Date());
	}

	@Override
	public boolean isActive() {
		return getStatus() == InvoiceStatus.ACTIVE;
	}

	@Override
	public boolean usesOCR() {
		return this.usesOCR;
	}

	@Override
	public Payment getPayment(String bgReference) {
		return (Payment) getBgPayment.getEntity(this, bgReference, rootPostId);
	}

	@Override
	public String getRecipientEmail() {
		return recipientEmail;
	}

	@Override
	public void setRecipientEmail(String email) {
		easySet("recipientEmail", email);
	}

	@Override
	public String getRecipientName() {
		return recipientName;
	}

	@Override
	public void setRecipientName(String name) {
		easySet("recipientName", name);
	}

	@Override
	public RenderedInvoice getRenderedInvoice() {
		return RenderedInvoiceImpl.byInvoice(this);
	}

	/**
	 * The column list is ignored, so every change taints the whole per-root-post invoice cache in
	 * the current context's cup.
	 */
	@Override
	public CacheKey[] getChangeCacheKey(String... column) {
		int cupId = Context.getContext().getCupId();
		return new CacheKey[] {
			new CacheKey(cupId, Taints.invoice_postId, new int[] {rootPostId})
		};
	}

	@Override
	public CacheKey[] getRemoveCacheKey() {
		int cupId = Context.getContext().getCupId();
		return new CacheKey[] {
			new CacheKey(cupId, Taints.invoice_postId, new int[] {rootPostId})
		};
	}

	public static CacheKey[] getCreateCacheKey(List<?> parameters) {
		int cupId = Context.getContext().getCupId();
		// Index 2 of the constructor parameters is rootPostId, as passed by construct; it may
		// arrive as an entity, whose id is then used.
		Object o = parameters.get(2);
		if (o instanceof Entity) {
			o = ((Entity)o).getId();
		}
		int rootPostId = (Integer) o;
		return new CacheKey[] {
			new CacheKey(cupId, Taints.invoice_postId, new int[] {rootPostId})
		};
	}

	/**
	 * Fetches are keyed on the invoice taint alone, without ids.
	 */
	public static CacheKey[] getFetchCacheKey(List<?> parameters) {
		int cupId = Context.getContext().getCupId();
		return new CacheKey[] {
			new CacheKey(cupId, Taints.invoice, new int[] {})
		};
	}

	@Override
	public double getRegistrationCostsLeftToPay() {
		double costsLeftToPay = 0;
		// Takes the registration-cost part of the root post's team costs and adds the unpaid
		// remainder of each invoice row whose money belongs to it. Overpaid rows add nothing, so
		// they never offset others: 400 with 100 paid adds 300, while 200 with 250 paid adds 0.
		Receipt receipt = ((RegClubPostWrapper)getRootPostWrapper()).getMoneyWrapper().getTeamCosts();
		FormattedReceipt fr = receipt.getFormatted();
		FormattedReceipt registrationCosts = fr.getRegistrationCosts();
		Set<MoneyImpl> registrationMoneys = registrationCosts.getReceipt().getMoneyImplLeaves();
		for (Map.Entry<InvoiceRowKey, PostInvoiceRow> e : getRows().entrySet()) {
			MoneyImpl m = EntityFactory.get(e.getKey().moneyId, MoneyImpl.class);
			if (registrationMoneys.contains(m)) {
				double payed = payed(m);
				double amount = e.getValue().amount;
				if (amount - payed > 0) {
					costsLeftToPay += (amount - payed);
				}
			}
		}
		return costsLeftToPay;
	}

	@Override
	public double getOtherCostsLeftToPay() {
		double costsLeftToPay = 0;
		// Same per-row remainder rule as registration costs, applied to the other-costs part of
		// the team receipt.
		Receipt receipt = ((RegClubPostWrapper)getRootPostWrapper()).getMoneyWrapper().getTeamCosts();
		FormattedReceipt fr = receipt.getFormatted();
		FormattedReceipt otherCosts = fr.getOtherCosts();
		Set<MoneyImpl> otherMoneys = otherCosts.getReceipt().getMoneyImplLeaves();
		for (Map.Entry<InvoiceRowKey, PostInvoiceRow> e : getRows().entrySet()) {
			MoneyImpl m = EntityFactory.get(e.getKey().moneyId, MoneyImpl.class);
			if (otherMoneys.contains(m)) {
				double payed = payed(m);
				double amount = e.getValue().amount;
				if (amount - payed > 0) {
					costsLeftToPay += (amount - payed);
				}
			}
		}
		return costsLeftToPay;
	}

	@Override
	public double getDownPaymentCostsLeftToPay() {
		double costsLeftToPay = 0;
		Receipt receipt = ((RegClubPostWrapper)getRootPostWrapper()).getMoneyWrapper().getTeamCosts();
		FormattedReceipt fr = receipt.getFormatted();
		FormattedReceipt otherCosts = fr.getDownPaymentCosts();
		// Without a down-payment section nothing is left to pay.
		if (otherCosts == null) {
			return 0;
		}
		Set<MoneyImpl> otherMoneys = otherCosts.getReceipt().getMoneyImplLeaves();
		for (Map.Entry<InvoiceRowKey, PostInvoiceRow> e : getRows().entrySet()) {
			MoneyImpl m = EntityFactory.get(e.getKey().moneyId, MoneyImpl.class);
			if (otherMoneys.contains(m)) {
				double payed = payed(m);
				double amount = e.getValue().amount;
				if (amount - payed > 0) {
					costsLeftToPay += (amount - payed);
				}
			}
		}
		return costsLeftToPay;
	}

	@Override
	public Receipt getReceipt() {
		// The team-cost receipt from the wrapper is narrowed in place to this invoice before it is
		// returned.
		RegClubPostWrapper rcpw = (RegClubPostWrapper)getRootPostWrapper();
		Receipt r = rcpw.getMoneyWrapper().getTeamCosts();
		r.filterBy(this);
		return r;
	}

	@Override
	public List<MoneyImpl> getMoneys() {
		List<MoneyImpl> moneys = new ArrayList<>();
		// One entry per row, so a money appearing under several posts or types is listed more than
		// once.
		for (Map.Entry<InvoiceRowKey, PostInvoiceRow> e : getRows().entrySet()) {
			MoneyImpl m = EntityFactory.get(e.getKey().moneyId, MoneyImpl.class);
			moneys.add(m);
		}
		return moneys;
	}

	@Override
	public double amount(Money money) {
		// A Receipt is summed over its leaves; other Money types give 0.
		if (money instanceof MoneyImpl) {
			return amount((MoneyImpl) money);
		} else if (money instanceof Receipt) {
			double sum = 0;
			for (MoneyImpl m : ((Receipt) money).getMoneyImplLeaves()) {
				sum += amount(m);
			}
			return sum;
		} else {
			return 0;
		}
	}

	private double amount(MoneyImpl money) {
		// Returns the first matching row's amount, or 0 when the money is not on this invoice.
		for (Map.Entry<InvoiceRowKey, PostInvoiceRow> e : getRows().entrySet()) {
			if (e.getKey().moneyId == money.getId()) {
				return e.getValue().amount;
			}
		}
		return 0;
	}

	@Override
	public boolean isTestMode() {
		return testMode;
	}

	@Override
	public boolean mayPayByCard() {
		// The checks run in order: cancelled invoices and invoices with nothing left to pay are
		// refused before any cost-type card settings are read.
		if (getStatus() == InvoiceStatus.CANCELLED) {
			return false;
		}

		if (getLeftToPay() <= 0) {
			return false;
		}

		RegClubPostWrapper rcpw = (RegClubPostWrapper)getRootPostWrapper();
		Edition edition = getEdition();
		Cup cup = edition.getCup();

		/*
		 * The card setting for other costs is only checked when more other costs
		 * than down payment costs are left to pay on this invoice.
		 */
		if (getOtherCostsLeftToPay() > getDownPaymentCostsLeftToPay() && !PaymentSettingsImpl.mayPayByCard(rcpw, cup, edition, RegClubPostResource.CostType.otherCosts)) {
			return false;
		}

		/*
		 * For invoices with registration costs on it, check the card setting for those costs
		 */
		if (getRegistrationCostsLeftToPay() > 0 && !PaymentSettingsImpl.mayPayByCard(rcpw, cup, edition, RegClubPostResource.CostType.registrationCosts)) {
			return false;
		}

		return true;
	}

	@Override
	public String getPayUrl() {
		RegClubPostWrapper rcpw = (RegClubPostWrapper)getRootPostWrapper();
		String url = ExternalEconomyMail.url(rcpw);
		// The fragment names this invoice so the opened page can go straight to card payment for
		// it, and the full URL is then shortened.
		url += "#showPayWithCardDialog_onlyInvoiceId=" + getId();
		return UrlShortener.shorten(url);
	}
}
