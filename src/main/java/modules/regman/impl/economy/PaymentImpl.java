/*
 * Records payments made against registration posts and spreads a payment's unused remainder over
 * the open rows of invoices. A payment is created through `construct`, which persists it via
 * `EntityFactory` tied to a post and may publish a registration event. The `pay` overloads collect
 * invoice rows into `InvoiceRow` holders and hand them to `payRows`, which books amounts through
 * `Invoice.pay`. How much is still free comes from `rest()`, which is the payment amount minus the
 * sum read back through the `getUsed` query. Reads go through cached `Query` objects and writes
 * taint them; the cache keys are built from the current `Context` cup id and the payment's
 * `postId`.
 */
package modules.regman.impl.economy;

import common.Util;
import common.cache.CacheKey;
import common.cache.Cached;
import common.cache.CachedId;
import common.cache.NoCup;
import common.cache.Taint;
import common.cache.TaintId;
import common.cache.Taints;
import common.context.Context;
import common.events.HappeningManager;
import common.events.payloads.PaymentRegisteredPayload;
import common.name.Name;
import common.name.composite.CompositeName;
import common.name.composite.NameHolder;
import common.name.composite.NameValueHolder;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.Currency;
import modules.common.iface.Entity;
import modules.common.iface.User;
import modules.common.impl.CurrencyImpl;
import modules.common.impl.EntityImpl;
import modules.common.impl.UserImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.Organizer;
import modules.regman.iface.Invoice;
import modules.regman.iface.Post;
import modules.regman.iface.economy.Money;
import modules.regman.iface.economy.Payment;
import modules.regman.impl.PostImpl;
import modules.regman.invoice.InvoiceRowKey;
import modules.regman.invoice.PostInvoiceRow;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

@EntityTable("regman.payments")
public class PaymentImpl extends EntityImpl implements Payment {

	private static final long serialVersionUID = -8365021856026083819L;

	public static Payment construct(final String payerName, final String payerEmail, final PostWrapper post, final double amount) {
		return PaymentImpl.construct(payerName, payerEmail, post.getPost(), amount);
	}

	public static Payment construct(final String payerName, final String payerEmail, final PostWrapper post, final double amount, final boolean notify) {
		return PaymentImpl.construct(payerName, payerEmail, post.getPost(), amount, notify);
	}

	public static Payment construct(final String payerName, final String payerEmail, final Post post, final double amount) {
		return PaymentImpl.construct(payerName, payerEmail, post, amount, true);
	}

	/**
	 * The payment is created with the post as its first construction parameter, which is what
	 * `getCreateCacheKey` reads back as `parameters.get(0)` to build the cache key.
	 */
	public static Payment construct(final String payerName, final String payerEmail, final Post post, final double amount, final boolean notify) {
		// The second construction parameter is the test-mode flag copied from the post, passed as
		// 1 or 0.
		Payment payment = EntityFactory.construct(PaymentImpl.class, post, post.isTestMode() ? 1 : 0);
		payment.setPayer(payerName, payerEmail);
		payment.setAmount(amount);
		// The event is published only after payer and amount are stored, so the payload carries a
		// fully populated payment.
		if(notify)
			HappeningManager.me().publishSafe(new PaymentRegisteredPayload(payment));
		return payment;
	}

	@Cached({Taints.payment_postId, Taints.money_postId})
	@CachedId({1,1})
	private static final Query getMoneys = new Query(PaymentImpl.class, 0, "SELECT * FROM regman.entityView_moneys AS moneys, regman.rel_moneyPayments AS rel    WHERE moneys.id = rel.moneyId   AND   rel.paymentId = %d");

	@Cached({Taints.payment_postId, Taints.money_postId})
	@CachedId({2,2})
	public static final Query getMoneyAmount = new Query(PaymentImpl.class, 1, "SELECT amount FROM regman.rel_moneyPayments WHERE paymentId = %d AND moneyId = %d\n");

	/**
	 * `COALESCE` makes a payment with no linked money report 0 rather than null, so `rest()` then
	 * equals the full amount.
	 */
	@Cached({Taints.payment_postId, Taints.money_postId})
	@CachedId({1,1})
	public static final Query getUsed = new Query(PaymentImpl.class, 2, "SELECT COALESCE(SUM(amount),0) FROM regman.rel_moneyPayments WHERE paymentId = %d\n");

