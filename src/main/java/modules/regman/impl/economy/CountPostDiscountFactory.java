/*
 * Gives a CountDiscountImpl to any non-deposit money whose post id is among the factory's entity
 * ids, passing the factory's rate and unit count. Its description is the stored reason, or else a
 * generated percentage text.
 */
package modules.regman.impl.economy;

import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;

import java.util.ArrayList;
import java.util.List;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.regman.iface.Post;
import modules.regman.iface.economy.Discount;
import modules.regman.impl.PostImpl;
import modules.regman.wrap.PostWrapper;

import org.apache.commons.lang.StringUtils;

@EntityTable("regman.postDiscounts")
@Cached(Taints.discounts)
@Taint(Taints.discounts)
public class CountPostDiscountFactory extends PostDiscountFactory {
	private static final long serialVersionUID = 6174657227750470173L;

	public CountPostDiscountFactory(DataSet ds) {
		super(ds);
	}

	@Override
	public List<Discount> create(MoneyImpl money) {
		List<Discount> discounts = new ArrayList<Discount>();
		
		if (money instanceof DepositImpl)
			return discounts;
		
		if (getEntityIds().contains(money.getPost().getId()))
			discounts.add(new CountDiscountImpl(this, money, amount(), getCount()));
		return discounts;
	}
	
	@Override
    public String getDescription() {
		String reason = getReason();
		if (getEntityIds().isEmpty())
			return "";
		// Only the first entity id is used to name the post in the generated text.
		Post p = EntityFactory.get(getEntityIds().get(0), PostImpl.class);
		PostWrapper pw = p.wrap();
		if (StringUtils.isEmpty(reason))
			return "" + (int) (amount() * 100) + " % rabatt på " + getCount() + " st " + pw.getName().get("name");
		else return reason;
	}
}
