/*
 * Stores an online card order for a registration post. The order records the payer, the currency
 * and the cup's transaction fee rates, and links each money leaf to the order with the amount
 * still to charge. createPayment later turns that order into a Payment, settling each linked money
 * either through invoices, when the cup uses the invoices module, or by paying the money directly.
 * createRefund builds a negative Payment, records it against the order and asks StripeManager for
 * the external refund. Cached queries carry taints, so the relate and addRefund queries and the
 * entity's change keys invalidate cached reads keyed by post id. The construct methods must link
 * moneys before createPayment runs, because createPayment reads getMoneys() and amount(m).
 */
package modules.regman.impl.economy;

import common.T;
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
import common.stripe.StripeManager;
import common.task.IpTask;
import common.task.StringTaskResult;
import common.task.TaskManager;

import db.DataSet;
import db.Query;
import db.QueryFilter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.Currency;
import modules.common.iface.Entity;
import modules.common.impl.CurrencyImpl;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Organizer;
import modules.cup.iface.Tournament;
import modules.regman.iface.Form;
import modules.regman.iface.Invoice;
import modules.regman.iface.Post;
import modules.regman.iface.economy.CupStripeSettings;
import modules.regman.iface.economy.Discount;
import modules.regman.iface.economy.Money;
import modules.regman.iface.economy.Order;
import modules.regman.iface.economy.Payment;
import modules.regman.impl.InvoiceImpl;
import modules.regman.impl.PostImpl;
import modules.regman.impl.forms.team.TeamSubFormImpl;
import modules.regman.invoice.InvoiceException;
import modules.regman.invoice.InvoiceFactory;
import modules.regman.invoice.InvoiceRowKey;
import modules.regman.invoice.PostInvoiceRow;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.club.TeamCostSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

/**
 * Order entity backed by the regman.orders table. The column values are loaded once in the
 * constructor, and setters write them back through easySet. The amount fields hold the sum to
 * charge, split into a registration part and an other part so that each part can carry its own fee
 * rate.
 */
@EntityTable("regman.orders")
public class OrderImpl extends EntityImpl implements Order {
	private static final long serialVersionUID = 4949219534415890064L;
	/**
	 * Creates an order for the unpaid rest of a receipt. At this point onlyInvoiceRest is still
	 * false, so relate(receipt) subtracts payed() from each money. The fee rates are copied from
	 * the cup's Stripe settings after the amounts are set.
	 */
	public static Order construct(String payerName, String payerEmail, PostWrapper post, Receipt receipt, Currency currency, Cup cup) {
		OrderImpl order = EntityFactory.construct(OrderImpl.class, post.getPost());
		order.setPayer(payerName, payerEmail);
		order.setCurrency(currency);
		order.relate(receipt);
		
		CupStripeSettings css = CupStripeSettingsImpl.byCup(cup);
		order.setRegistrationFee(css.getRegistrationTransactionFee());
		order.setOtherFee(css.getOtherTransactionFee());
		return order;
	}
	
	/**
	 * Same as construct, except that onlyInvoiceRest is set before relate(receipt) runs, which
	 * makes relate subtract invoiced() instead of payed(). Example: a money of 500 with 300
	 * invoiced and 100 paid is linked with 200 here, and with 400 by construct.
	 */
	public static Order constructForOnlyInvoiceRest(String payerName, String payerEmail, PostWrapper post, Receipt receipt, Currency currency, Cup cup) {
		OrderImpl order = EntityFactory.construct(OrderImpl.class, post.getPost());
		order.setOnlyInvoiceRest(true);
		order.setPayer(payerName, payerEmail);
		order.setCurrency(currency);
		order.relate(receipt);
		
		CupStripeSettings css = CupStripeSettingsImpl.byCup(cup);
		order.setRegistrationFee(css.getRegistrationTransactionFee());
		order.setOtherFee(css.getOtherTransactionFee());
		return order;
	}
	
	/**
	 * Creates an order from existing invoices. relate(invoices) stores their ids and links the
	 * unpaid part of every invoiced money row.
	 */
	public static Order construct(String payerName, String payerEmail, PostWrapper post, List<Invoice> invoices, Currency currency, Cup cup) {
		OrderImpl order = EntityFactory.construct(OrderImpl.class, post.getPost());
		order.setPayer(payerName, payerEmail);
		order.setCurrency(currency);
		order.relate(invoices);
		
		CupStripeSettings css = CupStripeSettingsImpl.byCup(cup);
		order.setRegistrationFee(css.getRegistrationTransactionFee());
		order.setOtherFee(css.getOtherTransactionFee());
		return order;
	}
	
	/**
	 * Moneys linked to an order, read through the relation table. The SQL uses only the order id.
	 * The post id passed as the second argument by getMoneys() is the index that CachedId points
	 * at.
	 */
	@Cached({Taints.money_postId, Taints.order_postId})
	@CachedId({1,1})
	private static final Query getMoneys = new Query(OrderImpl.class, 0, "SELECT * FROM regman.entityView_moneys AS moneys, regman.rel_moneyOrders AS rel    "+ 
																			  "WHERE moneys.id = rel.moneyId   "+ 
																			  "AND rel.orderId = %d");
	
	/**
	 * Writes the amount for one money-order pair. TaintId(3) points at the fourth argument, the
	 * post id, so cached getMoneys and getMoneyAmount reads for that post are dropped.
	 */
	@Taint(Taints.order_postId)
	@TaintId(3)
	private static final Query relate = new Query(OrderImpl.class, 1, "SELECT regman.relate_moneyOrders(0,%d,%d,%s)");
	
	/**
	 * Amount stored in the relation row for one order and one money. amount(MoneyImpl) reads it.
	 */
	@Cached({Taints.money_postId, Taints.order_postId})
	@CachedId({2,2})
	public static final Query getMoneyAmount = new Query(OrderImpl.class, 2, "SELECT amount FROM regman.rel_moneyOrders WHERE orderId = %d AND moneyId = %d\n");
	
