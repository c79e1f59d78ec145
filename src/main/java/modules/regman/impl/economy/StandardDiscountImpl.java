/*
 * Discounts one money post by a fixed amount spread over a count. The stored count and the
 * DiscountAmount are set at construction. amount(), getVatAmount() and limitedCount() all delegate
 * to a DiscountLimit that only limit(Receipt) creates, so calling them before limit throws a
 * NullPointerException. The discount always reports nothing payed or invoiced. manifest writes it
 * out as a static-value discount factory bound to the post.
 */
package modules.regman.impl.economy;

import java.util.ArrayList;
import java.util.List;

import modules.EntityFactory;
import modules.regman.iface.economy.Discount;
import modules.regman.iface.economy.DiscountFactory;
import modules.regman.iface.economy.Payment;

public class StandardDiscountImpl extends Discount {
	private static final long serialVersionUID = -2214421446769703029L;

	private DiscountFactory d;
	
	private DiscountLimit limit;
	private DiscountAmount amount;
	
	private int count = 0;
	private MoneyImpl money;
	
	public StandardDiscountImpl(DiscountFactory d, MoneyImpl money, double amount) {
		this.d = d;
		// Both the DiscountAmount and the stored count take the money's own count.
		this.amount = new DiscountAmount(amount, money.count());
		this.money = money;
		this.count = money.count();
	}
	
	public StandardDiscountImpl(DiscountFactory d, MoneyImpl money, double amount, int count) {
		this.d = d;
		// The DiscountAmount gets the raw count while the field turns 0 into 1. For example, count
		// 0 builds DiscountAmount(amount, 0) but stores count 1.
		this.amount = new DiscountAmount(amount, count);
		this.money = money;
		this.count = count == 0 ? 1 : count;
	}
	
	@Override
	public double amount() {
		return limit.amount(this);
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
	public void limit(Receipt r) {
		// Binds the limit to this receipt; calling this again replaces the earlier limit.
		this.limit = new DiscountLimit(money, this, r);
	}
	
	@Override
	public void manifest() {
		// Creates a ManifestStaticValuePostDiscountFactory under the post's ancestor and copies in
		// the original factory, the summed amount, the stored count and the post id. Those steps
		// turn this computed discount into a fixed-value one tied to that post.
		ManifestStaticValuePostDiscountFactory discount = EntityFactory.construct(ManifestStaticValuePostDiscountFactory.class, money.getPost().getAncestor());
		discount.setOriginalFactory(d);
		discount.setAmount(amount.sum());
		discount.setCount(this.count);
		discount.addEntityId(money.getPost().getId());
	}

	private int safeCount() {
		// Returns the money's count only when the stored count is 0.
		if (count == 0) return money.count();
		return count;
	}

	@Override
	public List<Payment> getPayments() {
		return new ArrayList<>();
	}

	@Override
	public boolean isPayed() {
		return false;
	}

	@Override
	public int count() {
		return count;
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
	public DiscountAmount discountAmount() {
		return amount;
	}

	@Override
	public int limitedCount() {
		return limit.limitedCount();
	}
}