	public static final Query getRest = new Query(PaymentImpl.class, 3, "Hämta resten från alal betalningar");

	@Cached({Taints.post, Taints.payment})
	public static final Query query_byFormAndContext = new Query(PaymentImpl.class, 4, "SELECT payments.* FROM regman.payments, regman.posts, regman.forms " +
			"\tWHERE payments.postId = posts.id " +
			"\tAND posts.formId = forms.id" +
			"\tAND forms.ancestorId = %d" +
			"\tAND payments.context = '%s'");

	@Cached({Taints.post, Taints.payment})
	public static final Query query_byFormAndMethod = new Query(PaymentImpl.class, 41235, "SELECT payments.* FROM regman.payments, regman.posts, regman.forms " +
                       "\tWHERE payments.postId = posts.id " +
                       "\tAND posts.formId = forms.id" +
                       "\tAND forms.ancestorId = %d" +
                       "\tAND payments.method = '%s'");


	@Cached({Taints.post, Taints.payment})
	public static final Query query_byCupAndMethod = new Query(PaymentImpl.class, 41236, "SELECT payments.* FROM regman.payments, regman.posts, regman.cupForms " +
                       "\tWHERE payments.postId = posts.id " +
                       "\tAND posts.formId = cupForms.id" +
                       "\tAND cupForms.cupId = %d" +
                       "\tAND payments.method = '%s'");


	@Cached({Taints.post, Taints.payment})
	public static final Query query_byEdition = new Query(PaymentImpl.class, 4129396, "SELECT payments.* FROM regman.payments, regman.posts, regman.cupForms " +
                       "\tWHERE payments.postId = posts.id " +
                       "\tAND posts.formId = cupForms.id" +
                       "\tAND cupForms.editionId = %d ORDER BY id");

	/**
	 * `payDate` holds epoch milliseconds, so the bounds are passed as `Date.getTime()` values; the
	 * range includes the start and excludes the end.
	 */
	@Cached({Taints.post, Taints.payment})
	public static final Query query_byEditionAndDate = new Query(PaymentImpl.class, 412396799, "SELECT payments.* FROM regman.payments, regman.posts, regman.cupForms " +
                       "\tWHERE payments.postId = posts.id " +
                       "\tAND posts.formId = cupForms.id" +
                       "\tAND cupForms.editionId = %d" +
                       "\tAND payments.payDate >= %d AND payments.payDate < %d ORDER BY payments.payDate ASC");

	@Cached({Taints.post, Taints.payment})
	public static final Query query_byCupAndDate = new Query(PaymentImpl.class, 41799, "SELECT payments.* FROM regman.payments, regman.posts, regman.cupForms, cm.editions " +
                       "\tWHERE payments.postId = posts.id " +
                       "\tAND posts.formId = cupForms.id" +
                       "\tAND cupForms.editionId = editions.id AND editions.cupId = %d" +
                       "\tAND payments.payDate >= %d AND payments.payDate < %d ORDER BY payments.payDate ASC");

	public static List<Payment> byCupAndYear(final Cup cup, final int year) {
		// The range runs from January 1 of the year to January 1 of the next year, so with the
		// exclusive upper bound every payment of year N is matched and none of year N+1.
		Calendar start = Util.createFromYMD(year, 0, 1), end = Util.createFromYMD(year + 1, 0, 1);
		return PaymentImpl.query_byCupAndDate.getEntities(Payment.class, cup, start.getTime().getTime(), end.getTime().getTime());
	}

	public static List<Payment> byEdition(final Edition edition) {
		return PaymentImpl.query_byEdition.getEntities(Payment.class, edition);
	}

	public static List<Payment> byEdition(final Edition edition, final Date start, final Date end) {
		return PaymentImpl.query_byEditionAndDate.getEntities(Payment.class, edition, start.getTime(), end.getTime());
	}


	@Taint({Taints.payment_postId, Taints.money_postId})
	@TaintId({3,3})
	private static final Query pay = new Query(PaymentImpl.class, 5, "SELECT regman.relate_moneyPayments(0,%d,%d,%s)");

