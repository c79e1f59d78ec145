/*
 * Collects money items, the discounts created for them and nested Receipt objects into a tree, and
 * sums amounts, payments, deposits, VAT and invoice rests across it. When discounts are enabled,
 * adding a MoneyImpl runs the receipt's discount factories and the factories of its post chain.
 * Each resulting discount is linked to its money in moneyDiscounts and tagged, so getDiscounts,
 * getTags and the totals can tell money from discounts. Filtering by payment, order or invoice
 * prunes items that source does not list and changes how payed() counts. pay, repay, balance and
 * clearPayments walk the tree and adjust each leaf's payment shares.
 */
package modules.regman.impl.economy;

import common.cache.Taint;
import common.cache.Taints;

import db.Query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.regman.iface.Form;
import modules.regman.iface.Invoice;
import modules.regman.iface.Post;
import modules.regman.iface.SubForm;
import modules.regman.iface.economy.Discount;
import modules.regman.iface.economy.DiscountFactory;
import modules.regman.iface.economy.Money;
import modules.regman.iface.economy.Order;
import modules.regman.iface.economy.Payment;

public class Receipt implements Money
{
	private static final long serialVersionUID = 5512231045218934520L;

	/**
	 * Run by clearPayments once for each MoneyImpl found in the tree.
	 */
	@Taint({ Taints.money, Taints.payment })
	private static final Query query_clearPayments = new Query(Receipt.class, 1,
		"SELECT regman.clear_moneyPayments(0, %d)");

	/**
	 * Direct children in insertion order: MoneyImpl entries, the Discount entries created for
	 * them, and nested Receipts. Totals sum over this list, so each discount counts once beside
	 * its money.
	 */
	protected List<Money> moneys = new ArrayList<Money>();
	private List<DiscountFactory> discountFactories = new ArrayList<DiscountFactory>();
	/**
	 * Holds only tags applied through this receipt, such as MoneyType values and the factory that
	 * produced a discount, so getTags falls back to nested receipts.
	 */
	private Map<Money, Set<Object>> tags = new HashMap<Money, Set<Object>>();
	/**
	 * Discounts created here, keyed by their money; pay, balance, checkBalance and the rest
	 * methods add these amounts to the money's own amount to get its net due.
	 */
	protected Map<Money, Set<Discount>> moneyDiscounts = new HashMap<Money, Set<Discount>>();

	/**
	 * When false, add creates no discounts and addDiscountFactory does not keep the factory,
	 * though it still applies it to items already present.
	 */
	private boolean discounts = true;
	/**
	 * payed() checks these in order: payment first, then order, then invoice.
	 */
	private Payment paymentFilter;
	private Order orderFilter;
	private Invoice invoiceFilter;

	/**
	 * Discounts are off here, so no factories are installed and add creates no discounts.
	 */
	public Receipt()
	{
		this(false);
	}

	public Receipt(boolean discounts)
	{
		this.discounts = discounts;

		if (discounts)
		{
			addStandbyTeamDiscountFactory();
			addDownPaymentDiscountFactory();
		}
	}

	/**
	 * Copies the discount setting, the factories and the payment and order filters, but no items,
	 * tags or discount links; the standard factories are appended only if not already copied.
	 */
	public Receipt(Receipt receipt)
	{
		discounts = receipt.discounts;
		discountFactories.addAll(receipt.discountFactories);
		paymentFilter = receipt.paymentFilter;
		orderFilter = receipt.orderFilter;

		if (discounts)
		{
			addStandbyTeamDiscountFactory();
			addDownPaymentDiscountFactory();
		}
	}

	/**
	 * Gathers ordinary form discounts from the form and from each parent up the SubForm chain,
	 * then appends the standard factories; discounts keeps its initial value true.
	 */
	public Receipt(Form form)
	{
		discountFactories.addAll(FormDiscountFactory.getOrdinaryFormDiscounts(form));

		Form f = form;
		while (f instanceof SubForm)
		{
			f = ((SubForm)f).getParentForm();
			discountFactories.addAll(FormDiscountFactory.getOrdinaryFormDiscounts(f));
		}

		addStandbyTeamDiscountFactory();
		addDownPaymentDiscountFactory();
	}

