/*
 * A percentage discount on one money entry. Its value is fixed at construction as the rate times
 * the entry's amount. The amount actually granted, its VAT and the limited count come from a
 * DiscountLimit built against a receipt. limit(Receipt) must run before amount(), getVatAmount()
 * or limitedCount(), because they read that field. It records no payments or invoicing and reports
 * zero for both.
 */
package modules.regman.impl.economy;

import java.util.ArrayList;
import java.util.List;

import modules.EntityFactory;
import modules.regman.iface.economy.Discount;
import modules.regman.iface.economy.DiscountFactory;
import modules.regman.iface.economy.Payment;

public class PercentDiscountImpl extends Discount {
	private static final long serialVersionUID = -4079750302152009450L;

	private DiscountFactory d;
	private MoneyImpl       money;
	private DiscountAmount  amount;
	private DiscountLimit   limit;

	public PercentDiscountImpl(DiscountFactory d, MoneyImpl money, double amount) {
		this.d      = d;
		// Example: rate 0.1 on money.amount() 250 stores 25, carried with the entry's count.
		this.amount = new DiscountAmount(amount*money.amount(), money.count());
		this.money  = money;
	}

	// methods
	@Override
	public double amount() {
		return limit.amount(this);
	}

	@Override
	public void manifest() {
		// The replacement factory belongs to the post's ancestor and keeps the unlimited sum, not
		// the limited amount().
		ManifestStaticValuePostDiscountFactory discount = EntityFactory.construct(ManifestStaticValuePostDiscountFactory.class, money.getPost().getAncestor());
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
		return money.count();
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
		this.limit = new DiscountLimit(money, this, r);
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
