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
import modules.regman.iface.economy.Discount;
import modules.regman.iface.economy.Payment;
import modules.regman.wrap.economy.LodgingMoneyWrapper;
import modules.regman.wrap.team.LodgingSubPostWrapper;

/**
 * Discount on lodging fees for posts registered before a set day, optionally limited by a payment
 * deadline. It shares the form discounts table with the other form discount factories.
 */
@EntityTable("regman.formDiscounts")
@Cached(Taints.discounts)
@Taint(Taints.discounts)
public class TimeLodgingDiscountFactory extends FormDiscountFactory {

	private static final long serialVersionUID = -3022292994205502050L;

	/**
	 * Both dates are read from settings when the object is built. The setters update the field and
	 * the stored setting together, so they stay in step.
	 */
	private long date = getSetting("date").getLong();
	
	// Nonzero, primitive way of implementing payment deadline
	private long paymentDate = getSetting("paymentDate").getLong();
	
	/**
	 * Construct.
	 * @param rs The dataset to fetch from.
	 */
	public TimeLodgingDiscountFactory (DataSet rs) {
		super(rs);
	}
	
	/**
	 * Get the last day to be let for discount.
	 * @return The date.
	 */
	public Date getDate() {
		return new Date(date);
	}
	
	/**
	 * Set the last day to be let for discount.
	 * @param date The date.
	 */
	public void setDate(Date date) {
		this.date = date.getTime();
		getSetting("date").set(date.getTime());
	}
	
	/**
	 * Get the payment deadline for the discount.
	 * @return The date.
	 */
	public Date getPaymentDate() {
		return new Date(paymentDate);
	}
	
	/**
	 * Set the payment deadline for the discount.
	 * @param date The date.
	 */
	public void setPaymentDate(Date date) {
		this.paymentDate = date.getTime();
		getSetting("paymentDate").set(date.getTime());
	}

	@Override
	public List<Discount> create (MoneyImpl money) {
		List<Discount> discounts = new ArrayList<> ();
		LodgingSubPostWrapper lspw = new LodgingSubPostWrapper(money.getPost());
		// Deposits never get this discount and receive an empty list.
		if(money instanceof DepositImpl) return new ArrayList<> ();
		Date date = getDate();
		Date paymentDate = getPaymentDate();
		// The post must have been registered before the midnight computed from the last discount
		// day, and its lodging alternative must be one of this factory's entities.
		if(lspw.hasPost() && lspw.isValidType() && lspw.getPost().getRegistrationDate().before(Util.midnight(date))
				&& hasEntity(lspw.getLodgingAlternative())) {
			// Primitive implementation of payment deadline
			if(this.paymentDate == 0 || new Date().before(Util.midnight(paymentDate))) {
				// This branch runs when no deadline is set (zero) or the deadline has not passed,
				// so no payment is needed. The amount is per person: 200 for 3 persons gives 600.
				Discount discount = new StandardDiscountImpl(this, money, amount() * lspw.getPersons());
				discounts.add(discount);
				return discounts;
			} else {
				// After the deadline, one payment dated before it is enough. The first match
				// returns, so at most one discount is ever created.
				List<Payment> payments = new LodgingMoneyWrapper(lspw).getLodgingCosts(false).getPayments();
				for(Payment p : payments) {
					if(p.getDate().before(Util.midnight(getPaymentDate()))) {
						Discount discount = new StandardDiscountImpl(this, money, amount() * lspw.getPersons());
						discounts.add(discount);
						return discounts;
					}
				}
			}
		}
		// The list is empty when any condition fails.
		return discounts;
	}
	
	/**
	 * Gets the description for this discount.
	 * @return The description.
	 */
	@Override
	public String getDescription () {
		return describe(getDate(), amount());
	}
	/**
	 * Gets a more information-rich description for this discount,
	 * which is also static but with given parameters.
	 * @param date The relevant last day for which to be applicable.
	 * @param amount The relevant amount of the discount.
	 * @return The description.
	 */
	public static String describe (Date date, double amount) {
		return T.T("Rabatt på boendeavgifter t.o.m. X \\(Y/bokning)",
				T.date_12jul2015(date),
				T.money(amount, 
						Context.getContext().getCup().getDefaultCurrency().getJavaCurrency()));
	}
	
	/**
	 * This static description is suitable for use in UI elements
	 * such as lists.
	 * @return The static description.
	 */
	public static String getStaticDescription() {
		// Static description text in Swedish
		return T.T("Rabatt till tidigt anmält boende");
	}

}