	/**
	 * Finds the order whose paymentId is the given payment. The payment's post is passed as the
	 * cache id.
	 */
	@Cached({Taints.payment_postId,Taints.order_postId})
	@CachedId({1,1})
	public static final Query byPayment = new Query(OrderImpl.class, 3, "SELECT * FROM regman.orders WHERE paymentId = %d");
	
	/**
	 * Refund payments of an order, together with the relation's refundTransactionFee flag and
	 * external refund id. getRefundedAfterFee reads the flag from these rows.
	 */
	@Cached({Taints.payment,Taints.order})
	public static final Query getRefunds = new Query(OrderImpl.class, 8121, "SELECT p.*, rel.refundTransactionFee, rel.externalRefundId FROM regman.rel_orderRefundPayments AS rel, regman.payments AS p WHERE rel.orderId = %d AND rel.paymentId = p.id");
	
	/**
	 * Records a payment as a refund of an order. The boolean arrives as 1 or 0 and is cast to
	 * smallint.
	 */
	@Taint(Taints.order)
	public static final Query addRefund = new Query(OrderImpl.class, 3987923, "SELECT regman.add_orderRefundPayment(0,%d,%d,%d::smallint)");
	
	/**
	 * Stores the external refund id for an order and refund pair. The id is inserted as a quoted
	 * string literal.
	 */
	@Taint(Taints.order)
	public static final Query setExternalRefundId = new Query(OrderImpl.class, 3999, "SELECT regman.setExternalRefundId(0,%d,%d,'%s')");
	
	/**
	 * Finds the order that a refund payment belongs to, through the refund relation.
	 */
	@Cached({Taints.payment_postId,Taints.order_postId})
	@CachedId({1,1})
	public static final Query byRefund = new Query(OrderImpl.class, 3122399, "SELECT * FROM regman.orders, regman.rel_orderRefundPayments AS rel WHERE rel.orderId = orders.id AND rel.paymentId = %d");
	
	/**
	 * Order payments under one organizer, found by joining payment, order, post, form, edition and
	 * cup. payDate must fall in the half-open range from the first bound (included) to the second
	 * (excluded).
	 */
	@Cached({Taints.payment,Taints.order})
	@NoCup
	public static final Query paymentsByOrganizer = new Query(OrderImpl.class, 31221239, 
																										"SELECT pa.* FROM regman.payments AS pa, regman.orders AS o, regman.posts AS p, regman.cupForms AS cf, cm.editions AS e, cm.cups AS c "+
																										"	WHERE o.paymentId = pa.id AND "+ 
																										"		  pa.postId = p.id AND"+
																										"		  p.formId = cf.id AND"+
																										"		  cf.editionId = e.id AND"+
																										"		  e.cupId = c.id AND"+
																										"		  c.organizerId = %d AND"+
																										"			pa.payDate >= %d AND pa.payDate < %d");
	
	/**
	 * Distinct year and month pairs of payment dates for an organizer. payDate is in milliseconds,
	 * so it is divided by 1000 for to_timestamp. This query does not join orders, so it covers any
	 * payment on the organizer's posts.
	 */
	@Cached({Taints.payment,Taints.order})
	@NoCup
	public static final Query paymentDatesByOrganizer = new Query(OrderImpl.class, 488239, 
																										"SELECT DISTINCT EXTRACT( year FROM to_timestamp(pa.payDate/1000) ) AS year, EXTRACT( month FROM to_timestamp(pa.payDate/1000) ) AS month FROM regman.payments AS pa, regman.posts AS p, regman.cupForms AS cf, cm.editions AS e, cm.cups AS c "+
																										"	WHERE pa.postId = p.id AND"+
																										"		  p.formId = cf.id AND"+
																										"		  cf.editionId = e.id AND"+
																										"		  e.cupId = c.id AND"+
																										"		  c.organizerId = %d");
	
	/**
	 * Refund payments whose own payDate lies strictly between the two bounds. Both ends are
	 * excluded, unlike paymentsByOrganizer.
	 */
	@Cached({Taints.payment,Taints.order})
	@NoCup
	public static final Query refundsByOrganizerRefundDate = new Query(OrderImpl.class, 317722399, 	
																										"SELECT pa.* FROM regman.payments AS pa, regman.rel_orderRefundPayments AS rel, regman.orders AS o, regman.posts AS p, regman.cupForms AS cf, cm.editions AS e, cm.cups AS c "+
																										"	WHERE rel.paymentId = pa.id AND "+
																										"		  rel.orderId = o.id AND"+
																										"		  pa.postId = p.id AND"+
																										"		  p.formId = cf.id AND"+
																										"		  cf.editionId = e.id AND"+
																										"		  e.cupId = c.id AND"+
																										"		  c.organizerId = %d AND"+
																										"			pa.payDate > %d AND pa.payDate < %d");
	
	/**
	 * Refund payments chosen by the completionDate of their order, with both ends excluded. A
	 * refund made later is still counted in the period when its order completed.
	 */
	@Cached({Taints.payment,Taints.order})
	@NoCup
	public static final Query refundsByOrganizerOrderDate = new Query(OrderImpl.class, 315522399, 	
																										"SELECT pa.* FROM regman.payments AS pa, regman.rel_orderRefundPayments AS rel, regman.orders AS o, regman.posts AS p, regman.cupForms AS cf, cm.editions AS e, cm.cups AS c "+
																										"	WHERE rel.paymentId = pa.id AND "+
																										"		  rel.orderId = o.id AND"+
																										"		  pa.postId = p.id AND"+
																										"		  p.formId = cf.id AND"+
																										"		  cf.editionId = e.id AND"+
																										"		  e.cupId = c.id AND"+
																										"		  c.organizerId = %d AND"+
																										"			o.completionDate > %d AND o.completionDate < %d");
	
