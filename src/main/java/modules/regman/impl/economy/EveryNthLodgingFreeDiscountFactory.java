/*
 * Discounts every nth unit of a qualifying lodging charge, with n kept as the "nth" setting on the
 * shared form-discount row. create accepts only non-deposit lodging posts of a valid type whose
 * alternative, or that alternative's type, is attached to this factory and whose count is
 * positive. It then gives one single-unit price off per full multiple of n.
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
import modules.regman.wrap.team.LodgingSubPostWrapper;

@EntityTable("regman.formDiscounts") @Cached(Taints.discounts) @Taint(Taints.discounts)
public class EveryNthLodgingFreeDiscountFactory extends FormDiscountFactory {

	private static final long serialVersionUID = 3937573800437306021L;

	public EveryNthLodgingFreeDiscountFactory(DataSet ds) {
		super(ds);
	}

	@Override
	public List<Discount> create(MoneyImpl money) {
		List<Discount> discounts = new ArrayList<Discount>();
		LodgingSubPostWrapper lspw = new LodgingSubPostWrapper(money.getPost());

		if ((!(money instanceof DepositImpl)) && lspw.hasPost() && lspw.isValidType()
				&& (hasEntity(lspw.getLodgingAlternative().getLodgingType()) || hasEntity(lspw.getLodgingAlternative()))
				&& money.count() > 0) {
			// Integer division drops the remainder. With nth 3 and a count of 7, discountCount is
			// 2, so the discount is 2 times singleAmount for 2 units.
			int discountCount = money.count() / getNth();
			// A count below n yields no discount, and the list comes back empty.
			if (discountCount > 0) {
				Discount discount = new StandardDiscountImpl(this, money, money.singleAmount() * discountCount, discountCount);
				discounts.add(discount);
			}
		}
		return discounts;
	}

	public void setNth(int nth) {
		getSetting("nth").set(nth);
	}

	public int getNth() {
		return getSetting("nth").getInt();
	}

	@Override
	public String getDescription() {
		return describe(getNth());
	}

	public static String describe(int n) {
		return T.T("Det X:e boendet gratis", n);
	}

	public static String getStaticDescription() {
		return T.T("Ett gratis boende över en viss gräns");
	}

}
