package common.bg.lb;

import java.util.Date;

/**
 * The interface that a BG payment record has, giving access to its payment
 * date.
 */
public interface LbPaymentRecord {
	/**
	 * Lets the payment date be read and replaced through a single type.
	 */
	void setPayDate(Date date);

	Date getPayDate();
}