	/**
	 * Orders created after a millisecond timestamp, in ascending id order.
	 */
	@Cached({Taints.order})
	@NoCup
	public static final Query lastMonth = new Query(OrderImpl.class, 31599, 	
																										"SELECT * FROM regman.orders WHERE creationDate > %d ORDER BY id ASC");
	
	/**
	 * All orders of a post. CachedId(0) keys the cache on the first argument, the post.
	 */
	@Cached({Taints.order_postId})
	@CachedId(0)
	public static final Query byPost = new Query(OrderImpl.class, 31123599, "SELECT * FROM regman.orders WHERE postId = %d");
	
	/**
	 * The window is 30 days in milliseconds: 1000*60*60*24*30 = 2,592,000,000. That is above the
	 * int maximum of 2,147,483,647, which is why long literals are used.
	 */
	public static List<Order> getFromLastMonth() {
		System.err.println(new Date().getTime());
		return lastMonth.getEntities(Order.class, new Date().getTime()-(1000l*60l*60l*24l*30l));
	}
	
	
	/**
	 * The payment's post is passed only as the cache id argument named by CachedId.
	 */
	public static Order byPayment(Payment p) {
		return (Order) byPayment.getEntity(p, p.getPost());
	}
	
	public static Order byRefund(Payment refund) {
		return (Order) byRefund.getEntity(refund, refund.getPost());
	}
	
	public static List<Order> byPost(Post post){
		return byPost.getEntities(Order.class, post);
	}
	
	/**
	 * Dates are converted to epoch milliseconds to match the payDate column.
	 */
	public static List<Payment> paymentsByOrganizer(Organizer organizer, Date time, Date time2) {
		return paymentsByOrganizer.getEntities(Payment.class, organizer, time.getTime(), time2.getTime());
	}
	
	/**
	 * Turns each year/month row into a Calendar on the first day of that month.
	 */
	public static List<Calendar> paymentDatesByOrganizer(Organizer organizer) {
		List<Calendar> list = new ArrayList<>();
		DataSet ds = paymentDatesByOrganizer.runQuery(organizer);
		while(ds.next()) {
			Calendar c = Util.createFromDate(new Date());
			Util.cleanSmallTimes(c);
			// The day is set to 1 before the year and month are changed, so today's day number
			// (for example 31) cannot roll the result into the following month.
			c.set(Calendar.DAY_OF_MONTH, 1);
			c.set(Calendar.YEAR, ds.getInt("year"));
			// SQL months run from 1 to 12 while Calendar months start at 0. Month 3 therefore
			// becomes Calendar index 2.
			c.set(Calendar.MONTH, ds.getInt("month")-1);
			list.add(c);
		}
		return list;
	}
	
	public static List<Payment> refundsByOrganizerRefundDate(Organizer organizer, Date time, Date time2) {
		return refundsByOrganizerRefundDate.getEntities(Payment.class, organizer, time.getTime(), time2.getTime());
	}
	
	public static List<Payment> refundsByOrganizerOrderDate(Organizer organizer, Date time, Date time2) {
		return refundsByOrganizerOrderDate.getEntities(Payment.class, organizer, time.getTime(), time2.getTime());
	}
	
	
	

	/**
	 * Loads every column into its field. paymentId is read as an Integer so that it stays null
	 * until a payment exists, and invoiceIds may be null when no invoices are stored.
	 */
	public OrderImpl(DataSet ds) {
		super(ds);
		payerName = ds.getString("payerName");
		payerEmail = ds.getString("payerEmail");
		amount = ds.getDouble("amount");
		registrationAmount = ds.getDouble("registrationAmount");
		otherAmount = ds.getDouble("otherAmount");
		registrationFee = ds.getInt("registrationFee");
		otherFee =  ds.getInt("otherFee");
		creationDate = ds.getLong("creationDate");
		gateway = ds.getString("gateway");
		method = ds.getString("method");
		postId = ds.getInt("postId");
		currencyId = ds.getInt("currencyId");
		context = ds.getEnumStrict("context",Payment.PaymentContext.class);
		livemode = ds.getString("livemode");
		managedAccount = ds.getString("managedAccount");
		requestStartDate = ds.getLong("requestStartDate");
		requestPayload = ds.getString("requestPayload");
		requestKey = ds.getString("requestKey");
		responseDate = ds.getLong("responseDate");
		responseCode = ds.getString("responseCode");
		response = ds.getString("response");
		chargeId = ds.getString("chargeId");
		paymentId = ds.getInteger("paymentId");
		completionDate = ds.getLong("completionDate");
		error = ds.getString("error");
		onlyInvoiceRest = ds.isTrue("onlyInvoiceRest");
		invoiceIds = ds.getIntArray("invoiceIds");
	}
	

	@Override
	public boolean isOnlyInvoiceRest() {
		return onlyInvoiceRest;
	}

	@Override
	public void setOnlyInvoiceRest(boolean onlyInvoiceRest) {
		easySet("onlyInvoiceRest", onlyInvoiceRest);
	}

	@Override
	public double amount() {
		return amount;
	}

	@Override
	public Date getDate() {
		return new Date(creationDate);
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
		// Passes the post id so the cache can key on it, as the getMoneys query requires.
		return Util.convertList(getMoneys.getEntities(MoneyImpl.class,this,postId));
	}

	@Override
	public void setAmount(double amount) {
		easySet("amount", amount);
	}

	@Override
	public Post getPost() {
		return EntityFactory.get(postId,PostImpl.class);
	}

	@Override
	public void setPayer(String payerName, String payerEmail) {
		easySet("payerName", payerName);
		easySet("payerEmail", payerEmail);
	}

