/*
 * Builds a percentage discount over a whole registration. create yields one PercentDiscountImpl at
 * the factory's rate for whatever money entry it is given.
 */
package modules.regman.impl.economy;

import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;

import java.util.ArrayList;
import java.util.List;

import modules.common.EntityTable;
import modules.regman.iface.economy.Discount;

import org.apache.commons.lang.StringUtils;

@EntityTable("regman.postDiscounts")
@Cached(Taints.discounts)
@Taint(Taints.discounts)
public class PercentPostDiscountFactory extends PostDiscountFactory {
	private static final long serialVersionUID = 6174657227750470173L;

	// construction
	public PercentPostDiscountFactory(DataSet ds) {
		super(ds);
	}

	// methods
	@Override
	public List<Discount> create(MoneyImpl money) {
		List<Discount> discounts = new ArrayList<Discount>();

		discounts.add(new PercentDiscountImpl(this, money, amount()));

		return discounts;
	}

	// implementation
	@Override
	public String getDescription() {
		String reason = getReason();
		if (StringUtils.isEmpty(reason)) {
			// With no reason set, the rate is shown as a truncated whole percent, so 0.125 gives
			// 12.
			return ((int) (amount()*100)) + " % rabatt på hela anmälan";
		}

		return reason;
	}
}