	/**
	 * Merge a receipt into this receipt. Existing tagging, optioned discounts, discount factories
	 * will be maintained.
	 */
	public void merge(Receipt receipt)
	{
		// For an item present in both receipts, putAll replaces this receipt's tag set and
		// discount set with the merged receipt's; factories below are added only when missing.
		moneys.addAll(receipt.moneys);
		tags.putAll(receipt.tags);
		moneyDiscounts.putAll(receipt.moneyDiscounts);

		for (DiscountFactory df : receipt.discountFactories)
			if (!discountFactories.contains(df))
				discountFactories.add(df);
	}

	/**
	 * Adds the factory at most once, judged by the list's equality check.
	 */
	private void addStandbyTeamDiscountFactory()
	{
		if (!discountFactories.contains(StandbyTeamDiscountFactory.get()))
		{
			discountFactories.add(StandbyTeamDiscountFactory.get());
		}
	}

	private void addDownPaymentDiscountFactory()
	{
		if (!discountFactories.contains(DownPaymentDiscountFactory.get()))
		{
			discountFactories.add(DownPaymentDiscountFactory.get());
		}
	}

	public FormattedReceipt getFormatted()
	{
		return new FormattedReceipt(this);
	}

	/**
	 * Keeps only MoneyImpl items the invoice lists; a dropped money takes its linked discounts
	 * with it, and nested receipts are filtered recursively and keep their own filter.
	 */
	public void filterBy(Invoice invoice)
	{
		invoiceFilter = invoice;

		List<MoneyImpl> ms = invoice.getMoneys();

		// Iterates a copy because items are removed from moneys inside the loop.
		for (Money m : new ArrayList<Money>(moneys))
		{
			if (m instanceof MoneyImpl)
			{
				if (!ms.contains(m))
				{
					moneys.remove(m);
					// The money is already out of the list, but its discount set is still found
					// because moneyDiscounts is left unchanged.
					moneys.removeAll(getDiscounts((MoneyImpl)m));
				}
			}
			else if (m instanceof Receipt)
			{
				((Receipt)m).filterBy(invoice);
			}
		}
	}

	/**
	 * Same pruning as the invoice filter, but returns this so calls can be chained.
	 */
	public Receipt filterBy(Payment payment)
	{
		paymentFilter = payment;

		List<MoneyImpl> ms = payment.getMoneys();

		for (Money m : new ArrayList<Money>(moneys))
		{
			if (m instanceof MoneyImpl)
			{
				if (!ms.contains(m))
				{
					moneys.remove(m);
					moneys.removeAll(getDiscounts((MoneyImpl)m));
				}
			}
			else if (m instanceof Receipt)
			{
				((Receipt)m).filterBy(payment);
			}
		}

		return this;
	}

	public void filterBy(Order order)
	{
		orderFilter = order;

		List<MoneyImpl> ms = order.getMoneys();

		for (Money m : new ArrayList<Money>(moneys))
		{
			if (m instanceof MoneyImpl)
			{
				if (!ms.contains(m))
				{
					moneys.remove(m);
					moneys.removeAll(getDiscounts((MoneyImpl)m));
				}
			}
			else if (m instanceof Receipt)
			{
				((Receipt)m).filterBy(order);
			}
		}
	}

