/*
 * Holds an itemised price: a list of rows, a running total and an optional closing comment, with
 * toString rendering them as plain text. Each addRow overload builds an immutable row and adds its
 * cost to total. Total therefore equals the sum of the row costs as long as rows and total are
 * changed only through addRow.
 */
package common.intercom;

import common.T;
import common.Util;

import java.util.ArrayList;
import java.util.List;

import modules.common.iface.Currency;

public class CustomerPrice {
	public Currency currency;
	public String comment;

	public double total;

	public static class CustomerPricePart {
		public final int count;
		public final String unit, description, comment;
		public final double cost;

		private CustomerPricePart(int count, String unit, String description, double cost, String comment) {
			super();
			this.count = count;
			this.unit = unit;
			this.description = description;
			this.cost = cost;
			this.comment = comment;
		}

		public String describe() {
			// A count of zero marks a row without a quantity. For example, description
			// "Licensavgift" with count 3 and unit "Lag" gives "Licensavgift 3 x Lag", while count
			// 0 gives just the description.
			if (count > 0) {
				return description + " " + count + " x " + unit;
			}
			return description;
		}

	}

	public List<CustomerPricePart> rows = new ArrayList<CustomerPricePart>();

	public CustomerPrice(Currency currency) {
		this.currency = currency;
	}

	public void addRow(int count, String unit, String description, double cost, String comment) {
		rows.add(new CustomerPricePart(count, unit, description, cost, comment));
		total += cost;
	}

	public void addRow(int count, String unit, String description, double cost) {
		rows.add(new CustomerPricePart(count, unit, description, cost, null));
		total += cost;
	}

	public void addRow(String description, double cost, String comment) {
		rows.add(new CustomerPricePart(0, null, description, cost, comment));
		total += cost;
	}

	public void addRow(String description, double cost) {
		rows.add(new CustomerPricePart(0, null, description, cost, null));
		total += cost;
	}

	@Override
	public String toString() {
		String string = "";
		for (CustomerPricePart part : rows) {
			string += part.describe() + "\n";
		}
		// Needs a non-null currency, because its Java currency is read to format the total.
		string += T.T("Totalt: X", T.moneyNice(total, currency.getJavaCurrency()));
		if (!Util.isNullOrEmpty(comment))
			string += "\n\n" + comment;
		return string;
	}
}
