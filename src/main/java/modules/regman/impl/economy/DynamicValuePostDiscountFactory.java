/*
 * Post discount that gives a fixed amount per unit to any non-deposit money whose post is linked
 * to this discount. create checks the post id against the linked entity ids and multiplies the
 * factory amount by the money's count.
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
public class DynamicValuePostDiscountFactory extends PostDiscountFactory {

	private static final long serialVersionUID = 6268475422436665732L;

	public DynamicValuePostDiscountFactory( DataSet ds ){
		super(ds);
	}

	@Override
	public List<Discount> create( MoneyImpl money ) {
		List<Discount> discounts = new ArrayList<>();
		if( money instanceof DepositImpl ){
			// No post discounts for deposits
		} else {
			// getEntityIds queries the database on every create call.
			if( getEntityIds().contains( money.getPost().getId() ) ){
				// Example: an amount of 50 on a money with count 3 gives a discount of 150.
				discounts.add( new StandardDiscountImpl( this, money, amount()*money.count() ) );
			}
		}
		return discounts;
	}

	@Override
	public String getDescription() {
		return T.T("Fast rabatt (X per bokning)", amount());
	}
}