	@Override
	public void setPost(Post post) {
		easySet("postId", post);
	}

	@Override
	public Currency getCurrency() {
		return (Currency) CurrencyImpl.SQL.getEntity(currencyId);
	}

	@Override
	public void setCurrency(Currency currency) {
		easySet("currencyId",currency);
	}

	/**
	 * Dispatches on the money type. A Receipt is summed over its MoneyImpl leaves, and any other
	 * Money type yields 0.
	 */
	@Override
	public double amount(Money money) {
		if(money instanceof MoneyImpl) {
			return amount((MoneyImpl)money);
		} else if(money instanceof Receipt) {
			double sum = 0;
			for(MoneyImpl mi : ((Receipt)money).getMoneyImplLeaves()) {
				sum+=amount(mi);
			}
			return sum;
		} else {
			return 0;
		}
	}

	@Override
	public double amount(MoneyImpl money) {
		// Returns the amount stored by relate for this money, not the money's own total.
		return getMoneyAmount.getDoubleValue(this,money, postId);
	}

	@Override
	public void setDate(Date date) {
		easySet("creationDate", date.getTime());
	}

	@Override
	public Payment.PaymentContext getPaymentContext() {
		return context;
	}
	@Override
	public void setPaymentContext(Payment.PaymentContext context) {
		easySet("context", context);
	}
	

	@Override
	public String getPaymentGateway() {
		return gateway;
	}

	@Override
	public void setPaymentGateway(String g) {
		easySet("gateway", g);
	}

	@Override
	public String getOnlinePaymentMethod() {
		return method;
	}

	@Override
	public void setOnlinePaymentMethod(String m) {
		easySet("method", m);
	}

	@Override
	public String getLiveMode() {
		return livemode;
	}

	@Override
	public void setLiveMode(String mode) {
		easySet("livemode", mode);
	}

	@Override
	public String getManagedAccount() {
		return managedAccount;
	}

	@Override
	public void setManagedAccount(String acct) {
		easySet("managedAccount", acct);
	}

	
	@Override
	public String getRequestPayload() {
		return requestPayload;
	}

	@Override
	public void setRequestPayload(String payload) {
		easySet("requestPayload", payload);
	}

	@Override
	public String getRequestKey() {
		return requestKey;
	}

	@Override
	public void setRequestKey(String key) {
		easySet("requestKey", key);
	}

	@Override
	public Payment getPayment() {
		if(paymentId == null) {
			return null;
		}
		return EntityFactory.get(paymentId, PaymentImpl.class);
	}

	@Override
	public void setPayment(Payment payment) {
		easySet("paymentId", payment);
	}
	
	/**
	 * Links every MoneyImpl leaf of the receipt, recursing into nested receipts. Each leaf gets
	 * its total minus what was already invoiced or paid, plus the amounts of its discounts. The
	 * recursive call also runs the amount split below for the sub-receipt, but the outer call's
	 * setters run last, so the stored values belong to the top-level receipt.
	 */
	private void relate(Receipt receipt) {
		// Relate the last children of the receipt with the order
		for(Money m : receipt.getMoneys()) {
			if(m instanceof MoneyImpl) {
				double amount =  m.amount()-(onlyInvoiceRest?m.invoiced():m.payed());
				
				for(Discount d : receipt.getDiscounts((MoneyImpl) m)) {
					amount += d.amount();
				}
				
				relate.runQuery(m,this,amount, postId);
			} else if(m instanceof Receipt) {
				relate((Receipt) m);
			}
		}
		
		// The order total is the receipt total minus what was already paid (or invoiced). Receipt
		// discounts are not added here.
		double amount = receipt.amount()-(onlyInvoiceRest?receipt.invoiced():receipt.payed());
		setAmount(amount);
		FormattedReceipt fr = receipt.getFormatted();
		// Groups the receipt by form. The TeamSubFormImpl group counts as the registration part,
		// and everything else counts as other.
		fr.groupBy(Form.class);
		FormattedReceipt _fr = fr.getChildByClass(TeamSubFormImpl.class);
		double registrationAmount = 0;
		double otherAmount = 0.;
		// Without a registration group, the whole rest counts as other. Example: receipt 1000,
		// paid 200 gives other 800.
		if(_fr == null) {
			otherAmount = receipt.amount() - (onlyInvoiceRest?receipt.invoiced():receipt.payed());
		} else {
			Receipt registrationReceipt = _fr.getReceipt();
			registrationAmount = registrationReceipt.amount()-(onlyInvoiceRest?registrationReceipt.invoiced():registrationReceipt.payed());
			// Example: total rest 800 with registration receipt 600 and 0 paid gives registration
			// 600 and other 200.
			otherAmount = amount-registrationAmount;
		}
		// Clamps the split so that neither part is negative. If one part goes below zero, the
		// whole total is moved to the other part.
		if(registrationAmount < 0) {
			otherAmount = amount;
			registrationAmount = 0;
		}
		if(otherAmount < 0) {
			registrationAmount = amount;
			otherAmount = 0;
		}
		
		setRegistrationAmount(registrationAmount);
		setOtherAmount(otherAmount);
	}
	
