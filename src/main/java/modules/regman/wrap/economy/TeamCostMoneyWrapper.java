/*
 * Maintains one money record for a club team-cost sub-post and exposes it as a receipt. The cost,
 * count, VAT percentage and no-VAT limit come straight from the sub-post. An approved removal
 * drops the record, or zeroes it when it cannot be removed. The receipt also tags the cup's
 * team-cost fee bookkeeping account, reached through the form's grandparent edition.
 */
package modules.regman.wrap.economy;

import modules.EntityFactory;
import modules.regman.iface.Revision;
import modules.regman.iface.economy.CupBookkeepingSettings;
import modules.regman.impl.economy.CupBookkeepingSettingsImpl;
import modules.regman.impl.economy.MoneyImpl;
import modules.regman.impl.economy.Receipt;
import modules.regman.wrap.club.TeamCostSubPostWrapper;

public class TeamCostMoneyWrapper {
	private TeamCostSubPostWrapper post;
	
	public TeamCostMoneyWrapper(TeamCostSubPostWrapper post) {
		this.post = post;
	}
	
	public void update() {
		MoneyImpl money = getMoney();

		// Only an approved REMOVE counts here; this wrapper has no manifested-team check.
		if(post.statusMatches(Revision.Status.APPROVED, Revision.Action.REMOVE)) {
			if(money != null) {
				if(money.canBeRemoved()) {
					money.remove();
					
				} else {
					double noVatLimit = post.getNoVatLimit();	
					int vatPercentage = post.getVatPercentage();
					
					money.setAmount(0, 0, vatPercentage, noVatLimit);
				}
			}
			
		} else {
			double cost = post.getCost();
			double noVatLimit = post.getNoVatLimit();	
			int vatPercentage = post.getVatPercentage();

			// A count of 0 or less is stored as 1, so the cost is never recorded with a zero
			// count.
			if(post.getCount() > 0) {
				money.setAmount(cost, post.getCount(), vatPercentage, noVatLimit);
				
			} else {
				money.setAmount(cost, 1, vatPercentage, noVatLimit);
			}
		}
	}
	
	public MoneyImpl getMoney() {
		// The lookup filters by the MoneyImpl class and form id, and a new record is constructed
		// unless removal has been approved.
		MoneyImpl money = (MoneyImpl) MoneyImpl.findPostMoneyWithClass.getEntity(post.getPost().getId(), MoneyImpl.class, post.getPost().getFormId());

		if(money == null && !post.statusMatches(Revision.Status.APPROVED, Revision.Action.REMOVE)) {
			money = EntityFactory.construct(MoneyImpl.class, post.getPost());
		}
		
		return money;
	}
	
	public Receipt getReceipt() {
		return getReceipt(true);
	}
	
	public Receipt getReceipt(boolean discounts) {
		Receipt r;
		
		if(discounts) {
			r = new Receipt(post.getForm());
			
		} else {
			r = new Receipt();
		}
		
		// Settings come from the cup of the edition reached through the form's parent's parent
		// form. A null result only skips the fee account tag.
		CupBookkeepingSettings cbs = CupBookkeepingSettingsImpl.byCup(post.getForm().getParentForm().getParentForm().getEdition().getCup());
		
		MoneyImpl money = getMoney();

		if(money != null) {
			r.add(money);
			r.tag(money, post);
			r.tag(money, post.getExternalSource());

			r.tag(money, post.getForm());
			r.tag(money, post.getParent());
			
			if(post.getExternalSource() != TeamCostSubPostWrapper.ExternalSource.None) {
				r.tag(money, post.getExternalSource());
			}
			
			if(cbs != null && cbs.getBookkeepingAccountTeamCostFee() != null) {
				r.tag(money, cbs.getBookkeepingAccountTeamCostFee());
			}
		}
		
		return r;
	}
}
