/*
 * Entity for a money amount booked on a post, read from the regman moneys view with a unit count,
 * VAT settings, a context string and a change time. Paid and invoiced sums are worked out on each
 * call by running the static payment and invoice queries and adding up their rows. From these,
 * invoice-rest values split what is left to invoice from what was invoiced in excess. Setters
 * write columns through easySet, and the amount setters also stamp lastchangedtime. The cache keys
 * are built from the current cup and the post's ancestor.
 */
package modules.regman.impl.economy;

import common.cache.CacheKey;
import common.cache.Cached;
import common.cache.CachedId;
import common.cache.Taints;
import common.context.Context;

import db.DataSet;
import db.Filter;
import db.Query;
import db.QueryFilter;

import java.util.Collection;
import java.util.List;

import modules.common.EntityTable;
import modules.common.iface.Entity;
import modules.common.impl.EntityImpl;
import modules.regman.iface.Invoice;
import modules.regman.iface.Post;
import modules.regman.iface.economy.Money;
import modules.regman.iface.economy.Order;
import modules.regman.iface.economy.Payment;
import modules.regman.impl.PostImpl;

@EntityTable("regman.moneys")
public class MoneyImpl extends EntityImpl implements Money {
	
	private static final long serialVersionUID = 2059856216918516724L;
	
	/**
	 * Loads one money by its id.
	 */
	@Cached(Taints.money)	
	public final static Query SQL = new Query(MoneyImpl.class, 0, "SELECT * FROM regman.entityView_moneys WHERE id=%d");
	
	/**
	 * Fetches every payment row for the moneys of one form, and the moneyId filter keeps this
	 * money's rows. payedAmount is the part of a payment assigned to this money.
	 */
	@Cached({Taints.money, Taints.payment}) @Filter("moneyId=%d")
	private static final Query getPayments = new Query(MoneyImpl.class, 1, 
			"SELECT payments.*,rel.amount AS payedAmount, rel.moneyId AS moneyId  \n" + 
			"\tFROM regman.entityView_payments AS payments, \t\t\t\n" + 
			"\t\tregman.rel_moneyPayments AS rel,\t\t\t\n" + 
			"\t\tregman.posts AS p,\t\t\t\n" + 
			"\t\tregman.moneys AS m   \n" + 
			"\tWHERE payments.id = rel.paymentId   \n" + 
			"\t\tAND   rel.moneyId = m.id\t\n" + 
			"\t\tAND   m.postId = p.id\t\n" + 
			"\t\tAND   p.formId = %d\n");

	/**
	 * invoicedAmount per invoice row is newCount × newSingleAmount + oldCount × oldSingleAmount +
	 * discounts, e.g. 2 × 100 + 1 × 50 + (-20) = 230.
	 */
	@Cached(Taints.invoice_postId) @CachedId(1)
	private static final Query getInvoices = new Query(MoneyImpl.class, 934872, 
					"SELECT i.*, \t\t(ip.newCount * ip.newSingleAmount + ip.oldCount * ip.oldSingleAmount + ip.discounts) AS invoicedAmount \t\tFROM regman.entityView_invoices AS i, regman.rel_invoicePosts AS ip \t\tWHERE ip.moneyId = %d AND ip.invoiceId = i.id");
	
	@Cached(Taints.order_postId) @CachedId(1)
	private static final Query getOrders = new Query(MoneyImpl.class, 934872112, 
					"SELECT o.* \t\tFROM regman.entityView_orders AS o, regman.rel_moneyOrders AS mo \t\tWHERE mo.moneyId = %d AND mo.orderId = o.id");

	/**
	 * Lists all moneys of a form and narrows them to one post by filter. The two queries below add
	 * a context or class filter on top of the same SQL.
	 */
	@Filter("postId=%d")
	@Cached({Taints.money, Taints.post_formId}) @CachedId({-1,0})
	public final static Query findPostMoney = new Query(MoneyImpl.class, 2,
			"SELECT money.*    FROM regman.entityView_moneys AS money,\t\t regman.posts As p    WHERE money.postId = p.id AND\t\t  p.formId = %d");

	@Filter({"postId=%d", "context='%s'"})
	@Cached({Taints.money, Taints.post_formId}) @CachedId({-1,0})
	public final static Query findPostMoneyWithContext = new Query(MoneyImpl.class, 28699,
			"SELECT money.*    FROM regman.entityView_moneys AS money,\t\t regman.posts As p    WHERE money.postId = p.id AND\t\t  p.formId = %d");

	/**
	 * Reads the moneys of one post directly by postId.
	 */
	@Cached(Taints.money_postId) @CachedId(1)
	public final static Query getPostMoney = new Query(MoneyImpl.class, 3,
			"select * FROM regman.entityView_moneys WHERE postId = %d\n");
	
