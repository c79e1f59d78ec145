/*
 * Holds a fixed amount with its VAT details and offers static fee arithmetic in which fee is given
 * in thousandths of the cost. Rounding goes through the Currency's floor, ceil and epsilon.
 */
package modules.regman.impl.economy;

import common.FieldObject;

import modules.common.iface.Currency;

public class Price extends FieldObject {
	// variables
	public final double amount;
	public final double noVatLimit;
	public final int    vatPercentage;

	// construction
	public Price(double amount, double noVatLimit, int vatPercentage) {
		this.amount        = amount;
		this.noVatLimit    = noVatLimit;
		this.vatPercentage = vatPercentage;
	}

	public Price(Price price) {
		amount        = price.amount;
		noVatLimit    = price.noVatLimit;
		vatPercentage = price.vatPercentage;
	}

	// implementation
	@Override
	public String toString() {
		String s = "" + amount;

		if (vatPercentage > 0)
			s += common.T.T(" (inkl. X% moms)", Integer.valueOf(vatPercentage));

		return s;
	}

	public static double calculateCostWithoutFee(double costWithFee, int fee, Currency currency) {
		if (costWithFee < 0) {
			// Negative costs round with ceil and positive costs with floor, so both move toward
			// zero. Example: 1000 at fee 25 gives floor(975).
			return currency.ceil(costWithFee*((1000.0-fee)/1000.0));
		}
		else {
			return currency.floor(costWithFee*((1000.0-fee)/1000.0));
		}
	}

	public static double calculateCostWithoutFee(double costWithFee, double fee, Currency currency) {
		if (costWithFee < 0) {
			return currency.ceil(costWithFee*((1000.0-fee)/1000.0));
		}
		else {
			return currency.floor(costWithFee*((1000.0-fee)/1000.0));
		}
	}

	public static double calculateFee(double costWithFee, int fee, Currency currency) {
		return costWithFee-currency.floor(costWithFee*((1000.0-fee)/1000.0));
	}

	public static double calculateFeeForPayout(double fee, double amount, double payout, Currency currency) {
		// Scales the fee in proportion: fee 25 on amount 1000 with payout 400 gives ceil(10).
		double feeRatio = fee/amount;
		return currency.ceil(feeRatio*payout);
	}

	public static double[] calculateCostWithFee(double costWithoutFee, int fee, Currency currency) {
		// Inverts the fee with ceil, then tests one epsilon higher. If that cost still maps back,
		// both are returned with the larger first. With an epsilon of 1, 975 at fee 25 gives
		// {1001, 1000}.
		double value = currency.ceil(costWithoutFee/((1000-fee)/1000.0));
		double l     = value + currency.currencyEpsilon();

		if (calculateCostWithoutFee(l, fee, currency) == costWithoutFee) {
			return new double[] {l, value};
		}
		else {
			return new double[] {value, value};
		}
	}

	public static void main(String[] args) {
		double amount      = 500d;

		double regamount   = 750d;
		double otheramount = 250d;

		int regfee   = 39;
		int otherfee = 25;

		// Weighted fee (750*39 + 250*25)/1000 = 35.5, so this prints round(482.25) = 482.
		System.err.println(Math.round(amount*((1000.0 - (regamount*regfee + otheramount*otherfee)/(regamount+otheramount))/1000.0)));

		for (int fee = 1; fee < 50; fee++) {
			for (int i = 0; i < 1000000; i++) {
				double  costWithFee = Math.random()*1000;

				costWithFee = Math.floor(costWithFee);

				double tmp1 = calculateCostWithoutFee(costWithFee, fee, null);
				double tmp2[] = calculateCostWithFee(tmp1, fee, null);

				if (tmp2[0] != costWithFee && tmp2[1] != costWithFee) {
					System.err.println(costWithFee + " - " + fee + " => " + tmp1 + " + " + fee + " => " + tmp2);
				}
			}
		}
	}
}
