/*
 * Gives a fixed-value discount to money whose post id is among this factory's entity ids. Each
 * matching money gets one StandardDiscountImpl, and deposits get none.
 */
package modules.regman.impl.economy;

import common.T;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;

import java.util.ArrayList;
import java.util.List;

import modules.common.EntityTable;
import modules.regman.iface.economy.Discount;

@EntityTable("regman.postDiscounts")
@Cached(Taints.discounts)
@Taint(Taints.discounts)
public class StaticValuePostDiscountFactory extends PostDiscountFactory {

	private static final long serialVersionUID = 4727044974393615340L;

	public StaticValuePostDiscountFactory(DataSet ds) {
		super(ds);
	}

	@Override
	public List<Discount> create(MoneyImpl money) {
		List<Discount> discounts = new ArrayList<>();
		// Deposits are never discounted.
		if (money instanceof DepositImpl) return discounts;
		// Only posts whose id is in this factory's entity list are matched.
		if (getEntityIds().contains(money.getPost().getId())) {
			// Count 0 is passed, so StandardDiscountImpl stores count 1 while its DiscountAmount
			// is built with 0, and manifest writes that count of 1.
			discounts.add(new StandardDiscountImpl(this, money, amount(), 0));
		}
		
		return discounts;
	}
	
	@Override
	public String getDescription() {
		// The description is built from the fixed amount.
		return T.T("Fast rabatt (X)", amount());
	}

}