	@Filter({"postId=%d", "class=%d"})
	@Cached({Taints.money, Taints.post_formId}) @CachedId({-1,0})
	public final static Query findPostMoneyWithClass = new Query(MoneyImpl.class, 4,
			"SELECT money.*    FROM regman.entityView_moneys AS money,\t\t regman.posts As p    WHERE money.postId = p.id AND\t\t  p.formId = %d");
	
	private int postId;
	
	protected int count;
	protected double amount;
	protected double noVatLimit;
	protected int vatPercentage;
	private String context;
	private long lastchangedtime;
	
	public MoneyImpl(DataSet rs) {
		super(rs);
		
		postId = rs.getInt("postId");
		amount = rs.getDouble("amount");
		count = rs.getInt("count");
		if(count == 0 && amount > 0.0)count = 1; // A positive amount without count counts as one unit
		noVatLimit = rs.getDouble("noVatLimit");
		vatPercentage = rs.getInt("vatPercentage");
		context = rs.getString("context");
		lastchangedtime = rs.getLong("lastchangedtime");
	}
	
	/**
	 * Builds a money from its id, post, context and change time without reading a data set.
	 */
	public MoneyImpl(int id, int postId, String context, long lastchangedtime) {
	
		super(id);
		this.postId = postId;
		this.count = count;
		this.amount = amount;
		this.noVatLimit = noVatLimit;
		this.vatPercentage = vatPercentage;
		this.context=context;
		this.lastchangedtime=lastchangedtime;
	}

	public Post getPost() {
		return PostImpl.get(postId);
	}
	
	@Override
	public List<Payment> getPayments() {
		return getPayments.getEntities(Payment.class, id, getPost().getForm());
	}

	@Override
	public boolean isPayed() {
		// Compares the summed payments with amount(), so a money of 0 counts as paid.
		return payed() >= amount();
	}
	
	@Override
	public double amount() {
		return amount;
	}
	
	@Override
	public double singleAmount() {
		// A count of zero returns 0 instead of dividing, e.g. 300 over 3 units gives 100 per unit.
		if(count() == 0) return 0.0;
		return amount()/count();
	}

	@Override
	public double payed() {
		double sum=0;
		
		// The query runs on every call, and only payedAmount is summed.
		DataSet ds = getPayments.runQuery(id, getPost().getForm());
		while(ds.next()) {
			sum += ds.getDouble("payedAmount");
		}
		return sum;
	}


	public double payed(Collection<Payment> payments) {
		double sum=0;
		
		DataSet ds = getPayments.runQuery(id, getPost().getForm());
		while(ds.next()) {
			// Only rows whose payment is in the given collection are added; membership uses the
			// collection's contains on the row's entity.
			if(payments.contains(ds.getEntity())) {
				sum += ds.getDouble("payedAmount");
			}
		}
		return sum;
	}

	@Override
	public double invoiced() {
		double sum=0;
		
		DataSet ds = getInvoices.runQuery(id, getPost().getAncestor());
		while(ds.next()) {
			// Only invoices with status ACTIVE count toward the total.
			Invoice.InvoiceStatus status = ds.getEnumStrict("status",Invoice.InvoiceStatus.class);
			if(status==Invoice.InvoiceStatus.ACTIVE) {
				sum += ds.getDouble("invoicedAmount");
			}
		}
		return sum;
	}

	public double invoiced(Invoice invoice) {
		
		DataSet ds = getInvoices.runQuery(id, getPost().getAncestor());
		// Narrows the rows to the given invoice id. Its amount is returned only if that invoice is
		// ACTIVE, and 0.0 otherwise.
		ds.filter(new QueryFilter("id", ""+invoice.getId()));
		if(ds.next()) {
			Invoice.InvoiceStatus status = ds.getEnumStrict("status",Invoice.InvoiceStatus.class);
			if(status==Invoice.InvoiceStatus.ACTIVE) {
				return ds.getDouble("invoicedAmount");
			}
		}
		return 0.0;
	}
	
	@Override
	public int count() {
		return count;
	}


	public void setAmount(double amount, int count, int vatPercentage, double noVatLimit) {
		easySet("amount", amount); 
		// Follows the same rule as the data-set constructor: a positive amount with count 0 is
		// stored with count 1.
		if(count == 0 && amount > 0.0)setCount(1); 
		else setCount(count);
		setVatPercentage(vatPercentage);	
		setNoVatLimit(noVatLimit);
		setChanged();
	}
	
	public void setCount(int count) {
		easySet("count", count);
	}
	
