package modules.regman.wrap.economy;

import common.Util;

import java.util.List;

import modules.EntityFactory;
import modules.cup.iface.Category;
import modules.cup.iface.LocalCategory;
import modules.cup.impl.CategoryImpl;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.Revision;
import modules.regman.iface.economy.CupBookkeepingSettings;
import modules.regman.iface.economy.Money;
import modules.regman.impl.economy.CupBookkeepingSettingsImpl;
import modules.regman.impl.economy.MoneyImpl;
import modules.regman.impl.economy.Price;
import modules.regman.impl.economy.Receipt;
import modules.regman.impl.economy.WithdrawalFeeImpl;
import modules.regman.wrap.club.TeamCostSubPostWrapper;
import modules.regman.wrap.team.LodgingExtraSubPostWrapper;
import modules.regman.wrap.team.LodgingSubPostWrapper;
import modules.regman.wrap.team.ShoppingSubPostWrapper;
import modules.regman.wrap.team.TeamArrivalSubPostWrapper;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

/**
 * The money of a team post: its registration fee (the category's price, one money per category
 * with the category id as context, so a moved team keeps what was invoiced under the old one), its
 * withdrawal fee, and the receipts of its lodgings, transport, products, added costs and players.
 */
public class TeamMoneyWrapper {
	private TeamSubPostWrapper tspw;

	public TeamMoneyWrapper(TeamSubPostWrapper tspw) {
		this.tspw = tspw;
	}

	public Receipt getReceipt() {
		return getReceipt(true);
	}

	public Receipt getReceipt(boolean discounts) {
		Receipt r;

		if(discounts) {
			r = new Receipt(tspw.getForm());

		} else {
			r = new Receipt();
		}

		CupBookkeepingSettings cbs = CupBookkeepingSettingsImpl.byCup(getRegClubForm().getEdition().getCup());

		for(MoneyImpl money : getFeeMoneys()) {
			r.add(money);
			r.tag(money, tspw);
			r.tag(money, tspw.getForm());

			Category category = getCategory(money);
			if(category != null) {
				r.tag(money, category);
			}

			if(cbs != null && cbs.getBookkeepingAccountRegistrationFee() != null) {
				r.tag(money, cbs.getBookkeepingAccountRegistrationFee());
			}
		}

		WithdrawalFeeImpl fee = getWithdrawalFee();

		if(fee != null) {
			r.add(fee);
			r.tag(fee, Money.MoneyType.WithdrawalFee);
			r.tag(fee, tspw);
			r.tag(fee, tspw.getForm());

			if(cbs != null && cbs.getBookkeepingAccountWithdrawalFee() != null) {
				r.tag(fee, cbs.getBookkeepingAccountWithdrawalFee());
			}
		}

		for(LodgingSubPostWrapper lspw : tspw.getLodgings()) {
			r.add(lspw.getLodgingMoney().getLodgingCosts(discounts));

			for(LodgingExtraSubPostWrapper lespw : lspw.getLodgingExtras()) {
				r.add(lespw.getLodgingMoney().getLodgingExtraCosts(discounts));
			}
		}

		for(TeamArrivalSubPostWrapper taspw : tspw.getArrivals()) {
			r.add(taspw.getTransportMoney().getReceipt(discounts));
		}

		for(ShoppingSubPostWrapper sspw : tspw.getShoppingPosts()) {
			r.add(new ShoppingMoneyWrapper(sspw).getReceipt(discounts));
		}

		for(TeamCostSubPostWrapper tcspw : tspw.getCostPosts()) {
			r.add(tcspw.getMoneyWrapper().getReceipt(discounts));
		}

		for(TeamPlayerSubPostWrapper tpspw : tspw.getPlayers()) {
			r.add(tpspw.getOverageWrapper().getRequestMoneyWrapper().getReceipt(discounts));
		}

		return r;
	}

	/**
	 * A withdrawn team whose withdrawal fee is above zero.
	 */
	public boolean hasWithdrawalFee() {
		WithdrawalFeeImpl fee = getWithdrawalFee();
		return fee != null && fee.amount() > 0;
	}

