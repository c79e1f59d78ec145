/*
 * Manages the single money record charged when a team player is an overage player and the form
 * sets a positive overage request cost. getMoney looks up the post's money and constructs one only
 * while the charge is still due. getReceipt tags that record with the player, category, form and
 * team. update sets the price, or zeroes or removes the record once the team, the player or the
 * overage status goes away. When a request is rejected and the form's repay strategy is
 * OnRejection, update gives the post a full discount; otherwise it clears every post discount.
 */
package modules.regman.wrap.economy;

import common.T;

import java.util.List;

import modules.EntityFactory;
import modules.common.iface.Setting;
import modules.regman.iface.Revision;
import modules.regman.impl.economy.MoneyImpl;
import modules.regman.impl.economy.PercentPostDiscountFactory;
import modules.regman.impl.economy.PostDiscountFactory;
import modules.regman.impl.economy.Receipt;
import modules.regman.impl.forms.team.TeamPlayerSubFormImpl;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

public class OverageRequestMoneyWrapper {
	private TeamPlayerSubPostWrapper tpspw;

	public OverageRequestMoneyWrapper(TeamPlayerSubPostWrapper tpspw) {
		this.tpspw = tpspw;
	}

	public Receipt getReceipt() {
		return getReceipt(true);
	}

	public Receipt getReceipt(boolean discounts) {
		Receipt r;

		if(discounts) {
			r = new Receipt(tpspw.getForm());

		} else {
			r = new Receipt();
		}

		MoneyImpl money = getMoney();

		if(money != null) {
			r.add(money);
			r.tag(money, tpspw);
			r.tag(money, tpspw.getParent().getCategory());
			r.tag(money, tpspw.getForm());
			r.tag(money, tpspw.getParent());
		}

		return r;
	}

	public MoneyImpl getMoney() {
		// The lookup uses findPostMoney by post id and form rather than by class.
		MoneyImpl money = (MoneyImpl) MoneyImpl.findPostMoney.getEntity(tpspw.getPost().getId(), tpspw.getPost().getForm());
		
		Setting setting = tpspw.getForm().getOverageRequestCost();
		
		TeamSubPostWrapper tspw = tpspw.getParent();
		
		boolean teamRemoved = tspw.statusMatches(Revision.Status.APPROVED, Revision.Action.REMOVE)
			&& !tspw.isManifested();
		
		boolean playerRemoved = tpspw.actionMatches(Revision.Action.REMOVE);

		// A new record needs all of these at once: a positive cost setting, overage status, and
		// neither the team (an approved REMOVE on an unmanifested team) nor the player removed.
		if(money == null && setting.getDouble() > 0 && tpspw.getOverageWrapper().isOverage() && !teamRemoved && !playerRemoved) {
			money = EntityFactory.construct(MoneyImpl.class, tpspw.getPost());
		}

		return money;
	}

	public void update() {
		MoneyImpl money = getMoney();
		TeamSubPostWrapper tspw = tpspw.getParent();
		
		boolean teamRemoved = tspw.statusMatches(Revision.Status.APPROVED, Revision.Action.REMOVE)
			&& !tspw.isManifested();

		boolean playerRemoved = tpspw.actionMatches(Revision.Action.REMOVE);
		
		// Not being overage is handled like removal: the record is dropped or, if it cannot be
		// removed, kept at zero with the form's VAT percentage.
		if(teamRemoved || playerRemoved || !tpspw.getOverageWrapper().isOverage()) {
			if(money != null) {
				if(money.canBeRemoved()) {
					money.remove();
					
				} else {
					int vatPercentage = tpspw.getForm().getOverageRequestCostVatPercentage().getInt();
					money.setAmount(0, 0, vatPercentage, 0);
				}
			}
			
		} else {
			if(money != null) {
				double price = tpspw.getForm().getOverageRequestCost().getDouble();
				int vatPercentage = tpspw.getForm().getOverageRequestCostVatPercentage().getInt();
			
				// The charge is one unit at the configured cost, with no no-VAT limit.
				money.setAmount(price, 1, vatPercentage, 0);
				
				if(tpspw.getOverageWrapper().getStatus() == TeamPlayerSubPostWrapper.OverageRequestStatus.Rejected
					&& tpspw.getForm().getOverageRequestRepayStrategy().getEnum() == TeamPlayerSubFormImpl.OverageRequestRepayStrategy.OnRejection) {
					discount();
					
				} else {
					removeDiscount();
				}
			}
		}		
	}
	
	/**
	 * Sets a percent discount of amount 1.0 with a fixed translated reason on the post. It creates
	 * the discount if none exists and reuses a single existing one. With two or more discounts
	 * nothing changes, and nothing happens when getMoney returns null.
	 */
	public void discount() {
		MoneyImpl money = getMoney();

		if(money != null) {
			List<PostDiscountFactory> discounts = PostDiscountFactory.getPostDiscounts(tpspw.getPost());

			if(discounts.size() == 0) {
				PercentPostDiscountFactory ppdf = EntityFactory.construct(PercentPostDiscountFactory.class, tpspw.getPost());
				ppdf.setAmount(1.0);
				ppdf.setReason(T.T("Nekad dispensans\u00f6kan"));
	               
			} else if(discounts.size() == 1) {
				discounts.get(0).setAmount(1.0);
				discounts.get(0).setReason(T.T("Nekad dispensans\u00f6kan"));
			}
		}
	}
	
	/**
	 * Removes every discount on the post, including ones not made by discount(), without looking
	 * at the money record.
	 */
	public void removeDiscount() {
		List<PostDiscountFactory> discounts = PostDiscountFactory.getPostDiscounts(tpspw.getPost());
		
		for(PostDiscountFactory pdf : discounts) {
			pdf.remove();
		}
	}
}
