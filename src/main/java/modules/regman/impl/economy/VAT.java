package modules.regman.impl.economy;

import common.FieldObject;
import common.Tuple;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import modules.regman.invoice.InvoiceRowKey;
import modules.regman.invoice.PostInvoiceRow;

/**
 * Helper class which represents a VAT object.
 *
 */
public class VAT extends FieldObject implements Serializable {
	private static final long serialVersionUID = 18715230018376L;

	/**
	 * Amount 1500 at 25% with limit 1000 gives {0%: 1000, 25%: 500}. Amount 600 with limit 1000
	 * still gives {0%: 1000, 25%: 0}.
	 */
	public static VAT make(double amount, int vatPercentage, double noVatLimit) {
		VAT vat = new VAT();
		if(noVatLimit > 0) {
			vat.addAmount(0, noVatLimit);
		}
		vat.addAmount(vatPercentage, Math.max(amount - noVatLimit, 0));
		return vat;
	}
	
	/**
	 * Map keys are ignored; each row's VAT is summed.
	 */
	public static VAT make(Map<InvoiceRowKey, PostInvoiceRow> postRows) {
		VAT totalVat = new VAT();
		for (Map.Entry<InvoiceRowKey, PostInvoiceRow> entry : postRows.entrySet()) {
			PostInvoiceRow row = entry.getValue();
			totalVat.addAmount(row.vat);
		}
		return totalVat;
	}
	
	/**
	 * Amounts (incl. VAT) per VAT percentage
	 */
	private Map<Integer, Double> amounts = new HashMap<Integer, Double>();
	
	public void addAmount(int vatPercentage, double amount) {
		if(!amounts.containsKey(vatPercentage)) {
			amounts.put(vatPercentage, amount);
		} else {
			double currentAmount = amounts.get(vatPercentage);
			currentAmount += amount;
			amounts.put(vatPercentage, currentAmount);
		}
	}
	
	/**
	 * The running total is clamped at zero. For example, 100 plus -150 stores 0.
	 */
	public void addLimitedAmount(int vatPercentage, double amount) {
		if(!amounts.containsKey(vatPercentage)) {
			amounts.put(vatPercentage, Math.max(amount, 0));
		} else {
			double currentAmount = amounts.get(vatPercentage);
			currentAmount += amount;
			amounts.put(vatPercentage, Math.max(currentAmount, 0));
		}
	}
	
	public void addAmount(VAT vat) {
		for (int vatPercentage : vat.amounts.keySet()) {
			addAmount(vatPercentage, vat.amounts.get(vatPercentage));
		}
	}
	
	/**
	 * Limit a VAT object by another, such that no amount in this object
	 * can be greater than that in the reference object.
	 * @param vat The VAT object to use as reference.
	 */
	public void limit(VAT vat) {
		// Only percentages present in both objects change. Entries found only in this object stay
		// as they are.
		for (int vatPercentage : vat.amounts.keySet()) {
			if(amounts.containsKey(vatPercentage)) {
				amounts.put(vatPercentage, Math.min(vat.amounts.get(vatPercentage), amounts.get(vatPercentage)));
			}
		}
	}
	
	/**
	 * This returns a new object with every amount negated and leaves this object unchanged.
	 */
	public VAT invert() {
		VAT vat = new VAT();
		for (int vatPercentage : amounts.keySet()) {
			vat.amounts.put(vatPercentage, -amounts.get(vatPercentage));
		}
		return vat;
	}
	
	public Set<Map.Entry<Integer, Double>> entrySet() {
		return amounts.entrySet();
	}

	/**
	 * Only positive percentages are summed, so the 0% portion is left out.
	 */
	public double totalInclVat() {
		double t = 0;
		for (Map.Entry<Integer, Double> entry : amounts.entrySet()) {
			if(entry.getKey() > 0) t += entry.getValue();
		}
		return t;
	}

	/**
	 * For 125 at 25%, the net amount is 100 and the VAT is 25. The 0% entry adds nothing.
	 */
	public double totalVatAmount() {
		double t = 0;
		for (Map.Entry<Integer, Double> entry : amounts.entrySet()) {
			double vatFraction = entry.getKey() / 100.0;
			double amount = entry.getValue();
			double amountWithoutVat = amount / (1 + vatFraction);
			double vatAmount = vatFraction * amountWithoutVat;
			t += vatAmount;
		}
		return t;
	}

	public double noVatAmount() {
		Double amount = amounts.get(0);
		if (amount != null)
			return amount;
		else return 0.0;
	}

	/**
	 * Helper method when creating a new VAT object.
	 * Tries to infer the VAT percentage (excluding 0%) and the
	 * no-VAT limit (if any 0% entry exists) from the contents of the VAT object.
	 * Otherwise a default should be used.
	 * @return A tuple <VAT %, No VAT limit>
	 */
	public Tuple<Integer, Double> inferVatPercentageAndNoVatLimit() {
		// Determine some sane value for VAT and no-VAT limit
		if(amounts.size() <= 2) {
			// Two different VAT percentages (incl. 0%) can be handled
			double noVatLimit = 0;
			int vatPercentage = 0;
			for (Map.Entry<Integer, Double> entry : amounts.entrySet()) {
				if(entry.getKey() == 0) {
					// No-VAT limit
					noVatLimit = entry.getValue();
				} else {
					vatPercentage = entry.getKey();
				}
			}
			// With only a 0% entry or an empty map, the result is (0, 0).
			if(vatPercentage == 0) noVatLimit = 0;
			return Tuple.create(vatPercentage, noVatLimit);
		} else {
			throw new IllegalArgumentException("VAT object had more than 2 entries");
		}
	}

}