	/**
	 * Applies a factory to items already present: nested receipts receive it recursively, and each
	 * direct MoneyImpl gets its new discounts tagged, linked and appended. New discounts are added
	 * after the copy was taken, so the factory is never run on them in this call.
	 */
	public void addDiscountFactory(DiscountFactory f)
	{
		if (discounts)
		{
			discountFactories.add(f);
		}

		for (Money m : new ArrayList<Money>(moneys))
		{
			if (m instanceof Receipt)
			{
				((Receipt)m).addDiscountFactory(f);
			}

			if (m instanceof MoneyImpl)
			{
				List<Discount> ds = f.create((MoneyImpl)m);
				for (Discount d : ds)
				{
					tag(d, MoneyType.Discount);
					tag(d, f);

					relateMoneyDiscount((MoneyImpl)m, d);
				}
				moneys.addAll(ds);
			}
		}
	}

	/**
	 * Receipts and other Money are stored as is. For a MoneyImpl with discounts on, receipt
	 * factories run first, then post factories from the post up its parents. The Money tag comes
	 * last; tag copies it to the linked discounts and then strips it from them, so discounts keep
	 * only their Discount and factory tags.
	 */
	public void add(Money money)
	{
		if (money == null)
		{
			throw new RuntimeException("NULL MONEY!");
		}

		moneys.add(money);

		if (money instanceof MoneyImpl)
		{
			MoneyImpl moneyImpl = (MoneyImpl)money;

			if (discounts)
			{
				moneys.addAll(createDiscounts(moneyImpl));
			}

			if (discounts)
			{
				for (PostDiscountFactory f : getPostDiscountFactories(moneyImpl.getPost()))
				{
					List<Discount> ds = f.create(moneyImpl);

					for (Discount d : ds)
					{
						tag(d, MoneyType.Discount);
						tag(d, f);

						relateMoneyDiscount(money, d);
					}

					moneys.addAll(ds);
				}
			}

			tag(moneyImpl, MoneyType.Money);
		}
	}

	/**
	 * Returns factories for the post followed by those of each ancestor, nearest first.
	 */
	private static List<PostDiscountFactory> getPostDiscountFactories(Post post)
	{
		List<PostDiscountFactory> factories = PostDiscountFactory.getPostDiscounts(post);
		Post parent = post.getParent();
		if (parent != null)
		{
			factories.addAll(getPostDiscountFactories(parent));
		}

		return factories;
	}

	/**
	 * Checks this receipt's links first, then nested receipts in order, returning the first
	 * non-empty set; a set found here is the stored set itself, and an unknown money yields a new
	 * empty set.
	 */
	public Set<Discount> getDiscounts(MoneyImpl money)
	{
		if (moneyDiscounts.containsKey(money))
		{
			return moneyDiscounts.get(money);
		}
		else
		{
			for (Money m : getMoneys())
			{
				if (m instanceof Receipt)
				{
					Set<Discount> ds = ((Receipt)m).getDiscounts(money);
					if (!ds.isEmpty())
					{
						return ds;
					}
				}
			}
		}

		return new HashSet<Discount>();
	}

	/**
	 * Each discount is tagged Discount plus its factory and linked to the money before add appends
	 * the list.
	 */
	private List<Discount> createDiscounts(MoneyImpl money)
	{
		List<Discount> discounts = new ArrayList<Discount>();

		for (DiscountFactory f : discountFactories)
		{
			List<Discount> ds = f.create(money);

			for (Discount d : ds)
			{
				tag(d, MoneyType.Discount);
				tag(d, f);

				relateMoneyDiscount(money, d);
			}

			discounts.addAll(ds);
		}

		return discounts;
	}

	/**
	 * Creates the money's set on first use; limit is called after the link is stored, so the
	 * discount is handed a receipt that already lists it.
	 */
	private void relateMoneyDiscount(Money money, Discount discount)
	{
		if (!moneyDiscounts.containsKey(money))
		{
			moneyDiscounts.put(money, new HashSet<Discount>());
		}
		moneyDiscounts.get(money).add(discount);

		discount.limit(this);
	}

	public List<Money> getMoneys()
	{
		// A copy, so callers can iterate while this receipt is changed.
		return new ArrayList<Money>(moneys);
	}