    @Taint(Taints.payment)
    @NoCup
	private static final Query query_byOrganizer = new Query(PaymentImpl.class, 988871347,
             " SELECT pa.* FROM regman.entityView_payments AS pa, regman.posts AS p, regman.cupForms AS cf, cm.editions AS e, cm.cups AS c" +
             "\tWHERE c.organizerId = %d AND e.cupId = c.id AND e.id = cf.editionId AND cf.id = p.formId AND p.id = pa.postId " +
             "\tAND pa.payDate >= %d AND pa.payDate < %d");

	/**
	 * `payDate` is divided by 1000 because `to_timestamp` expects seconds. `DISTINCT` yields one
	 * row per year and month that has payments in the edition.
	 */
	@Cached({Taints.payment, Taints.order})
	@NoCup
    public static final Query paymentDatesByOrganizer = new Query(PaymentImpl.class, 388239,
                      "SELECT DISTINCT EXTRACT( year FROM to_timestamp(pa.payDate/1000) ) AS year, EXTRACT( month FROM to_timestamp(pa.payDate/1000) ) AS month" +
                      " FROM regman.payments AS pa,  regman.posts AS p, regman.cupForms AS cf" +
                      "\tWHERE pa.postId = p.id AND" +
                      "\t\t  p.formId = cf.id AND" +
                      "\t\t  cf.editionId = %d");

    public static List<Payment> byOrganizer(final Organizer organizer, final Date start, final Date end) {
        return PaymentImpl.query_byOrganizer.getEntities(Payment.class, organizer, start.getTime(), end.getTime());
    }

    /**
     * Despite its name, this takes an edition and returns one `Calendar` per distinct payment
     * month, each set to the first day of that month.
     */
    public static List<Calendar> paymentDatesByOrganizer(final Edition edition) {
        List<Calendar> list = new ArrayList<Calendar>();
        DataSet ds = PaymentImpl.paymentDatesByOrganizer.runQuery(edition);

        while(ds.next()) {
             Calendar c = Util.createFromDate(new Date());
             Util.cleanSmallTimes(c);
             // The day of month is forced to 1 so that the current day, taken from `new Date()`,
             // cannot carry over; for example, day 31 in a 30-day month would otherwise roll into
             // the next month.
             c.set(Calendar.DAY_OF_MONTH, 1);
             c.set(Calendar.YEAR, ds.getInt("year"));
             // SQL months run from 1 to 12 and `Calendar` months from 0 to 11, so a `month` of 3
             // becomes 2, which is `Calendar.MARCH`.
             c.set(Calendar.MONTH, ds.getInt("month") - 1);
             list.add(c);
        }

        return list;
    }

    @Taint({Taints.payment, Taints.invoice, Taints.money})
    @NoCup
    public static final Query resetPayment = new Query(PaymentImpl.class, 388867439, "SELECT regman.reset_payment(0,%d)");


	private int moneyId;
	private String payerName, payerEmail;
	private int registratorUserId;
	private int postId;
	private PaymentMethod method;
	/**
	 * Epoch milliseconds read from `payDate`; `getDate` wraps it in a new `Date` each time it is
	 * called.
	 */
	private long date;
	private double amount;
	private int currencyId;
	private Payment.PaymentContext context;
	private String bgReference;
	private String notes;
    private boolean testMode;

	public PaymentImpl(final DataSet ds) {
		super(ds);

		this.moneyId = ds.getInt("moneyId");
		this.payerName = ds.getString("payerName");
		this.payerEmail = ds.getString("payerEmail");
		this.date = ds.getLong("payDate");
		this.amount = ds.getDouble("amount");
		this.registratorUserId = ds.getInt("registratorUserId");
		this.postId = ds.getInt("postId");
		this.currencyId = ds.getInt("currencyId");
		this.context = ds.getEnumStrict("context", Payment.PaymentContext.class);
		this.bgReference = ds.getString("bgReference");

		this.notes = ds.getString("notes");

		// An empty `method` column leaves `method` null, which `getName` renders as an empty
		// string. A non-empty value that names no enum constant makes `valueOf` throw.
		String m = ds.getString("method");
		if(!m.equals(""))
			this.method = PaymentMethod.valueOf(m);
        this.testMode = ds.isTrue("testMode");
	}

	@Override
	public double amount() {
		return this.amount;
	}

	@Override
	public Date getDate() {
		return new Date(date);
	}

