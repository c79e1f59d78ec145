/*
 * Holds a connected account's money split into available and pending lists of StripeMoney, one
 * entry per currency. It offers lookups by currency, a non-zero check and a readable summary.
 * Amounts arrive as Long minor units and are stored as double major units.
 */
package common.stripe;

import common.Tuple;
import common.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.common.iface.Currency;

public class StripeBalance implements Serializable {
	private static final long serialVersionUID = -7908242741455620893L;

	public static class StripeMoney implements Serializable {
		private static final long serialVersionUID = 3520674973640208775L;
		
		public String currency;
		public double amount;
		public StripeMoney(String currency, Long amount) {
			this.currency = currency;
			// Divides by 100, so 12345 becomes 123.45; a null amount fails on unboxing.
			this.amount = amount / 100.0;
		}
	}
	
	public List<StripeMoney> available = new ArrayList<>();
	public List<StripeMoney> pending = new ArrayList<>();
	
	public StripeMoney available(Currency c) {
		for (StripeMoney sm : available) {
			// A null currency returns the first entry, or null when the list is empty.
			if (c == null) return sm;
			if (sm.currency.equalsIgnoreCase(c.getCode()))  {
				return sm;
			}
		}
		return null;
	}
	
	public double availableAmount(Currency c) {
		StripeMoney sm = available(c);
		// A missing currency reads as 0.0 rather than null.
		return sm == null ? 0.0 : sm.amount;
	}
	
	public StripeMoney pending(Currency c) {
		for (StripeMoney sm : pending) {
			if (c == null) return sm;
			if (sm.currency.equalsIgnoreCase(c.getCode()))  {
				return sm;
			}
		}
		return null;
	}
	
	public double pendingAmount(Currency c) {
		StripeMoney sm = pending(c);
		return sm == null ? 0.0 : sm.amount;
	}
	
	public boolean hasBalance() {
		for (StripeMoney sm : available) {
			// Any non-zero amount counts, negative ones included.
			if (sm.amount != 0) return true;
		}
		for (StripeMoney sm : pending) {
			if (sm.amount != 0) return true;
		}
		return false;
	}
	
	@Override
	public String toString() {
		// Only currencies present in available get a row. A pending entry is matched by exact,
		// case-sensitive code and stays at 0.0 when absent.
		Map<String, Tuple<Double, Double>> currencyAmounts = new HashMap<>();
		for (StripeMoney avail : available) {
			double availableAmount = avail.amount;
			double pendingAmount = 0.0;
			String currency = avail.currency;
			for (StripeMoney pend : pending) {
				if (pend.currency.equals(currency)) {
					pendingAmount = pend.amount;
				}
			}			
			currencyAmounts.put(currency, Tuple.create(availableAmount, pendingAmount));
		}
		return Util.join(Util.convertList(currencyAmounts.entrySet(), new Util.Converter<Map.Entry<String, Tuple<Double, Double>>, String>() {
			@Override
			public String convert(Map.Entry<String, Tuple<Double, Double>> e) {
				Double av = e.getValue().getFirst();
				Double pe = e.getValue().getSecond();
				// The code is upper-cased for java.util.Currency, which throws
				// IllegalArgumentException on an unknown code.
				java.util.Currency curr = java.util.Currency.getInstance(e.getKey().toUpperCase());
				// Pending is appended only when positive: available 10.0 and pending 5.0 give the
				// formatted 10 followed by " (+ 5 pending)". Rows are joined with ", " in HashMap
				// iteration order.
				return common.T.moneyNice(av, curr) + (pe > 0.0 ? " (+ " + common.T.moneyNice(pe, curr) + " pending)" : "");
			}
		}), ", ");
	}
	
}