	@Override
	public int count()
	{
		int sum = 0;

		for (Money m : moneys)
		{
			if (!(m instanceof Discount))
			{
				sum += m.count();
			}
		}

		return sum;
	}

	@Override
	public double amount()
	{
		double sum = 0;

		for (Money m : moneys)
		{
			sum += m.amount();
		}

		return sum;
	}

	@Override
	public double singleAmount()
	{
		// Avoids dividing by zero when only discounts or nothing are held.
		if (count() == 0) return 0.0;

		return amount() / count();
	}

	/**
	 * Sums leaves not tagged Discount; deposits count only when includeDeposits is true. Tags are
	 * read through getTags so nested leaves use their own receipt's tags.
	 */
	public double moneyAmount(boolean includeDeposits)
	{
		double sum = 0;

		for (Money m : getMoneyLeaves())
		{
			Set<Object> tags = getTags(m);

			if (!tags.contains(MoneyType.Discount) &&
				(includeDeposits || !tags.contains(MoneyType.Deposit)))
			{
				sum += m.amount();
			}
		}

		return sum;
	}

	public double discountAmount()
	{
		double sum = 0;

		for (Money m : getMoneyLeaves())
		{
			Set<Object> tags = getTags(m);

			if (tags.contains(MoneyType.Discount))
			{
				sum += m.amount();
			}
		}

		return sum;
	}

	public double discountAmount(MoneyImpl m)
	{
		double sum = 0;

		for (Money d : getDiscounts(m))
		{
			sum += d.amount();
		}

		return sum;
	}

	public double depositAmount()
	{
		double sum = 0;

		for (Money m : getMoneyLeaves())
		{
			Set<Object> tags = getTags(m);

			if (tags.contains(MoneyType.Deposit))
			{
				sum += m.amount();
			}
		}

		return sum;
	}

	/**
	 * With no filter each item reports its own paid sum; with a filter, leaves are asked of that
	 * filter, while nested receipts use the filter state set by the recursive filterBy.
	 */
	@Override
	public double payed()
	{
		double sum = 0;

		for (Money m : moneys)
		{
			if (paymentFilter == null && orderFilter == null && invoiceFilter == null)
			{
				sum += m.payed();
			}
			else if (paymentFilter != null)
			{
				if (m instanceof Receipt)
				{
					sum += ((Receipt)m).payed();
				}
				else
				{
					sum += paymentFilter.amount(m);
				}
			}
			else if (orderFilter != null)
			{
				if (m instanceof Receipt)
				{
					sum += ((Receipt)m).payed();
				}
				else
				{
					sum += orderFilter.payed(m);
				}
			}
			else if (invoiceFilter != null)
			{
				if (m instanceof Receipt)
				{
					sum += ((Receipt)m).payed();
				}
				else
				{
					sum += invoiceFilter.payed(m);
				}
			}
		}

		return sum;
	}

	public double sumPayments()
	{
		double sum = 0;

		for (Payment p : getPayments())
		{
			sum += p.amount();
		}

		return sum;
	}

	@Override
	public List<Payment> getPayments()
	{
		Set<Payment> pays = new HashSet<Payment>();
		for (Money m : moneys)
		{
			pays.addAll(m.getPayments());
		}

		List<Payment> payments = new ArrayList<Payment>(pays);

		Collections.sort(payments, new Comparator<Payment>()
		{
			@Override
			public int compare(Payment o1, Payment o2)
			{
				return o1.getDate().compareTo(o2.getDate());
			}
		});

		return payments;
	}