	public Money getMoney() {
		return (Money) MoneyImpl.SQL.getEntity(moneyId);
	}

	@Override
	public String getPayerName() {
		return payerName;
	}

	@Override
	public String getPayerEmail() {
		return payerEmail;
	}

	@Override
	public List<MoneyImpl> getMoneys() {
		// The `Money` link table is queried by this payment's id; `postId` is supplied for the
		// cache key.
		return Util.convertList(getMoneys.getEntities(MoneyImpl.class, this, postId));
	}

	@Override
	public double amount(final MoneyImpl money) {
		return getMoneyAmount.getDoubleValue(this, money, postId);
	}

	@Override
	public double used() {
		return getUsed.getDoubleValue(this, postId);
	}

	@Override
	public double rest() {
		// This is the amount still free to spread over invoices, and it is the starting budget in
		// `payRows`. For example, amount 500 with 320 already linked to money leaves 180.
		return amount() - used();
	}

	@Override
	public void setAmount(final double amount) {
		this.amount = amount;
		set("regman.payments", "amount", amount);
	}

	@Override
	public PaymentMethod getPaymentMethod() {
		return method;
	}

	@Override
	public User getRegistratorUser() {
		return EntityFactory.get(registratorUserId, UserImpl.class);
	}

	@Override
	public void setPaymentMethod(final PaymentMethod method) {
		// The write only happens when the method actually changes, so repeating the same value
		// causes no database update.
		if(this.method != method) {
			this.method = method;
			set("regman.payments", "method", method.name());
		}
	}

	@Override
	public void setRegistratorUser(final User user) {
		easySet("registratorUserId", user);
	}

	@Override
	public Post getPost() {
		return EntityFactory.get(postId, PostImpl.class);
	}

	@Override
	public void setPayer(final String payerName, final String payerEmail) {
		easySet("payerName", payerName);
		easySet("payerEmail", payerEmail);
	}

	@Override
	public void setPost(final Post post) {
		// Posts are compared by id, and the column is written only on a change.
		if(post.getId() != postId) {
			this.postId = post.getId();
			set("regman.payments", "postId", postId);
		}
	}

	@Override
	public Currency getCurrency() {
		return (Currency) CurrencyImpl.SQL.getEntity(currencyId);
	}

	@Override
	public void setCurrency(final Currency currency) {
		this.currencyId = currency.getId();
		set("regman.payments", "currencyId", currencyId);
	}

	@Override
	public double amount(final Money money) {
		// `MoneyImpl` is looked up directly, and a `Receipt` is summed over its `MoneyImpl`
		// leaves; any other `Money` type counts as 0.
		if(money instanceof MoneyImpl)
			return amount((MoneyImpl) money);
		if(money instanceof Receipt) {
			double sum = 0d;
			for(MoneyImpl mi : ((Receipt) money).getMoneyImplLeaves())
				sum += amount(mi);
			return sum;
		}
		return 0d;
	}

	@Override
	public void setDate(final Date date) {
		set("regman.payments", "payDate", date.getTime());
	}

	@Override
	public PaymentContext getPaymentContext() {
		return context;
	}

	@Override
	public void setPaymentContext(final PaymentContext context) {
		easySet("context", context);
	}


	/**
	 * Pairs an invoice row with its invoice and key. `money` stays null until the first pass of
	 * `payRows` resolves it from `key.moneyId`.
	 */
	private class InvoiceRow {
		public Invoice invoice;
		public InvoiceRowKey key;
		public PostInvoiceRow row;
		public MoneyImpl money;
	}

	/**
	 * Only rows whose post is the team's post or one of its descendants are paid. Inactive
	 * invoices are dropped first.
	 */
	@Override
	public void pay(List<Invoice> invoices, final TeamSubPostWrapper team) {
		invoices = filterActive(invoices);

		List<InvoiceRow> rows = new ArrayList<InvoiceRow>();
		for(Invoice invoice : invoices)
			for(Map.Entry<InvoiceRowKey, PostInvoiceRow> entry : invoice.getRows().entrySet())
				if(isFromTeam(entry.getKey(), team)) {
					InvoiceRow row = new InvoiceRow();
					row.invoice = invoice;
					row.key = entry.getKey();
					row.row = entry.getValue();
					rows.add(row);
				}

		payRows(rows);
	}

