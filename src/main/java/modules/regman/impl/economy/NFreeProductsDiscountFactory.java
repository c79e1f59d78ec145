/*
 * Computes a per-team "first N products free" discount on shopping charges. create() accepts only
 * non-deposit charges on a valid shopping post whose product is among this factory's entities. It
 * then asks getDiscountedPosts() to share the free-item budget over the whole parent team and
 * prices this post's share at the unit price. The budget N is kept in the inherited "n" setting,
 * which getN and setN both use.
 */
package modules.regman.impl.economy;

import common.T;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.common.EntityTable;
import modules.regman.collection.PostCollection;
import modules.regman.iface.economy.Discount;
import modules.regman.wrap.team.ShoppingSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

@EntityTable("regman.formDiscounts")
@Cached(Taints.discounts)
@Taint(Taints.discounts)
public class NFreeProductsDiscountFactory extends FormDiscountFactory {
	
	private static final long serialVersionUID = -5058519553565732943L;

	public NFreeProductsDiscountFactory(DataSet ds) {
		super(ds);
	}

	@Override
	public List<Discount> create(MoneyImpl money) {
		List<Discount> discounts = new ArrayList<>();
		// Deposits never receive this discount.
		if(money instanceof DepositImpl)
			return discounts;
		ShoppingSubPostWrapper sspw = new ShoppingSubPostWrapper(money.getPost());
		if(!sspw.hasPost() || !sspw.isValidType())
			return discounts;
		if(!hasEntity(sspw.getVariant().getProduct()))
			return discounts;
		// A zero or negative count gives no discount.
		if(money.count() <= 0)
			return discounts;
		
		// The allocation is recomputed over the whole team on every call. The count found below
		// therefore depends on the team's other shopping posts and their order. A count is found
		// only if the wrapper built here equals the collection's wrapper as a HashMap key.
		Map<ShoppingSubPostWrapper, Integer> discountedPosts = getDiscountedPosts(sspw.getParent());
		Integer discountCount = discountedPosts.get(sspw);
		if(discountCount != null && discountCount > 0) {
			// Example: a unit price of 50 with 2 free items gives a discount of 100.
			Discount discount = new StandardDiscountImpl(this, money, money.singleAmount()*discountCount);
			discounts.add(discount);
		}
		
		return discounts;
	}

	/**
	 * Return a mapping from qualifying ShoppingSubPostWrapper to the number of discounted items in that post. 
	 */
	public Map<ShoppingSubPostWrapper, Integer> getDiscountedPosts(TeamSubPostWrapper tspw) {
		Map<ShoppingSubPostWrapper, Integer> result = new HashMap<>();
		int n = getN();
		PostCollection<ShoppingSubPostWrapper> shoppings = tspw.getShoppingPosts().without("removed");
		
		for(ShoppingSubPostWrapper sspw : shoppings) {
			if(hasEntity(sspw.getVariant().getProduct())) {
				// Example: with n=3 and qualifying quantities 2 then 5, the first post gets 2 and
				// n becomes 1. The second gets min(1,5)=1 and n becomes -4.
				int discountCount = Math.min(n, sspw.getQuantity());
				if(discountCount > 0)
					result.put(sspw, discountCount);
				// n is reduced by the full quantity and can go negative. Later posts then get a
				// non-positive minimum, which the check above drops.
				n -= sspw.getQuantity();
			}
		}
		
		return result;
	}
	
	
	
	public void setN(int n) {
		getSetting("n").set(n);
	}
	
	public int getN() {
		return getSetting("n").getInt();
	}
	
	
	
	@Override
	public String getDescription() {
		return describe(getN());
	}
	
	public static String getStaticDescription() {
		return T.T("X antal gratis produkter per lag");
	}
	
	public static String describe(int n) {
		return T.T("X gratis produkter per lag", n);
	}
	
}
