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
import modules.regman.wrap.economy.ShoppingMoneyWrapper;
import modules.regman.wrap.team.ShoppingSubPostWrapper;

/**
 * Discount on products booked before a set day, optionally limited by a payment deadline. It
 * shares the form discounts table with the other form discount factories.
 */
@EntityTable("regman.formDiscounts")
@Cached(Taints.discounts)
@Taint(Taints.discounts)
public class TimeProductDiscountFactory extends FormDiscountFactory {

	private static final long serialVersionUID = -3022292994205502050L;

	/**
	 * Both dates are read from settings when the object is built. The setters keep the field and
	 * the stored setting in step.
	 */
	private long date = getSetting("date").getLong();
	
	// Nonzero, primitive way of implementing payment deadline
	private long paymentDate = getSetting("paymentDate").getLong();
	
	/**
	 * Construct.
	 * @param rs The dataset to fetch from.
	 */
	public TimeProductDiscountFactory (DataSet rs) {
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
		ShoppingSubPostWrapper sspw = new ShoppingSubPostWrapper(money.getPost());
		// Deposits never get this discount and receive an empty list.
		if(money instanceof DepositImpl) return new ArrayList<> ();
		Date date = getDate();
		Date paymentDate = getPaymentDate();
		// Either the variant itself or its product may be one of this factory's entities. The
		// registration must come before the midnight computed from the last discount day.
		if(sspw.hasPost() && sspw.isValidType() && sspw.getPost().getRegistrationDate().before(Util.midnight(date))
				&& (hasEntity(sspw.getVariant()) || hasEntity(sspw.getVariant().getProduct()))) {
			// Primitive implementation of payment deadline
			if(this.paymentDate == 0 || new Date().before(Util.midnight(paymentDate))) {
				// This branch runs when no deadline is set (zero) or the deadline has not passed.
				// The amount is per unit: 50 with quantity 4 gives 200.
				Discount discount = new StandardDiscountImpl(this, money, amount() * sspw.getQuantity());
				discounts.add(discount);
				return discounts;
			} else {
				// After the deadline, one receipt payment dated before it is enough. The first
				// match returns, so at most one discount is created.
				List<Payment> payments = new ShoppingMoneyWrapper(sspw).getReceipt(false).getPayments();
				for(Payment p : payments) {
					if(p.getDate().before(Util.midnight(getPaymentDate()))) {
						Discount discount = new StandardDiscountImpl(this, money, amount() * sspw.getQuantity());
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
		return T.T("Rabatt på produkter t.o.m. X \\(Y/bokning)",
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
		return T.T("Rabatt till tidigt bokade produkter");
	}

}