	/**
	 * Recalculates the team's fees and then the money of every post under it, since their charges
	 * follow the team's status.
	 */
	public void update() {
		boolean teamRemoved = tspw.statusMatches(Revision.Status.APPROVED, Revision.Action.REMOVE)
			&& !tspw.isManifested();

		Category category = tspw.getCategory();
		int categoryId = category == null ? 0 : category.getId();
		Price price = null;

		if(category != null) {
			LocalCategory lc = category.getLocal(getRegClubForm().getSubCup(), getRegClubForm().getEdition());
			price = lc.getPriceObject();
		}

		// The money of the current category, or one stored without a category, is kept; moneys
		// of earlier categories are cleared.
		MoneyImpl current = null;

		for(MoneyImpl money : getFeeMoneys()) {
			int context = Util.toIntSafe(money.getContext());

			if(current == null && (context == categoryId || context <= 0)) {
				current = money;

			} else {
				clear(money);
			}
		}

		if(!teamRemoved && price != null && price.amount > 0) {
			if(current == null) {
				current = EntityFactory.construct(MoneyImpl.class, tspw.getPost());
			}

			if(Util.toIntSafe(current.getContext()) != categoryId) {
				current.setContext("" + categoryId);
			}

			current.setAmount(price.amount, 1, price.vatPercentage, price.noVatLimit);

		} else if(current != null) {
			clear(current);
		}

		updateWithdrawalFee(teamRemoved, price);

		for(LodgingSubPostWrapper lspw : tspw.getLodgings()) {
			lspw.getLodgingMoney().update();
		}

		for(TeamArrivalSubPostWrapper taspw : tspw.getArrivals()) {
			taspw.getTransportMoney().update();
		}

		for(ShoppingSubPostWrapper sspw : tspw.getShoppingPosts()) {
			new ShoppingMoneyWrapper(sspw).update();
		}

		for(TeamCostSubPostWrapper tcspw : tspw.getCostPosts()) {
			tcspw.getMoneyWrapper().update();
		}

		for(TeamPlayerSubPostWrapper tpspw : tspw.getPlayers()) {
			tpspw.getOverageWrapper().getRequestMoneyWrapper().update();
		}
	}

	/**
	 * The withdrawal fee is charged once the team's removal is approved, from the amount stored on
	 * the team post, with the VAT of the registration fee.
	 */
	private void updateWithdrawalFee(boolean teamRemoved, Price price) {
		WithdrawalFeeImpl fee = getWithdrawalFee();
		double amount = teamRemoved ? tspw.getWithdrawalFee().getDouble() : 0;
		int vatPercentage = price == null ? 0 : price.vatPercentage;

		if(amount > 0) {
			if(fee == null) {
				fee = EntityFactory.construct(WithdrawalFeeImpl.class, tspw.getPost());
			}

			fee.setAmount(amount, 1, vatPercentage, 0);

		} else if(fee != null) {
			clear(fee);
		}
	}

	private static void clear(MoneyImpl money) {
		if(money.canBeRemoved()) {
			money.remove();

		} else {
			money.setAmount(0, 0, money.getVatPercentage(), 0);
		}
	}

	private List<MoneyImpl> getFeeMoneys() {
		return MoneyImpl.findPostMoneyWithClass.getEntities(MoneyImpl.class, tspw.getPost().getId(), MoneyImpl.class, tspw.getPost().getFormId());
	}

	private WithdrawalFeeImpl getWithdrawalFee() {
		return tspw.getPost().getMoneyWithClass(WithdrawalFeeImpl.class);
	}

	/**
	 * The category the fee was charged for: the one in its context, else the team's.
	 */
	private Category getCategory(MoneyImpl money) {
		int categoryId = Util.toIntSafe(money.getContext());

		if(categoryId > 0) {
			return EntityFactory.get(categoryId, CategoryImpl.class);
		}

		return tspw.getCategory();
	}

	private RegClubForm<?> getRegClubForm() {
		return tspw.getParent().getForm();
	}
}
