/*
 * Discounts lodging posts whose team type and lodging alternative are both entities of this
 * factory. amount() has two meanings. A value of 1.0 or less is a fraction of the money. A larger
 * value is a sum per person. create makes one discount in either case and returns an empty list
 * for deposits, non-positive counts and posts that do not match.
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
public class LodgingTeamTypeDiscountFactory extends FormDiscountFactory {
	private static final long serialVersionUID = -3349019960726344292L;

	public LodgingTeamTypeDiscountFactory(final DataSet ds) {
		super(ds);
	}
	
	@Override
	public List<Discount> create(MoneyImpl money) {
		List<Discount> discounts = new ArrayList<Discount>();
		if(money instanceof DepositImpl)return discounts;
		if(money.count() <= 0)return discounts;
		
		LodgingSubPostWrapper lspw = new LodgingSubPostWrapper(money.getPost());
		if(lspw.hasPost() == false || (lspw.isValidType() == false) || !hasEntity(lspw.getParent().getTeamType()) || !hasEntity(lspw.getLodgingAlternative()))
			return discounts;

		// Amount is a fraction of the money if <= 1
		if(amount() <= 1.0) {
			// E.g. amount() 0.25 on a money of 800 gives 200; exactly 1.0 discounts the whole
			// money.
			Discount discount = new StandardDiscountImpl(this, money, amount() * money.amount());
			discounts.add(discount);
		}
		else {
			// E.g. amount() 150 for 4 persons gives 600.
			Discount discount = new StandardDiscountImpl(this, money, amount() * lspw.getPersons());
			discounts.add(discount);
		}
		return discounts;
	}

	@Override
	public String getDescription() {
		return describe(amount());
	}

	/**
	 * Uses the same 1.0 threshold as create. A fraction is shown as a whole percent, truncated by
	 * the int cast, so 0.255 shows "25%".
	 */
	public static String describe(double amount) {
		return 
		amount <= 1.0 ? 
			T.T("Rab. deltagaravgift för vissa lagtyper (-X)", (int) (amount*100) + "%") :
			T.T("Rab. deltagaravgift för vissa lagtyper (-X)", 
					T.money(amount, Context.getContext().getCup().getDefaultCurrency().getJavaCurrency())) ;
	}

	public static String getStaticDescription() {
		return T.T("Rabatterad deltagaravgift för vissa lagtyper"); 
	}	
}