	public void setVatPercentage(int percentage) {
		easySet("vatPercentage", percentage);
	}
	
	public void setNoVatLimit(double noVatLimit) {
		easySet("noVatLimit", noVatLimit);
	}

	/**
	 * Copies only the other money's amount; count and VAT settings are left as they are.
	 */
	public void setAmount(Money money) {
		easySet("amount", money.amount());
		setChanged();
	}
	
	public int getVatPercentage() {
		return vatPercentage;
	}
	
	@Override
	public VAT getVatAmount() {
		// VAT is derived from the amount, the VAT percentage and the no-VAT limit.
		return VAT.make(amount, vatPercentage, noVatLimit);		
	}

	@Override
	public List<Invoice> getInvoices() {
		return getInvoices.getEntities(Invoice.class, this, getPost().getAncestor());
	}	
	
	public List<Order> getOrders() {
		return getOrders.getEntities(Order.class, this, getPost().getAncestor());
	}
	
	public boolean canBeRemoved() {
		// A money can be removed only when no invoice and no order refers to it.
		return getInvoices().isEmpty() && getOrders().isEmpty();
	}
	
	@Override
	public void remove() {
		super.remove();
	}

	public String getContext() {
		return context;
	}
	
	public void setContext(String context) {
		easySet("context", context);
		// The field is also updated, so getContext returns the new value at once.
		this.context = context;
	}

	@Override
	public Invoice.InvoiceRest getInvoiceRest() {
		// Amount minus the active invoiced total, e.g. 500 - 300 = 200; the result is negative
		// when over-invoiced.
		return new Invoice.InvoiceRest(amount()-invoiced());
	}

	@Override
	public Invoice.InvoiceRest getInvoiceRest(Invoice invoice) {
		// Under-invoicing yields the part not yet invoiced. Over-invoicing yields the excess,
		// capped by what this invoice holds, e.g. amount 300, invoiced 500 and this invoice 150
		// give min(150, 200) = 150. invoiced() reruns its query on each call.
		double excessInvoicedCosts = 0.0;
		double notInvoicedCosts = 0.0; 

		if(amount() > invoiced()) {
			notInvoicedCosts = (amount() - invoiced());
		}
		else if(amount() < invoiced()) {
			excessInvoicedCosts = Math.min(invoiced(invoice), invoiced()-amount());
		}
		return new Invoice.InvoiceRest(excessInvoicedCosts, notInvoicedCosts);
	}

	public Invoice.InvoiceRest getInvoiceRest(Invoice invoice, double discount) {
		double excessInvoicedCosts = 0.0;
		double notInvoicedCosts = 0.0; 
		// The discount is added to the amount before comparing, so a discount of -100 on 500
		// compares 400 with the invoiced total.
		double amount = amount()+discount;

		if(amount > invoiced()) {
			notInvoicedCosts = (amount - invoiced());
		}
		else if(amount < invoiced()) {
			excessInvoicedCosts = Math.min(invoiced(invoice), invoiced()-amount);
		}
		return new Invoice.InvoiceRest(excessInvoicedCosts, notInvoicedCosts);
	}
	
	private void setChanged() {
		easySet("lastchangedtime", System.currentTimeMillis());
	}
	
	public long getLastChangedTime() {
		return lastchangedtime;
	}
	
	@Override
	public CacheKey[] getChangeCacheKey(String ... column) {
		// Builds the key from the cup of the current Context and the money_postId taint, keyed by
		// the post's ancestor id.
		int cupId = Context.getContext().getCupId();
		return new CacheKey[] {
				new CacheKey(cupId, Taints.money_postId, new int[] {PostImpl.getAncestor(postId)})
		};
	}
	
	@Override
	public CacheKey[] getRemoveCacheKey() {
		int cupId = Context.getContext().getCupId();
		return new CacheKey[] {
				new CacheKey(cupId, Taints.money_postId, new int[] {PostImpl.getAncestor(postId)})
		};
	}
	
	public static CacheKey[] getCreateCacheKey(List<?> parameters) {
		int cupId = Context.getContext().getCupId();
		// The post is taken from the first creation parameter, which must be an Entity.
		int postId = ((Entity)parameters.get(0)).getId();
		return new CacheKey[] {
				new CacheKey(cupId, Taints.money_postId, new int[] {PostImpl.getAncestor(postId)})
		};
	}

	public static CacheKey[] getFetchCacheKey(List<?> parameters) {
		int cupId = Context.getContext().getCupId();
		// Fetching uses the general money taint with no ids.
		return new CacheKey[] {
				new CacheKey(cupId, Taints.money, new int[0])
		};
	}


}