	/**
	 * Links moneys from invoice rows and splits the sum into registration and other parts. It uses
	 * the team-cost receipt of the post, so the post must wrap as a RegClubPostWrapper.
	 */
	private void relate(List<Invoice> invoices) {
		Map<MoneyImpl,Double> moneyAmounts = new HashMap<>();
		
		Receipt receipt = ((RegClubPostWrapper) getPost().wrap()).getMoneyWrapper().getTeamCosts();
		FormattedReceipt fr = receipt.getFormatted();
		FormattedReceipt registrationCosts = fr.getRegistrationCosts();
		Set<MoneyImpl> registrationMoneys = registrationCosts.getReceipt().getMoneyImplLeaves();
		FormattedReceipt otherCosts = fr.getOtherCosts();
		Set<MoneyImpl> otherMoneys = otherCosts.getReceipt().getMoneyImplLeaves();
		
		// Invoice ids are stored first, so createPayment's getInvoices() will return these
		// invoices.
		setInvoices(invoices);
		
		for(Invoice i : invoices) {
			// Sums row amount minus what that invoice has paid for the money, across all invoices.
			// Example: rows of 300 with 100 paid and 200 with 200 paid add up to 200 left for the
			// money.
			for(Map.Entry<InvoiceRowKey, PostInvoiceRow> e : i.getRows().entrySet()) {
				MoneyImpl m = EntityFactory.get(e.getKey().moneyId, MoneyImpl.class);
				
				double payed = i.payed(m);
				double amount = e.getValue().amount;
				
				if(!moneyAmounts.containsKey(m)) {
					moneyAmounts.put(m, amount-payed);
				} else {
					moneyAmounts.put(m, moneyAmounts.get(m)+(amount-payed));
				}
			}
		}
		
		double amount = 0;
		double registrationAmount = 0;
		double otherAmount = 0;

		for(Map.Entry<MoneyImpl,Double> e : moneyAmounts.entrySet()) {
			MoneyImpl money = e.getKey();
			double leftToPay = e.getValue();
			
			// Only a positive remainder is linked and counted. A money that appears in neither the
			// registration set nor the other set adds to the total but to neither part.
			if(leftToPay > 0) {
				amount += leftToPay;
				if(registrationMoneys.contains(money)) registrationAmount += leftToPay;
				if(otherMoneys.contains(money)) otherAmount += leftToPay;
				relate.runQuery(money, this, leftToPay, postId);
			}
		}

		setAmount(amount);
		
		if(registrationAmount < 0) {
			otherAmount = amount;
			registrationAmount = 0;
		}
		if(otherAmount < 0) {
			registrationAmount = amount;
			otherAmount = 0;
		}
		
		setRegistrationAmount(registrationAmount);
		setOtherAmount(otherAmount);
		
	}
	

	@Override
	public void setResponseCode(int i) {
		// The numeric code is stored as a string column.
		easySet("responseCode", ""+i);
	}

	@Override
	public String getResponseCode() {
		return responseCode;
	}

	@Override
	public void setResponse(String response) {
		easySet("response", response);
	}

	@Override
	public String getResponse() {
		return response;
	}

	@Override
	public String getChargeId() {
		return chargeId;
	}

	@Override
	public void setChargeId(String chargeId) {
		easySet("chargeId", chargeId);
	}

	/**
	 * Builds the Payment for this order according to the post's wrapper type. It returns null for
	 * any wrapper type that is neither club nor team sub-post.
	 */
	@Override
	public Payment createPayment() {
		
		PostWrapper pw = getPost().wrap();
		if(pw instanceof RegClubPostWrapper) {
			RegClubPostWrapper rcpw = (RegClubPostWrapper) pw;
			Cup cup = rcpw.getForm().getEdition().getCup();
			if(cup.uses(Cup.Modules.invoices)) {
				
				List<Invoice> invoices = getInvoices();
				
				// If the order holds no invoices, one is created from the team costs for the
				// linked moneys. The new invoice is added to the local list only; it is not stored
				// with setInvoices.
				if(invoices.isEmpty()) {
					Map<InvoiceRowKey,PostInvoiceRow> rows = InvoiceFactory.makeRowMapping(rcpw.getMoneyWrapper().getTeamCosts(),this.getMoneys());
					
					if(rows.size() > 0) {
						try {
							InvoiceImpl createdInvoice = InvoiceFactory.createInvoice(rcpw, rows, 0, new Date(), this.getPayerName(), this.getPayerEmail());
							if(createdInvoice != null) {
								invoices.add(createdInvoice);
							}
						} catch (InvoiceException e) {
							Logga.Crash(e);
						}
					}
				}
				
				// The payment amount is the order total. setPayment links it before any invoice is
				// paid.
				Payment p = PaymentImpl.construct(this.getPayerName(), this.getPayerEmail(), rcpw, amount(), false);
				this.setPayment(p);
				p.setPaymentContext(getPaymentContext());
				p.setPaymentMethod(Payment.PaymentMethod.Stripe);
				p.setCurrency(getCurrency());
				
				for(MoneyImpl m : this.getMoneys()) {
					double expectedAmount = this.amount(m);
					double payedAmount = 0;
					
					// Each money starts from the order's invoices. Only when that list is empty
					// and the order is not rest-only does it fall back to every non-cancelled
					// invoice of that money.
					List<Invoice> _invoices = new ArrayList<>(invoices);
					
					if(!onlyInvoiceRest && _invoices.isEmpty()) {
						_invoices = InvoiceImpl.byMoneyWithoutCancelled(m);
					}
					
					for(Invoice i : _invoices) {
						payedAmount += i.payRest(p, m);
					}
					
					// Expected and paid amounts are compared exactly. On a mismatch the error is
					// only logged through Logga.Crash, and the payment is still returned.
					if(expectedAmount != payedAmount) {
						Logga.Crash(new RuntimeException("Something wrong with order expectedPay != payed\nOrder: "+id+"\nMoney: "+m.getId()+"\nExpected:  "+expectedAmount+"\nPayed: "+payedAmount));
					}
					
				}
				
				return p;
			} else {
				Payment p = PaymentImpl.construct(this.getPayerName(), this.getPayerEmail(), rcpw, amount(), false);
				this.setPayment(p);
				p.setPaymentContext(getPaymentContext());
				p.setPaymentMethod(Payment.PaymentMethod.Stripe);
				p.setCurrency(getCurrency());
				// Without the invoices module, each linked money is paid directly with its linked
				// amount.
				for(MoneyImpl m : this.getMoneys()) {
					p.pay(m, this.amount(m));
				}
				
				return p;
			}
		} else if(pw instanceof TeamSubPostWrapper) {
			
			// For a team sub-post, the invoice and the payment are made on the parent club post.
			TeamSubPostWrapper tspw = (TeamSubPostWrapper) pw;
			Cup cup = tspw.getParent().getForm().getEdition().getCup();
			if(cup.uses(Cup.Modules.invoices)) {

				// An invoice is always attempted here, from the team receipt rows that match the
				// linked moneys. Failures are logged, and payment continues.
				Map<InvoiceRowKey,PostInvoiceRow> rows = InvoiceFactory.makeRowMapping(tspw.getMoneyWrapper().getReceipt(),this.getMoneys());
				if(rows.size() > 0) {
					try {
						InvoiceFactory.createInvoice(tspw.getParent(), rows, 0, new Date(), this.getPayerName(), this.getPayerEmail());
					} catch (InvoiceException e) {
						Logga.Crash(e);
					}
				}
				
				Payment p = PaymentImpl.construct(this.getPayerName(), this.getPayerEmail(), tspw.getParent(), amount(), false);
				this.setPayment(p);
				p.setPaymentContext(getPaymentContext());
				p.setPaymentMethod(Payment.PaymentMethod.Stripe);
				p.setCurrency(getCurrency());

				for(MoneyImpl m : this.getMoneys()) {
					double expectedAmount = this.amount(m);
					double payedAmount = 0;
					
					// Paid amounts come from every non-cancelled invoice of the money, not only
					// the one just created.
					List<Invoice> invoices = InvoiceImpl.byMoneyWithoutCancelled(m);
					
					for(Invoice i : invoices) {
						payedAmount += i.payRest(p, m);
					}
					
					if(expectedAmount != payedAmount) {
						Logga.Crash(new RuntimeException("Something wrong with order expectedPay != payed\nOrder: "+id+"\nMoney: "+m.getId()+"\nExpected:  "+expectedAmount+"\nPayed: "+payedAmount));
					}
					
				}
				

				return p;
			} else {
				Payment p = PaymentImpl.construct(this.getPayerName(), this.getPayerEmail(), tspw.getParent(), amount(), false);
				this.setPayment(p);
				p.setPaymentContext(getPaymentContext());
				p.setPaymentMethod(Payment.PaymentMethod.Stripe);
				p.setCurrency(getCurrency());
				for(MoneyImpl m : this.getMoneys()) {
					p.pay(m, this.amount(m));
				}
				
				return p;
			}
		}
		return null;
	}

