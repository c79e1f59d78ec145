/*
 * Computes a "free product" discount for a shopping post: units of the products this factory
 * covers are free for as many units as the team has lodged persons. create first counts persons
 * over the team's lodgings that are not marked "removed". It then walks the team's shopping posts
 * in order. Covered products on other posts use up persons, and when the given post is reached it
 * gets a discount for the units still covered. Deposits, and posts that are not valid shopping
 * posts for a covered product, get an empty list.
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
import modules.regman.wrap.team.ShoppingSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

@EntityTable("regman.formDiscounts")
@Cached(Taints.discounts)
@Taint(Taints.discounts)
public class FreeProductDiscountFactory extends FormDiscountFactory {

	private static final long serialVersionUID = -3807057123811956484L;

	public FreeProductDiscountFactory(DataSet ds) {
		super(ds);
	}
	
	@Override
	public List<Discount> create(MoneyImpl money) {
		List<Discount> discounts = new ArrayList<Discount>();
		if(money instanceof DepositImpl)return discounts;
		
		ShoppingSubPostWrapper sspw = new ShoppingSubPostWrapper(money.getPost());
		if(sspw.hasPost() == false || (sspw.isValidType() == false))
			return discounts;
		
		if(!hasEntity(sspw.getVariant().getProduct()))
			return discounts;

		TeamSubPostWrapper tspw = sspw.getParent();
		int persons=0;
		// Persons are the number of lodging units times the persons per lodging alternative, e.g.
		// 2 rooms of 4 persons add 8.
		for(LodgingSubPostWrapper lspw : tspw.getLodgings().without("removed")) {
			persons += (lspw.getPersons()*lspw.getLodgingAlternative().getPersons());
		}
		for(ShoppingSubPostWrapper spw : tspw.getShoppingPosts().without("removed")) {
			// Covered posts listed before this one have already subtracted their quantity. With 8
			// persons, 3 covered units earlier and 10 units here at 50 each, the discount is
			// min(10, 5) = 5 units, so 250. Math.max keeps the unit count at 0 once persons run
			// out or go negative.
			if(spw.getPost().equals(sspw.getPost())) {
				// Free product
				double amount = money.singleAmount() * Math.max(0, Math.min(money.count(),persons));
				Discount discount = new StandardDiscountImpl(this, money, amount);
				discounts.add(discount);
			}
			else {
				if(hasEntity(spw.getVariant().getProduct())) {
					// Only other posts whose product this factory covers consume persons;
					// uncovered products leave the count alone.
					persons -= spw.getQuantity();
				}
			}

		}
		return discounts;
	}
	
	@Override
	public String getDescription() {
		return describe();
	}
	
	public static String describe() {
		return T.T("Gratis produkter för anmälda personer");
	}

	public static String getStaticDescription() {
		return T.T("Gratis produkter för anmälda personer");
	}
}
