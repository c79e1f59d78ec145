/*
 * Provides one shared down-payment discount factory and creates, for non-deposit moneys on a
 * lodging sub-post that has a lodging alternative, a discount equal to that lodging's share of the
 * team's down payment. The share is scaled down when the team has paid less than its required down
 * payment and is never scaled up. get looks up the stored factory and creates it with the reason
 * "Down payment" when none exists.
 */
package modules.regman.impl.economy;

import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.List;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.regman.iface.economy.Discount;
import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

@EntityTable("regman.discounts")
@Cached(Taints.discounts)
@Taint(Taints.discounts)
public class DownPaymentDiscountFactory extends DiscountFactoryImpl{

	private static final long serialVersionUID = 3913322820598630905L;

	@Cached(Taints.discounts)
	private static Query query_get = new Query( DownPaymentDiscountFactory.class, 0, "SELECT * FROM regman.entityview_discounts WHERE class = %d" );
	public static DownPaymentDiscountFactory get(){
		// Looks up the stored row by class; a null result leads to a new entity being created and
		// saved with its reason.
		DownPaymentDiscountFactory df = (DownPaymentDiscountFactory) query_get.getEntity( DownPaymentDiscountFactory.class );
		if( df == null ){
			df = EntityFactory.construct( DownPaymentDiscountFactory.class );
			df.setReason( "Down payment" );
		}
		return df;
	}

	public DownPaymentDiscountFactory( DataSet ds ){
		super(ds);
	}

	@Override
	public List<Discount> create(MoneyImpl money) {
		List<Discount> discounts = new ArrayList<>();
		if( money instanceof DepositImpl ){
			// No down payment discounts for deposits
		} else {
			LodgingSubPostWrapper lspw = new LodgingSubPostWrapper( money.getPost() );
			if( lspw.hasPost() && lspw.isValidType() && lspw.getLodgingAlternative() != null ){
				// The team's required down payment; a zero or negative value means no discount.
				double amount = lspw.getParent().getDownPaymentAmount();
				if( amount > 0 ){
					double downPayment = lspw.getTotalDownPayment();
					if( downPayment > 0 ){
						// Get the team's real paid amount.
						// If the team has underpaid or overpaid the down-payment,
						// we should calculate the discount based on that information.
						TeamSubPostWrapper tspw = lspw.getParent();
						Receipt r = new Receipt( lspw.getForm().getAncestorForm() );
						// The receipt holds only the team's down-payment cost money, so its amount
						// is what the team actually has against the down payment.
						r.add( tspw.getDownPaymentCostPost().getMoneyWrapper().getMoney() );
						double realAmount = r.amount();
						double fraction = 1;
						// Overpaying keeps the fraction at 1. Example: required 1000, paid 600,
						// lodging share 300 gives a fraction of 0.6 and a discount of 180.
						if( realAmount < amount ){
							// The team hasn't payed the full amount
							fraction = realAmount/amount;
						}
						downPayment *= fraction;
						// Nothing paid gives a fraction of 0, so no discount is added.
						if( downPayment > 0 ){
							discounts.add(new StandardDiscountImpl( this, money, downPayment, 0 ) );
						}
					}
				}
			}
		}
		return discounts;
	}

	@Override
	public String getDescription() {
		return "Down payment";
	}
}