	@Override
	public void log_requestCharge() {
		// The timestamps from the log_ methods are epoch milliseconds: request start, response and
		// completion.
		easySet("requestStartDate", System.currentTimeMillis());
	}

	@Override
	public void log_chargeResponse(String id, String string) {
		easySet("responseDate", System.currentTimeMillis());
		setChargeId(id);
		setResponse(string);
	}

	@Override
	public void log_done() {
		easySet("completionDate", System.currentTimeMillis());
	}

	@Override
	public void setError(String message) {
		easySet("error", message);
	}
	
	/**
	 * Any column change yields the same key: the order_postId taint for this post in the current
	 * context's cup.
	 */
	@Override
	public CacheKey[] getChangeCacheKey(String... column) {
		int cupId = Context.getContext().getCupId();
		return new CacheKey[] {new CacheKey(cupId, Taints.order_postId, new int[] {postId})};
	}

	@Override
	public CacheKey[] getRemoveCacheKey() {
		int cupId = Context.getContext().getCupId();
		return new CacheKey[] {new CacheKey(cupId, Taints.order_postId, new int[] {postId})};
	}
	
	
	/**
	 * Key for a newly created order. The first construct parameter is the post, given either as an
	 * entity or as an Integer id, and its id becomes the cache id.
	 */
	public static CacheKey[] getCreateCacheKey(List<?> parameters) {
		int cupId = Context.getContext().getCupId();
		Object o = parameters.get(0);
		if(o instanceof Entity) {
			o = ((Entity) o).getId();
		}
		int postId = (Integer) o;
		return new CacheKey[] {new CacheKey(cupId, Taints.order_postId, new int[] {postId})};
	}
	
	/**
	 * Fetches are keyed on the broad order taint with no ids.
	 */
	public static CacheKey[] getFetchCacheKey(List<?> parameters) {
		int cupId = Context.getContext().getCupId();
		return new CacheKey[] {new CacheKey(cupId, Taints.order, new int[] {})};
	}

	@Override
	public double getRegistrationAmount() {
		return registrationAmount;
	}

	@Override
	public double getOtherAmount() {
		return otherAmount;
	}

	@Override
	public void setRegistrationAmount(double amount) {
		easySet("registrationAmount", amount);
		
	}

	@Override
	public void setOtherAmount(double amount) {
		easySet("otherAmount", amount);
	}
	
	@Override
	public int getRegistrationFee() {
		return registrationFee;
	}

	@Override
	public int getOtherFee() {
		return otherFee;
	}

	@Override
	public void setRegistrationFee(int fee) {
		easySet("registrationFee", fee);
	}

	@Override
	public void setOtherFee(int fee) {
		easySet("otherFee", fee);
	}

	@Override
	public Payment createRefund(Set<MoneyImpl> moneys,double amount, boolean refundTransactionFee) {
		return createRefund(moneys,amount,0,refundTransactionFee);
	}