	private boolean isFromTeam(final InvoiceRowKey key, final TeamSubPostWrapper team) {
		return isFromTeam((Post) EntityFactory.get(key.postId, PostImpl.class), team);
	}

	/**
	 * Walks up the parent chain until it reaches the team post, which gives true, or an ancestor
	 * post, which gives false. An ancestor post is rejected before the comparison, so it never
	 * matches even if it is the team post.
	 */
	private boolean isFromTeam(final Post post, final TeamSubPostWrapper team) {
		if(post.isAncestor())
			return false;
		if(Util.equals(post, team.getPost()))
			return true;
		return isFromTeam(post.getParent(), team);
	}

	@Override
	public void pay(List<Invoice> invoices) {
		invoices = filterActive(invoices);

		List<InvoiceRow> rows = new ArrayList<InvoiceRow>();
		for(Invoice invoice : invoices)
			for(Map.Entry<InvoiceRowKey, PostInvoiceRow> entry : invoice.getRows().entrySet()) {
				InvoiceRow row = new InvoiceRow();
				row.invoice = invoice;
				row.key = entry.getKey();
				row.row = entry.getValue();
				rows.add(row);
			}

		payRows(rows);
	}

	/**
	 * The converter returns null for inactive invoices, and `Util.filterList` is given it to leave
	 * those out.
	 */
	private List<Invoice> filterActive(final List<Invoice> invoices) {
		return Util.filterList(invoices, new Util.Converter<Invoice,Invoice>() {
			 @Override public Invoice convert(final Invoice s) {
					if(s.isActive())
						return s;
					return null;
			}
		});
	}