	/**
	 * stash is the unused part of p, and an item's due is amount minus paid plus its discounts;
	 * overpaid items are skipped. p.pay gets the total share for the item, so the share already
	 * held is added. Example: stash 150, dues 100 then 80: the first gets 100 leaving 50; the
	 * second gets 50 plus its prior share and false is returned.
	 */
	public boolean pay(Payment p)
	{
		double stash = p.amount() - p.used();

		for (Money m : getMoneys())
		{
			if (m instanceof MoneyImpl)
			{
				double amount = m.amount() - m.payed();

				for (Discount d : getDiscounts((MoneyImpl)m))
				{
					amount += d.amount();
				}

				if (amount < 0) continue;

				if (stash < amount)
				{
					stash += p.amount((MoneyImpl)m);
					p.pay(m, stash);
					return false;
				}
				else if (amount > 0)
				{
					p.pay(m, amount + p.amount((MoneyImpl)m));
					stash -= amount;
				}
			}
			else if (m instanceof Receipt)
			{
				if (!((Receipt)m).pay(p))
				{
					return false;
				}

				// The nested call changed p directly, so stash is recomputed from p.
				stash = p.amount() - p.used();
			}
		}

		return true;
	}

	/**
	 * Recurses into nested receipts and runs the query for each direct MoneyImpl.
	 */
	public void clearPayments()
	{
		for (Money m : getMoneys())
		{
			if (m instanceof MoneyImpl)
			{
				query_clearPayments.runQuery(m);
			}
			else if (m instanceof Receipt)
			{
				((Receipt)m).clearPayments();
			}
		}
	}

	/**
	 * Proceeds only when p's unused part is at most minus what this receipt reports as paid; each
	 * leaf is then given minus its paid sum, otherwise the shortfall is printed and nothing
	 * changes.
	 */
	public boolean repay(Payment p)
	{
		if (p.amount() - p.used() <= -payed())
		{
			for (Money m : getMoneys())
			{
				if (m instanceof MoneyImpl)
				{
					double amount = -m.payed();
					p.pay(m, amount);
				}
				else if (m instanceof Receipt)
				{
					((Receipt)m).repay(p);
				}
			}

			return true;
		}

		System.err.println("Not enough money in payment! Missing " +
			(amount() - p.amount() + p.used()));

		return false;
	}

	/**
	 * Reduces payment shares on overpaid leaves in payment order. Example: due -30 with shares 20
	 * and 50: the first becomes 0 and due moves to -10, the second becomes 40 and due reaches 0,
	 * ending the loop.
	 */
	public void balance()
	{
		for (Money m : getMoneys())
		{
			if (m instanceof MoneyImpl)
			{
				double amount = m.amount() - m.payed();

				for (Discount d : getDiscounts((MoneyImpl)m))
				{
					amount += d.amount();
				}

				// If amount is positive then no need to balance the payments.
				if (amount >= 0) continue;

				for (Payment p : m.getPayments())
				{
					if (amount == 0)
					{
						System.err.println("Done");
						break;
					}

					double payed = p.amount((MoneyImpl)m);

					p.pay(m, Math.max(0, payed + amount));
					System.err.println("Changing from: " + payed + " to " + (payed + amount));

					// Either set payed money to zero or take the amount out of the payment.
					amount += Math.min(payed, -amount);

					System.err.println("Amount: " + amount);
				}
			}
			else if (m instanceof Receipt)
			{
				((Receipt)m).balance();
			}
		}
	}

	/**
	 * above totals overpayment across leaves and below totals what is still due; both stay
	 * non-negative.
	 */
	public static class ReceiptBalance
	{
		public final double above;
		public final double below;

		public ReceiptBalance(double above, double below)
		{
			this.above = above;
			this.below = below;
		}
	}

	/**
	 * Uses the same net due as pay and balance, summed recursively through nested receipts.
	 */
	public ReceiptBalance checkBalance()
	{
		double above = 0;
		double below = 0;

		for (Money m : getMoneys())
		{
			if (m instanceof MoneyImpl)
			{
				double amount = m.amount() - m.payed();

				for (Discount d : getDiscounts((MoneyImpl)m))
				{
					amount += d.amount();
				}

				if (amount < 0) above -= amount;
				if (amount > 0) below += amount;
			}
			else if (m instanceof Receipt)
			{
				ReceiptBalance balance = ((Receipt)m).checkBalance();
				above += balance.above;
				below += balance.below;
			}
		}

		return new ReceiptBalance(above, below);
	}