	/**
	 * A negative amount is rejected, while 0 is accepted. The order's post ancestor must be a club
	 * post, and the current user needs the economy resource of its cup, otherwise a
	 * RuntimeException is thrown.
	 */
	@Override
	public Payment createRefund(Set<MoneyImpl> moneys,double amount, double fee, boolean refundTransactionFee) {
		if(amount < 0)
			throw new RuntimeException("Amount should be more than 0");
		
		PostWrapper pw = getPost().getAncestor().wrap();
		RegClubPostWrapper rcpw = (RegClubPostWrapper)pw;
		Cup cup = rcpw.getForm().getEdition().getCup();
		if(!cup.getAdminInfo(Context.getContext().getUser()).hasResource(Cup.Resources.economy)) {
			throw new RuntimeException(String.format("User (%d) not allowed to make stripe refunds or payouts for Cup (%d)", Context.getContext().getUserId(), Context.getContext().getCupId()));
		}
		
		if(cup.uses(Cup.Modules.invoices)) {
			// With invoices, the fee is taken off first. Example: amount 500 with fee 50 gives a
			// refund payment of -450, and 450 is spread over the invoices.
			amount -= fee;
			Payment p = PaymentImpl.construct(getPayerName(), getPayerEmail(), rcpw, -amount, false);
			p.setPaymentContext(getPaymentContext());
			p.setPaymentMethod(Payment.PaymentMethod.Stripe);
			p.setCurrency(getCurrency());
			
			// Invoices judge what they can refund against the original payment plus all earlier
			// refunds.
			List<Payment> payments = getRefunds();
			payments.add(getPayment());
			
			for(MoneyImpl m : moneys) {
				List<Invoice> invoices = InvoiceImpl.byMoneyWithoutCancelled(m);
				for(Invoice i : invoices) {
					// Each invoice returns how much it refunded, and the rest moves on to the
					// next. The loops stop only when the remainder is exactly 0.
					double refunded = i.refund(p, payments, m, amount);
					amount -= refunded;
					if(amount == 0){
						break;
					}
				}
				if(amount == 0){
					break;
				}
			}
			
			StringTaskResult ip = (StringTaskResult) TaskManager.me().run(new IpTask());
			
			// The refund row is recorded first. The external id is stored only after StripeManager
			// returns it for the refund.
			addRefund(p,refundTransactionFee);
			String externalTransactionRefundId = StripeManager.me().createStripeRefund(this, p, refundTransactionFee, ip.getString());
			setExternalRefundId(p,externalTransactionRefundId);
			return p;
		} else {
			// Without invoices, the payment is amount minus fee, but the loop below spreads the
			// full amount over the moneys. Example: amount 500, fee 50, moneys paid 300 and 400
			// gives a payment of -450, with -300 and -200 assigned.
			Payment p = PaymentImpl.construct(getPayerName(), getPayerEmail(), rcpw, -(amount-fee), false);
			p.setNotes("No notes");
			p.setPaymentContext(getPaymentContext());
			p.setPaymentMethod(Payment.PaymentMethod.Stripe);
			p.setCurrency(getCurrency());
			
			for(MoneyImpl m : moneys) {
				double payed = payed(m);
				// No money is refunded beyond what this order paid for it, as reported by
				// payed(m).
				double toPay = Math.min(amount,payed);
				p.pay(m,-toPay);
				amount -= toPay;
				if(amount == 0){
					break;
				}
			}
			
			
			// A positive fee becomes a cost post on the first team, with the fee truncated to int
			// and marked with the Stripe external source. getExternalFee later finds this cost by
			// that source.
			if(fee > 0) {
				TeamSubPostWrapper tspw = rcpw.getTeams().get(0);
				TeamCostSubPostWrapper costpost = tspw.addCostPost(T.T("Adm. avgift"),(int)fee,0,0);
				costpost.getMoneyWrapper().update();
				costpost.setExternalSource(TeamCostSubPostWrapper.ExternalSource.Stripe);
				
				// The fee cost is paid from the original payment and then from the refund, each
				// only when that payment's rest is positive, and each capped at the fee.
				if(getPayment().rest() > 0)
					getPayment().pay(costpost.getMoneyWrapper().getMoney(), Math.min(getPayment().rest(),fee));
				
				if(p.rest() > 0)
					p.pay(costpost.getMoneyWrapper().getMoney(), Math.min(p.rest(),fee));
			}
			
			StringTaskResult ip = (StringTaskResult) TaskManager.me().run(new IpTask());
			
			addRefund(p,refundTransactionFee);
			String externalRefundId = StripeManager.me().createStripeRefund(this, p, refundTransactionFee, ip.getString());
			setExternalRefundId(p,externalRefundId);
			return p;
		}
	}


	private void setExternalRefundId(Payment p,
			String externalTransactionRefundId) {
		setExternalRefundId.runQuery(this, p, externalTransactionRefundId);
	}


	private void addRefund(Payment refund,boolean refundTransactionFee) {
		addRefund.runQuery(this,refund,refundTransactionFee?1:0);
	}
	

	/**
	 * The net paid for a money is computed over all refunds plus the original payment. A money's
	 * refunds are negative payments, so they reduce the sum.
	 */
	@Override
	public double payed(MoneyImpl money) {
		List<Payment> payments = getRefunds();
		payments.add(getPayment());
		return money.payed(payments);
	}

	@Override
	public double payed(Money money) {
		if(money instanceof MoneyImpl) {
			return payed((MoneyImpl)money);
		} else if(money instanceof Receipt) {
			double sum = 0;
			for(MoneyImpl mi : ((Receipt)money).getMoneyImplLeaves()) {
				sum+=payed(mi);
			}
			return sum;
		} else {
			return 0;
		}
	}

	@Override
	public List<Payment> getRefunds() {
		return getRefunds.getEntities(Payment.class, this);
	}

	/**
	 * getRefunded() is positive, so this compares refunded money to the paid amount. Example:
	 * payment 800 with refunds -500 and -300 gives 800 >= 800, so the order counts as refunded.
	 */
	@Override
	public boolean isRefunded() {
		return (getRefunded() >= getPayment().amount());
	}
	
