/*
 * Keeps the money record for one shop order line in step with its variant and quantity. getMoney
 * finds the post's money and constructs one only for a positive quantity while neither the order
 * line nor its approved, unmanifested team is removed. getReceipt tags the record with the order
 * line, variant, product, product type, bookkeeping account, form and team. update sets the cost
 * to quantity times variant price, or removes or zeroes the record on removal or zero quantity.
 */
package modules.regman.wrap.economy;

import modules.EntityFactory;
import modules.regman.iface.Revision;
import modules.regman.iface.shop.ShopProductVariant;
import modules.regman.impl.economy.MoneyImpl;
import modules.regman.impl.economy.Receipt;
import modules.regman.wrap.team.ShoppingSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

public class ShoppingMoneyWrapper {
	private ShoppingSubPostWrapper sspw;
	
	public ShoppingMoneyWrapper(ShoppingSubPostWrapper sspw) {
		this.sspw = sspw;
	}
	
	public Receipt getReceipt() {
		return getReceipt(true);
	}
	
	public Receipt getReceipt(boolean discounts) {
		Receipt r;
		
		if(discounts) {
			r = new Receipt(sspw.getForm());
			
		} else {
			r = new Receipt();
		}
		
		MoneyImpl money = getMoney();

		if(money != null) {
			r.add(money);
			r.tag(money, sspw);
			r.tag(money, sspw.getVariant());
			
			// The product and product type tags are added only when a variant exists, while the
			// variant tag above is added even when the variant is null.
			if(sspw.getVariant() != null) {
				r.tag(money, sspw.getVariant().getProduct());
				r.tag(money, sspw.getVariant().getProduct().getProductType());
				
				if(sspw.getVariant() != null && sspw.getVariant().getProduct() != null && sspw.getVariant().getProduct().getBookkeepingAccount() != null) {
					r.tag(money, sspw.getVariant().getProduct().getBookkeepingAccount());
				}
			}

			r.tag(money, sspw.getForm());
			r.tag(money, sspw.getParent());
		}
		
		return r;
	}
	
	private MoneyImpl getMoney() {
		MoneyImpl money = (MoneyImpl) MoneyImpl.findPostMoney.getEntity(sspw.getPost().getId(), sspw.getPost().getForm());

		TeamSubPostWrapper tspw = sspw.getParent();
		
		boolean teamRemoved = tspw.statusMatches(Revision.Status.APPROVED, Revision.Action.REMOVE)
			&& !tspw.isManifested();

		boolean shoppingRemoved = sspw.actionMatches(Revision.Action.REMOVE);
		
		// With no existing record, a quantity of 0 or less returns null.
		if(money == null && sspw.getQuantity() > 0 && !teamRemoved && !shoppingRemoved) {
			money = EntityFactory.construct(MoneyImpl.class, sspw.getPost());
		}
		
		return money;
	}
	
	public void update() {
		MoneyImpl money = getMoney();
		TeamSubPostWrapper tspw = sspw.getParent();
		
		boolean teamRemoved = tspw.statusMatches(Revision.Status.APPROVED, Revision.Action.REMOVE)
			&& !tspw.isManifested();

		boolean shoppingRemoved = sspw.actionMatches(Revision.Action.REMOVE);
		
		// Zero quantity is handled like removal. A record that cannot be removed keeps the
		// variant's VAT percentage, and its no-VAT limit is the per-unit limit times the quantity.
		if(teamRemoved || shoppingRemoved || sspw.getQuantity() == 0) {
			if(money != null) {
				if(money.canBeRemoved()) {
					money.remove();
					
				} else {
					ShopProductVariant variant = sspw.getVariant();
					
					if(variant != null) {
						double noVatLimit = variant.getNoVatLimit()*sspw.getQuantity();
						int vatPercentage = variant.getVatPercentage();

						money.setAmount(0, 0, vatPercentage, noVatLimit);
						
					} else {
						money.setAmount(0, 0, 0, 0);
					}
				}
			}
			
		} else {
			// Money is used without a null check. For example, quantity 4 at price 25
			// gives 100, with a limit of four times the per-unit limit.
			ShopProductVariant variant = sspw.getVariant();
			
			// Without a variant there is no price to apply, so the record is zeroed and the method
			// returns early.
			if(variant == null) {
				money.setAmount(0, 0, 0, 0);
				return;
			}
			
			double price = variant.getPrice();
			double noVatLimit = variant.getNoVatLimit()*sspw.getQuantity();
			int vatPercentage = variant.getVatPercentage();

			double cost = sspw.getQuantity()*price;
			
			money.setAmount(cost, sspw.getQuantity(), vatPercentage, noVatLimit);
		}
	}
}