	/**
	 * Spends `rest()` over the rows. Negative rows (credits) are only drawn on when the positive
	 * outstanding total exceeds the free amount, and only up to that shortfall; each credit booked
	 * is then offset at once against later positive rows. For example, with rest 100, positive
	 * rows of 80 and 50 and a credit of -40, the shortfall is 30. The credit books -30, then 30
	 * goes to the 80 row, and the main loop later pays 50 and 50.
	 */
	private void payRows(final List<InvoiceRow> rows) {
		double amountToUse = rest();
		double negativeToUse = 0d;

		// First pass calculates how much can be used
		double positive = 0d;
		// Outstanding is the row amount minus what the invoice has already recorded for that
		// money. Only non-negative values count towards `positive`.
		for(InvoiceRow row : rows) {
			MoneyImpl money = (MoneyImpl) MoneyImpl.SQL.getEntity(row.key.moneyId);
			row.money = money;
			double toPay = row.row.amount - row.invoice.payed(row.money);
			if(toPay >= 0d)
				positive += toPay;
		}

		if(positive > amountToUse)
			negativeToUse = -(positive - amountToUse);


		// Sort rows by sign of their amount, negative rows first
		Collections.sort(rows, new Comparator<InvoiceRow>() {
			  // The comparator orders by the sign of the row amount: negative rows first, then
			  // zero, then positive. `Collections.sort` is stable, so rows with the same sign keep
			  // their collection order.
			  @Override public int compare(final InvoiceRow adam, final InvoiceRow eve) {
					return (int) (Math.signum(adam.row.amount) - Math.signum(eve.row.amount));
			}
		});

		for(int i = 0;i < rows.size();i++) {
			InvoiceRow row = rows.get(i);

			Invoice invoice = row.invoice;
			double amount = row.row.amount;
			amount -= invoice.payed(row.money);
			// This test uses the outstanding amount, not the sign used for sorting. Once the
			// budget is spent, the first row still owing a positive amount ends the whole loop.
			if(amountToUse <= 0d && amount > 0d)
				break; // No money left to spend on the remaining positive rows

			double toPay = amount;

			if(amount > 0d)
				toPay = Math.min(amount, amountToUse);

			// `Math.max` keeps the credit no larger than the remaining shortfall. When the payment
			// covers everything, `negativeToUse` is 0, so credits book 0.
			if(amount < 0d)
				toPay = Math.max(amount, negativeToUse);

			if(amount != 0d)
				invoice.pay(this, row.money, toPay);

			amountToUse -= toPay;

			// A booked credit raises `amountToUse`, because `toPay` is negative. The loops below
			// spend it at once: first on rows with the same invoice and money, then on the same
			// invoice, then on the same money. Each stops once `toPay` returns to 0.
			if(toPay < 0d) {
				negativeToUse -= toPay;

				for(int j = i + 1;j < rows.size();j++) {
					InvoiceRow positiveRow = rows.get(j);
					if(Util.equals(positiveRow.invoice, row.invoice) && Util.equals(positiveRow.money, row.money)) {
						Invoice positiveInvoice = positiveRow.invoice;
						double postitiveToPay = positiveRow.row.amount;
						postitiveToPay -= positiveInvoice.payed(positiveRow.money);
						if(postitiveToPay > 0d) {
							postitiveToPay = Math.min(postitiveToPay, -toPay);
							positiveInvoice.pay(this, positiveRow.money, postitiveToPay);
							amountToUse -= postitiveToPay;
							toPay += postitiveToPay;
							if(toPay == 0d)
								break;
						}
					}
				}

				// If there still is a negative amount, try to pay other items of the same invoice in the order they are listed
				if(toPay != 0d) {
					for(int j = i + 1;j < rows.size();j++) {
						InvoiceRow positiveRow = rows.get(j);
						if(Util.equals(positiveRow.invoice, row.invoice)) {
							Invoice positiveInvoice = positiveRow.invoice;
							double postitiveToPay = positiveRow.row.amount;
							postitiveToPay -= positiveInvoice.payed(positiveRow.money);
							if(postitiveToPay > 0d) {
								postitiveToPay = Math.min(postitiveToPay, -toPay);
								positiveInvoice.pay(this, positiveRow.money, postitiveToPay);
								amountToUse -= postitiveToPay;
								toPay += postitiveToPay;
								if(toPay == 0d)
									break;
							}
						}
					}

					// If there still is a negative amount, try to pay items of other invoices with the same money
					if(toPay != 0d) {
						for(int j = i + 1;j < rows.size();j++) {
							InvoiceRow positiveRow = rows.get(j);
							if(Util.equals(positiveRow.money, row.money)) {
								Invoice positiveInvoice = positiveRow.invoice;
								double postitiveToPay = positiveRow.row.amount;
								postitiveToPay -= positiveInvoice.payed(positiveRow.money);
								if(postitiveToPay > 0d) {
									postitiveToPay = Math.min(postitiveToPay, -toPay);
									// The booking uses `row.money`, which the filter above makes
									// equal to `positiveRow.money`.
									positiveInvoice.pay(this, row.money, postitiveToPay);
									amountToUse -= postitiveToPay;
									toPay += postitiveToPay;
									if(toPay == 0d)
										break;
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void pay(final Invoice invoice) {
		// Single-invoice form of the list overload, so inactive filtering and credit handling
		// apply here as well.
		pay(Collections.singletonList(invoice));
	}

	@Override
	public void pay(final Money money, final double amount) {
		// Links money to this payment directly through the SQL function; it does not check
		// `rest()`.
		PaymentImpl.pay.runQuery(money, this, amount, postId);
	}

	@Override
	public String getBgReference() {
		return bgReference;
	}

	@Override
	public void setBgReference(final String reference) {
		easySet("bgReference", reference);
	}

	@Override
	public String getNotes() {
		return notes;
	}

	@Override
	public void setNotes(String notes) {
		// Null is stored as an empty string, so `getNotes` returns "" rather than null after this
		// call.
		if(notes == null)
			notes = "";
		easySet("notes", notes);
	}

	@Override
	public CacheKey[] getChangeCacheKey(final String... column) {
		// Changes and removals taint only this payment's post entry for the current context cup,
		// regardless of which columns changed.
		int cupId = Context.getContext().getCupId();
		return new CacheKey[] {new CacheKey(cupId, Taints.payment_postId, new int[] {postId})};
	}

	@Override
	public CacheKey[] getRemoveCacheKey() {
		int cupId = Context.getContext().getCupId();
		return new CacheKey[] {new CacheKey(cupId, Taints.payment_postId, new int[] {postId})};
	}

	/**
	 * `parameters.get(0)` is the post passed by `construct`, so a new payment taints the same key
	 * that `getChangeCacheKey` would.
	 */
	public static CacheKey[] getCreateCacheKey(final List<?> parameters) {
		int cupId = Context.getContext().getCupId();
		int postId = ((Entity) parameters.get(0)).getId();
		return new CacheKey[] {new CacheKey(cupId, Taints.payment_postId, new int[] {postId})};
	}

	/**
	 * Fetches use the broad payment taint with no ids, so any payment taint can affect them.
	 */
	public static CacheKey[] getFetchCacheKey(final List<?> parameters) {
		int cupId = Context.getContext().getCupId();
		return new CacheKey[] {new CacheKey(cupId, Taints.payment, new int[] {})};
	}

	@Override
	public Name getName() {
		CompositeName name = new CompositeName();
		name.add("date", getDate().getTime());
		name.add("user", NameHolder.entity(registratorUserId, UserImpl.class));
		name.add("currency", new NameHolder() {
			@Override public Name get() {
				// A payment without its own currency falls back to the cup default currency,
				// reached through the post's wrapper, form and edition. This assumes the post
				// wraps to a `RegClubPostWrapper`.
				if(getCurrency() == null)
					return ((RegClubPostWrapper) getPost().wrap()).getForm().getEdition().getCup().getDefaultCurrency().getName();
				else
					return getCurrency().getName();
			}
		});
		name.add("payerName", payerName);
		name.add("payerEmail", payerEmail);
		name.add("notes", notes);
		name.add("method", new NameValueHolder() {
			@Override public String get() {
				return method != null ? method.human() : "";
			}
		});
		name.add("context", new NameValueHolder() {
			@Override public String get() {
				return context != null ? "" + context : "";
			}
		});
		name.add("post", new NameHolder() {
			@Override public Name get() {
				Post p = EntityFactory.get(postId, PostImpl.class);
				return p.wrap().getName();
			}
		});
		name.add("amount", new NameValueHolder() {
			@Override public String get() {
				// Formatting uses the payment currency if it is set, otherwise the default
				// currency of the context cup. This fallback source differs from the post-based
				// one used for the `currency` part above.
				return common.T.moneyNoSymbol(amount, Util.coalesce(getCurrency(), Context.getContext().getCup().getDefaultCurrency()).getJavaCurrency());
			}
		});

		return name;
	}

	@Override
	public Receipt getReceipt() {
		// The receipt holds the team's costs for the post, filtered down to what this payment
		// covers.
		RegClubPostWrapper rcpw = (RegClubPostWrapper) this.getPost().wrap();
		Receipt r = rcpw.getMoneyWrapper().getTeamCosts();
		r.filterBy(this);
		return r;
	}

	@Override
	public Cup getCup() {
		RegClubPostWrapper rcpw = (RegClubPostWrapper) this.getPost().wrap();
		return rcpw.getForm().getEdition().getCup();
	}

	@Override
	public Map<BookkeepingAccount, Double> getCostPerBookkeepingAccount() {
		Receipt r = getReceipt();
		FormattedReceipt fr = new FormattedReceipt(r);
		fr.groupBy(BookkeepingAccount.class);

		Map<BookkeepingAccount, Double> accounts = new HashMap<BookkeepingAccount, Double>();

		for(FormattedReceipt child : fr.getChildren()) {
			Object _key = child.getPivotObject();
			// Groups whose pivot is not a `BookkeepingAccount` are booked under `_0000`.
			BookkeepingAccount key = BookkeepingAccount._0000;
			if(_key instanceof BookkeepingAccount)
				key = (BookkeepingAccount) _key;
			double amount = amount(child.getReceipt());
			// Amounts for the same key are summed. For example, two groups of 120 and 80 under one
			// account give 200.
			accounts.put(key, accounts.containsKey(key) ? accounts.get(key) + amount : amount);
		}

		// Whatever of the payment the receipt does not account for is assigned to _0000
		if(r.payed() != amount())
			accounts.put(BookkeepingAccount._0000, (accounts.containsKey(BookkeepingAccount._0000) ? accounts.get(BookkeepingAccount._0000) : 0d) + amount() - r.payed());

		return accounts;
	}

    @Override
    public boolean isTestMode() { return testMode; }

    @Override
    public void resetPayment() {
	   // The SQL function resets the payment; the payment, invoice and money caches are tainted
	   // afterwards.
	   resetPayment.runQuery(this);
    }

}
