/*
 * Takes one unit off a qualifying lodging charge. It can optionally require the booking to be
 * registered before a set date, or not before it, and to be paid before a payment cut-off. The
 * date and flag settings are read into fields once in the constructor. Each setter writes both the
 * field and the stored setting, so create and the getters see the new value at once.
 */
package modules.regman.impl.economy;

import common.T;
import common.Util;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import modules.common.EntityTable;
import modules.regman.iface.economy.Discount;
import modules.regman.iface.economy.Payment;
import modules.regman.wrap.economy.LodgingMoneyWrapper;
import modules.regman.wrap.team.LodgingSubPostWrapper;

@EntityTable("regman.formDiscounts") @Cached(Taints.discounts) @Taint(Taints.discounts)
public class FreeLodgingDiscountFactory extends FormDiscountFactory {

	private static final long serialVersionUID = 703827218979057732L;
	private boolean limitDate;
	private boolean limitBeforeDate;
	private long date;
	private long paymentDate;

	public FreeLodgingDiscountFactory(DataSet ds) {
		super(ds);
		date = getSetting("date").getLong();
		paymentDate = getSetting("paymentDate").getLong();
		limitDate = getSetting("limitDate").isTrue();
		limitBeforeDate = getSetting("limitBeforeDate").isTrue();
	}

	@Override
	public List<Discount> create(MoneyImpl money) {
		List<Discount> discounts = new ArrayList<Discount>();
		LodgingSubPostWrapper lspw = new LodgingSubPostWrapper(money.getPost());

		// Deposits, posts that are not lodging posts of a valid type, unattached alternatives and
		// zero counts all yield an empty list.
		if ((!(money instanceof DepositImpl)) && lspw.hasPost() && lspw.isValidType()
				&& (hasEntity(lspw.getLodgingAlternative().getLodgingType()) || hasEntity(lspw.getLodgingAlternative()))
				&& money.count() > 0) {
			boolean dateIsOk = true;
			if (limitDate) {
				// With limitBeforeDate false the test is inverted. In that case a booking
				// registered after the date qualifies, and so does one registered before it that
				// lacks an early payment once the payment cut-off has passed.
				dateIsOk = limitBeforeDate ? isDateBefore(lspw) : !isDateBefore(lspw);
			}
			if (dateIsOk) {
				// A positive configured amount is used as is. Otherwise the discount equals one
				// unit's price: a count of 4 at 300 each gives 300 off, covering 1 unit.
				Discount discount = new StandardDiscountImpl(this, money, amount() > 0 ? amount() : money.singleAmount(), 1);
				discounts.add(discount);
			}
		}
		return discounts;
	}

	/**
	 * Both limits are compared at midnight of their dates. The booking must be registered before
	 * the date limit.
	 */
	private boolean isDateBefore(LodgingSubPostWrapper lspw) {
		Date date = getDateLimit();
		Date paymentDate = getPaymentDateLimit();
		if (!lspw.getPost().getRegistrationDate().before(Util.midnight(date))) {
			return false;
		}

		// A payment date of 0 disables the payment check. Before the payment cut-off passes, the
		// booking still qualifies without any payment. After it, at least one lodging payment must
		// predate the cut-off.
		if ((this.paymentDate != 0) && (!(new Date().before(Util.midnight(paymentDate))))) {
			List<Payment> payments = new LodgingMoneyWrapper(lspw).getLodgingCosts(false).getPayments();
			for (Payment p : payments) {
				if (p.getDate().before(Util.midnight(paymentDate))) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	@Override
	public String getDescription() {
		return describe();
	}

	public static String describe() {
		return T.T("En gratis bokning per lag");
	}

	public static String getStaticDescription() {
		return T.T("En gratis bokning per lag");
	}

	public boolean limitDate() {
		return limitDate;
	}

	/**
	 * Rebuilt from the stored millisecond value on each call, so callers cannot change the field
	 * through the returned Date.
	 */
	public Date getDateLimit() {
		return new Date(date);
	}

	public Date getPaymentDateLimit() {
		return new Date(paymentDate);
	}

	public boolean limitBeforeDate() {
		return limitBeforeDate;
	}

	public void setLimitDate(boolean limitDate) {
		this.limitDate = limitDate;
		getSetting("limitDate").set(limitDate);
	}

	public void setDate(Date date) {
		this.date = date.getTime();
		getSetting("date").set(date.getTime());
	}

	public void setPaymentDate(Date paymentDate) {
		this.paymentDate = paymentDate.getTime();
		getSetting("paymentDate").set(paymentDate.getTime());
	}

	public void setLimitBeforeDate(boolean beforeDate) {
		this.limitBeforeDate = beforeDate;
		getSetting("limitBeforeDate").set(beforeDate);
	}

}