	@Override
	public boolean isPayed()
	{
		// An empty receipt counts as paid because 0 >= 0; isPayedStrict also needs a positive paid
		// sum.
		return payed() >= amount();
	}

	public boolean isPayedStrict()
	{
		return payed() >= amount() && payed() > 0;
	}

	public double leftToPay()
	{
		return amount() - payed();
	}

	/**
	 * Tags propagate recursively to the money's linked discounts, and MoneyType.Money is then
	 * removed from each, so a discount does not inherit its money's Money tag.
	 */
	public void tag(Money money, Object... object)
	{
		if (!tags.containsKey(money))
		{
			tags.put(money, new LinkedHashSet<Object>());
		}

		tags.get(money).addAll(Arrays.asList(object));

		Set<Discount> discounts = moneyDiscounts.get(money);
		if (discounts != null)
		{
			for (Discount d : discounts)
			{
				tag(d, object);

				tags.get(d).remove(MoneyType.Money);
			}
		}
	}

	/**
	 * If this receipt holds no tags for the money, the first nested receipt that does supplies a
	 * copy, extended with the tags this receipt gave that nested receipt. Example: a leaf tagged
	 * Deposit inside a receipt tagged X here yields Deposit and X.
	 */
	public Set<Object> getTags(Money money)
	{
		Set<Object> objects = tags.get(money);

		if (objects == null)
		{
			objects = new HashSet<Object>();
		}

		if (objects.isEmpty())
		{
			for (Money m : moneys)
			{
				if (m instanceof Receipt)
				{
					objects = ((Receipt)m).getTags(money);

					if (!objects.isEmpty())
					{
						objects = new LinkedHashSet<Object>(objects);

						if (tags.containsKey(m))
						{
							objects.addAll(tags.get(m));
						}

						return objects;
					}
				}
			}
		}

		return objects;
	}

	/**
	 * Flattens nested receipts into their non-receipt items, keeping order and duplicates.
	 */
	public List<Money> getMoneyLeaves()
	{
		List<Money> moneys = new ArrayList<Money>();

		for (Money money : getMoneys())
		{
			if (money instanceof Receipt)
			{
				moneys.addAll(((Receipt)money).getMoneyLeaves());
			}
			else
			{
				moneys.add(money);
			}
		}

		return moneys;
	}

	/**
	 * Keeps only MoneyImpl leaves; as a set, an item reached twice appears once.
	 */
	public Set<MoneyImpl> getMoneyImplLeaves()
	{
		Set<MoneyImpl> moneys = new HashSet<MoneyImpl>();

		for (Money money : getMoneys())
		{
			if (money instanceof Receipt)
			{
				moneys.addAll(((Receipt)money).getMoneyImplLeaves());
			}
			else if (money instanceof MoneyImpl)
			{
				moneys.add((MoneyImpl)money);
			}
		}

		return moneys;
	}

	@Override
	public VAT getVatAmount()
	{
		VAT vat = new VAT();

		for (Money m : moneys)
		{
			vat.addAmount(m.getVatAmount());
		}

		return vat;
	}

	public VAT getVatAmount(MoneyImpl m)
	{
		VAT vat = m.getVatAmount();

		for (Money discount : getDiscounts(m))
		{
			vat.addAmount(discount.getVatAmount());
		}

		return vat;
	}

	/**
	 * Deposit wins over WithdrawalFee when both tags are present; anything else is reported as
	 * Money.
	 */
	public MoneyType getMoneyType(MoneyImpl m)
	{
		Set<Object> tags = getTags(m);

		if (tags.contains(MoneyType.Deposit)) return MoneyType.Deposit;
		if (tags.contains(MoneyType.WithdrawalFee)) return MoneyType.WithdrawalFee;

		return MoneyType.Money;
	}