	/**
	 * Refunds are stored as negative payments, so their sum is negated to give a positive figure.
	 */
	@Override
	public double getRefunded() {
		double sum = 0;
		for(Payment p : getRefunds()) {
			sum += p.amount();
		}
		return -sum;
	}

	@Override
	public double refunded(Money money) {
		double sum = 0;
		for(Payment p : getRefunds()) {
			sum += p.amount(money);
		}
		return -sum;
	}

	@Override
	public Tournament getTournament() {
		return ((RegClubPostWrapper) getPost().wrap()).getForm().getTournament();
	}

	@Override
	public double amountAfterFee() {
		return amount()-getFeeAmount();
	}

	/**
	 * Counts refunds strictly between the dates. Unlike getRefunded(), the sum is not negated, so
	 * the total comes out negative.
	 */
	@Override
	public double getRefunded(Date from, Date to) {
		double sum = 0;
		for(Payment p : getRefunds()) {
			if(from.before(p.getDate()) && to.after(p.getDate()))
				sum += p.amount();
		}
		return sum;
	}

	@Override
	public double getRefundedAfterFee(Date from, Date to) {
		double sum = 0;
		for(Payment p : getRefunds()) {
			if(from.before(p.getDate()) && to.after(p.getDate()))
				sum += getRefundedAfterFee(p);
		}
		return sum;
	}

	/**
	 * Reloads the refund rows to read the refundTransactionFee flag of this one refund.
	 */
	@Override
	public double getRefundedAfterFee(Payment p) {
		DataSet ds = getRefunds.runQuery(this);
		ds.filter(new QueryFilter("id", ""+p.getId()));
		ds.next();
		boolean transactionFeeRefunded = ds.isTrue("refundTransactionFee");
		if(transactionFeeRefunded) {
			// The fee rate is the average of the two rates, weighted by amount. Example:
			// registration 600 at rate 30 and other 200 at rate 20 gives (18000+4000)/800 = 27.5.
			// When both amounts are 0, the double division gives NaN.
			double fee_permille = (getRegistrationAmount()*getRegistrationFee()+getOtherAmount()*getOtherFee())/(getRegistrationAmount()+getOtherAmount());
			double amount = Price.calculateCostWithoutFee(p.amount(), fee_permille, getCurrency());
			return amount;
		} else {
			return p.amount();
		}
	}

	/**
	 * Each part's fee is computed with its own rate, and the two results are added.
	 */
	@Override
	public double getFeeAmount() {
		return Price.calculateFee(this.getRegistrationAmount(), this.getRegistrationFee(), getCurrency())+
				   Price.calculateFee(this.getOtherAmount(), this.getOtherFee(), getCurrency());
	}
	
	public String getError() {
		return error;
	}

	@Override
	public double getFeeAmountForPayout(double payout) {
		return Price.calculateFeeForPayout(getFeeAmount(), amount(), payout, getCurrency());
	}

	/**
	 * Adds up the Stripe-sourced cost lines in the receipts of the original payment and of every
	 * refund.
	 */
	@Override
	public double getExternalFee() {
		double sum = 0;
		sum += getExternalFee(getPayment());
		
		for(Payment p : getRefunds()) {
			sum += getExternalFee(p);
		}
		
		return sum;
	}
	
	private double getExternalFee(Payment p) {
		Receipt r = p.getReceipt();
		FormattedReceipt fr = r.getFormatted();
		// The filter keeps only costs with the Stripe external source, such as the fee cost post
		// that createRefund adds. A null result means there are none, which counts as 0.
		fr = fr.getFiltered(TeamCostSubPostWrapper.ExternalSource.class,TeamCostSubPostWrapper.ExternalSource.Stripe);
		return (fr == null) ? 0 : fr.getReceipt().amount();
	}

	/**
	 * When no ids are stored, a new mutable list is returned. createPayment adds a freshly created
	 * invoice to it.
	 */
	@Override
	public List<Invoice> getInvoices() {
		if(invoiceIds != null) {
			return EntityFactory.get(InvoiceImpl.class,invoiceIds);
		}
		
		return new ArrayList<>();
	}

	@Override
	public void setInvoices(List<Invoice> invoices) {
		// Collects the ids into the cached field and writes the invoice list to the invoiceIds
		// column.
		int[] ids = new int[invoices.size()];
		for(int i = 0; i < invoices.size(); i++) {
			ids[i] = invoices.get(i).getId();
		}
		invoiceIds = ids;
		set("regman.orders", "invoiceIds", invoices);
	}

	
	private String payerName;
	private String payerEmail;
	/**
	 * Total to charge, kept equal to registrationAmount plus otherAmount by the relate methods.
	 */
	private double amount;
	private double registrationAmount;
	private double otherAmount;
	/**
	 * Fee rates from the cup's Stripe settings, one for each part of the amount. They are fixed
	 * when the order is constructed.
	 */
	private int registrationFee;
	private int otherFee;
	/**
	 * Epoch milliseconds, like the other date fields.
	 */
	private long creationDate;
	private String gateway;
	private String method;
	private int postId;
	private int currencyId;
	private Payment.PaymentContext context;
	private String livemode;
	private String managedAccount;
	
	private long requestStartDate;
	private String requestPayload;
	private String requestKey;
	
	private long responseDate;
	private String responseCode;
	private String response;
	private String chargeId;
	/**
	 * Stays null until createPayment links a payment.
	 */
	private Integer paymentId;
	
	
	/**
	 * When true, relate(receipt) subtracts invoiced amounts instead of paid ones, and
	 * createPayment skips the fallback to a money's other invoices.
	 */
	private boolean onlyInvoiceRest;
	private long completionDate;
	private String error;
	private int[] invoiceIds;
	


}
