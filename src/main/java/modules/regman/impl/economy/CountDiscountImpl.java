/*
 * Holds a discount on a capped number of units of one money item. The full discount is fixed at
 * construction, while the applied amount, VAT and limited count come from a DiscountLimit built by
 * limit(Receipt). It carries no payments or invoiced sums, and manifest() stores it as a
 * static-value post discount.
 */
package modules.regman.impl.economy;

import java.util.ArrayList;
import java.util.List;

import modules.EntityFactory;
import modules.regman.iface.economy.Discount;
import modules.regman.iface.economy.DiscountFactory;
import modules.regman.iface.economy.Payment;

public class CountDiscountImpl extends Discount {
	private static final long serialVersionUID = -4079750302152009450L;
	
	private DiscountFactory d;
	private int count;
	private MoneyImpl money;
	private DiscountLimit limit;
	private DiscountAmount amount;

	public CountDiscountImpl(DiscountFactory d, MoneyImpl money, double amount, int count) {
		this.d = d;
		// Only min(count, money.count()) units are discounted: rate 0.5, unit price 100, count 3
		// on money of 2 units gives 0.5 * 100 * 2 = 100 over 2 units.
		this.amount = new DiscountAmount(amount * money.singleAmount() * Math.min(count, money.count()), Math.min(count, money.count()));
		this.money = money;
		this.count = count;
	}

	@Override
    public double amount() {
		// limit stays null until limit(Receipt) runs, so that call must come before amount(),
		// getVatAmount() or limitedCount().
		return limit.amount(this);
	}

	@Override
	public void manifest() {
		// Creates a static-value discount factory under the post's ancestor, copying the full sum,
		// the capped count and this post's id.
		ManifestStaticValuePostDiscountFactory discount = (
			EntityFactory.construct(
				ManifestStaticValuePostDiscountFactory.class,
				money.getPost().getAncestor()
			));
		discount.setOriginalFactory(d);
		discount.setAmount(amount.sum());
		discount.setCount(count());
		discount.addEntityId(money.getPost().getId());
	}

	@Override
    public double payed() {
		return 0;
	}

	@Override
    public DiscountFactory getFactory() {
		return d;
	}

	@Override
    public MoneyImpl getMoney() {
		return money;
	}

	@Override
    public List<Payment> getPayments() {
		return new ArrayList<Payment>();
	}

	@Override
    public boolean isPayed() {
		return false;
	}

	@Override
    public int count() {
		// Reports the same capped count used to compute the discount amount.
		return Math.min(count, money.count());
	}

	@Override
    public VAT getVatAmount() {
		return limit.vatAmount(this);
	}

	@Override
    public double invoiced() {
		return 0;
	}

	@Override
    public void limit(Receipt r) {
		limit = new DiscountLimit(money, this, r);
	}

	@Override
    public DiscountAmount discountAmount() {
		return amount;
	}

	@Override
    public int limitedCount() {
		return limit.limitedCount();
	}
}