	@Override
	public List<Invoice> getInvoices()
	{
		Set<Invoice> _invoices = new HashSet<Invoice>();

		for (Money m : moneys)
		{
			_invoices.addAll(m.getInvoices());
		}

		List<Invoice> invoices = new ArrayList<Invoice>(_invoices);

		Collections.sort(invoices, new Comparator<Invoice>()
		{
			@Override
			public int compare(Invoice o1, Invoice o2)
			{
				return o1.getDate().compareTo(o2.getDate());
			}
		});

		return invoices;
	}

	@Override
	public double invoiced()
	{
		double sum = 0;

		for (Money m : moneys)
		{
			sum += m.invoiced();
		}

		return sum;
	}

	@Override
	public Invoice.InvoiceRest getInvoiceRest()
	{
		double excessInvoicedCosts = 0;
		double notInvoicedCosts = 0;

		for (Money m : moneys)
		{
			Invoice.InvoiceRest rest = m.getInvoiceRest();

			if (m instanceof MoneyImpl)
			{
				double discount = discountAmount((MoneyImpl)m);
				rest = new Invoice.InvoiceRest(rest.getSum() + discount);
			}

			excessInvoicedCosts += rest.excessInvoicedCosts;
			notInvoicedCosts += rest.notInvoicedCosts;
		}

		return new Invoice.InvoiceRest(excessInvoicedCosts, notInvoicedCosts);
	}

	@Override
	public Invoice.InvoiceRest getInvoiceRest(Invoice invoice)
	{
		double excessInvoicedCosts = 0;
		double notInvoicedCosts = 0;

		for (Money m : moneys)
		{
			Invoice.InvoiceRest rest = null;

			if (m instanceof MoneyImpl)
			{
				double discount = discountAmount((MoneyImpl)m);
				rest = ((MoneyImpl)m).getInvoiceRest(invoice, discount);
			}
			else
			{
				rest = m.getInvoiceRest(invoice);
			}

			excessInvoicedCosts += rest.excessInvoicedCosts;
			notInvoicedCosts += rest.notInvoicedCosts;
		}

		return new Invoice.InvoiceRest(excessInvoicedCosts, notInvoicedCosts);
	}

	/**
	 * Matches by equals at each level, then searches nested receipts.
	 */
	public boolean hasMoney(MoneyImpl m)
	{
		for (Money money : moneys)
		{
			if (money.equals(m)) return true;

			if (money instanceof Receipt)
			{
				boolean hasMoney = ((Receipt)money).hasMoney(m);
				if (hasMoney) return true;
			}
		}

		return false;
	}

	/**
	 * -1 marks that no MoneyImpl leaf was seen, giving null.
	 */
	public Date getLastChangedTime()
	{
		long t = -1;

		for (MoneyImpl mi : getMoneyImplLeaves())
		{
			long t2 = mi.getLastChangedTime();

			if (t2 > t) t = t2;
		}

		if (t == -1) return null;
		else return new Date(t);
	}

	/**
	 * Sums overpayment per leaf against its net amount; amount 100, discounts -10 and paid 95 add
	 * 5.
	 */
	public double getMoneyRest()
	{
		double rest = 0;

		for (MoneyImpl m : getMoneyImplLeaves())
		{
			double discountsum = discountAmount(m);
			double amount = m.amount() + discountsum;

			if (m.payed() > amount)
				rest += m.payed() - amount;
		}

		return rest;
	}

	/**
	 * Returns true at the first leaf that has paid less than its net amount.
	 */
	public boolean hasUnpaidCosts()
	{
		double rest = 0;

		for (MoneyImpl m : getMoneyImplLeaves())
		{
			double discountsum = discountAmount(m);
			double amount = m.amount() + discountsum;

			if (m.payed() < amount)
				return true;
		}

		return false;
	}
}
