/*
 * Builds a percentage discount limited to one post. create returns an empty list unless the money
 * entry belongs to the factory's post, and in that case it returns one PercentDiscountImpl at the
 * factory's rate.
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

@EntityTable("regman.postDiscounts")
@Cached(Taints.discounts)
@Taint(Taints.discounts)
public class PercentSinglePostDiscountFactory extends PostDiscountFactory {
	private static final long serialVersionUID = 4727044974393615340L;

	// construction
	public PercentSinglePostDiscountFactory(DataSet ds) {
		super(ds);
	}

	// methods
	@Override
	public List<Discount> create(MoneyImpl money) {
		List<Discount> discounts = new ArrayList<Discount>();

		// getPost() resolves the post anew from postId before the equals check.
		if (money.getPost().equals(getPost())) {
			discounts.add(new PercentDiscountImpl(this, money, amount()));
		}

		return discounts;
	}

	// implementation
	@Override
	public String getDescription() {
		// Unlike the whole-registration factory, this ignores any stored reason.
		return ((int) (amount()*100)) + " % rabatt på del av anmälan";
	}
}
