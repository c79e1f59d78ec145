package modules.regman.impl.economy;

import common.T;
import common.Util;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.context.Context;

import db.DataSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import modules.common.EntityTable;
import modules.cup.iface.LocalCategory;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.economy.Discount;
import modules.regman.iface.economy.Payment;
import modules.regman.wrap.economy.TeamMoneyWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;

/**
 * Discount on team registration fees for teams registered before a set day. The amount is a
 * fraction when at most 1, otherwise a fixed sum.
 */
@EntityTable("regman.formDiscounts")
@Cached(Taints.discounts)
@Taint(Taints.discounts)
public class TimeTeamDiscountFactory extends FormDiscountFactory {

	private static final long serialVersionUID = -3022292994205502050L;

	private long date = getSetting("date").getLong();
	
	public TimeTeamDiscountFactory (DataSet rs) {
		super(rs);
	}
	
	public Date getDate() {
		return new Date(date);
	}
	
	public void setDate(Date date) {
		this.date = date.getTime();
		getSetting("date").set(date.getTime());
	}
	
	// Nonzero, primitive way of implementing payment deadline
	private long paymentDate = getSetting("paymentDate").getLong();
	
	public Date getPaymentDate() {
		return new Date(paymentDate);
	}
	
	public void setPaymentDate(Date date) {
		this.paymentDate = date.getTime();
		getSetting("paymentDate").set(date.getTime());
	}

	
	@Override
	public List<Discount> create (MoneyImpl money) {
		List<Discount> discounts = new ArrayList<> ();
		TeamSubPostWrapper tspw = new TeamSubPostWrapper(money.getPost());
		Date date = getDate();
		Date paymentDate = getPaymentDate();
		// The category must be one of this factory's entities. Unlike the lodging and product
		// factories, deposits are not excluded here.
		if(tspw.hasPost() && tspw.isValidType() && tspw.getPost().getRegistrationDate().before(Util.midnight(date))
				&& hasEntity(tspw.getCategory())) {
			// Primitive implementation of payment deadline
			if(this.paymentDate == 0 || new Date().before(Util.midnight(paymentDate))) {
				// An amount of 0.1 on a fee of 1000 gives 100. Exactly 1 counts as a fraction,
				// which is the full fee. An amount of 500 gives a flat 500.
				if(amount() <= 1) {
					// If the "amount" is at most 1, treat as fraction
					Discount discount = new StandardDiscountImpl(this, money, money.amount() * amount());
					discounts.add(discount);
				} else {
					// If the "amount" is > 1, treat as absolute amount
					Discount discount = new StandardDiscountImpl(this, money, amount());
					discounts.add(discount);
				}
				return discounts;
			} else {
				// After the deadline, one receipt payment dated before it is enough. The first
				// match returns a single discount.
				List<Payment> payments = new TeamMoneyWrapper(tspw).getReceipt(false).getPayments();
				for(Payment p : payments) {
					if(p.getDate().before(Util.midnight(getPaymentDate()))) {
						if(amount() <= 1) {
							// If the "amount" is at most 1, treat as fraction
							Discount discount = new StandardDiscountImpl(this, money, money.amount() * amount());
							discounts.add(discount);
						} else {
							// If the "amount" is > 1, treat as absolute amount
							Discount discount = new StandardDiscountImpl(this, money, amount());
							discounts.add(discount);
						}
						return discounts;
					}
				}
			}
		}
		return discounts;
	}
	
	@Override
	public String getDescription () {
		return describe(getDate(), amount());
	}
	
	public static String describe(Date date, double amount) {
		// The percentage is truncated, so 0.125 shows as "12%".
		return T.T("Rabatt på anmälningsavgifter t.o.m. X (Y / lag)",
				T.date_12jul2015(date),
				amount <= 1 ? (int) (100 * amount) + "%" : T.money(amount, 
						Context.getContext().getCup().getDefaultCurrency().getJavaCurrency()));
	}
	
	/**
	 * Returns a static description suitable for use in UI drop-down menus and similar.
	 * @return The description.
	 */
	public static String getStaticDescription() {
		return T.T("Rabatterade anmälningsavgifter pga tidig anmälan");
	}
	
	/**
	 * Estimate the total amount of discounts available for a team
	 * to apply for in a specific category.
	 * @param form The club form for the team.
	 * @param cat The category in which the discount can be applied.
	 * @param price The regular price without discount in this category.
	 * @return The estimated sum of discount amounts which the team can apply for.
	 */
	public static double estimateDiscount(RegClubForm<?> form, LocalCategory cat, double price) {
		double total = 0;
		List<FormDiscountFactory> discounts = getFormDiscounts(form, TimeTeamDiscountFactory.class);
		for(FormDiscountFactory fdf : discounts) {
			TimeTeamDiscountFactory ttdf = (TimeTeamDiscountFactory) fdf;
			// Only the discount day is compared with the current time. The payment deadline is not
			// considered here.
			if(ttdf.hasEntity(cat) && ttdf.getDate().after(new Date())) {
				// This is a valid discount available in the relevant category
				// The way discounts are computed, we treat a discount between 0 and 1
				// as a fraction of the total price and otherwise as an absolute amount.
				double amount = ttdf.amount();
				// Zero and negative amounts take the absolute branch, so zero adds nothing.
				if(amount > 0 && amount <= 1) {
					total += price * amount;
				} else {
					total += amount;
				}
			}
		}
		return total;
	}

}
