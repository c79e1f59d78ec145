/*
 * Gives a fixed discount per person on lodging posts when both the team's category and the lodging
 * alternative are entities of this factory. create returns an empty list for deposits, for moneys
 * with a count of zero or less, and for posts that fail these checks. Otherwise the list holds one
 * discount of amount() times the lodging's persons.
 */
package modules.regman.impl.economy;

import common.T;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.context.Context;

import db.DataSet;

import java.util.ArrayList;
import java.util.List;

import modules.common.EntityTable;
import modules.regman.iface.economy.Discount;
import modules.regman.wrap.team.LodgingSubPostWrapper;

@EntityTable("regman.formDiscounts")
@Cached(Taints.discounts)
@Taint(Taints.discounts)
public class LodgingCategoryDiscountFactory extends FormDiscountFactory {
	private static final long serialVersionUID = -3349019960726344292L;

	public LodgingCategoryDiscountFactory(final DataSet ds) {
		super(ds);
	}
	
	@Override
	public List<Discount> create(MoneyImpl money) {
		List<Discount> discounts = new ArrayList<Discount>();
		if(money instanceof DepositImpl)return discounts;
		if(money.count() <= 0)return discounts;
		
		LodgingSubPostWrapper lspw = new LodgingSubPostWrapper(money.getPost());
		// hasPost and isValidType are tested first so the parent and lodging alternative are only
		// read on a valid lodging post.
		if(lspw.hasPost() == false || (lspw.isValidType() == false) || !hasEntity(lspw.getParent().getCategory()) || !hasEntity(lspw.getLodgingAlternative()))
			return discounts;
		
		// E.g. amount() 100 and 3 persons give a discount of 300.
		Discount discount = new StandardDiscountImpl(this, money, amount() * lspw.getPersons()); 
		
		discounts.add(discount);
		
		return discounts;
	}

	@Override
	public String getDescription() {
		return describe(amount());
	}

	public static String describe(double amount) {
		// The amount is formatted as money in the default currency of the cup taken from the
		// current Context.
		return T.T("Rab. deltagaravgift för vissa klasser (-X)", T.money(amount, Context.getContext().getCup().getDefaultCurrency().getJavaCurrency())) ;
	}

	public static String getStaticDescription() {
		return T.T("Rabatterad deltagaravgift för vissa klasser"); 
	}	
}
