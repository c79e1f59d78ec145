/*
 * Collects per-invoice payment rows for one transfer: add appends a row, getRows exposes them
 * read-only in insertion order, and getTotal sums what was paid.
 */
package common.stripe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NeutralStuff {

	public static class TransferSummary {
		public static class TransferSummaryRow {
			public final int invoiceNr;
			public final double paid;
			public final double toPay;
			public final String currencyCode;
			public TransferSummaryRow(int invoiceNr, double paid, double toPay, String currencyCode) {
				this.invoiceNr = invoiceNr;
				this.paid = paid;
				this.toPay = toPay;
				this.currencyCode = currencyCode;
			}
			@Override
			public String toString() {
				return String.format("TransferSummaryRow(%.2f %s to invoice %d)", paid, currencyCode, invoiceNr);
			}

		}

		private List<TransferSummaryRow> rows = new ArrayList<>();

		public void add(int invoiceNr, double paid, double toPay, String currencyCode) {
			this.rows.add(new TransferSummaryRow(invoiceNr, paid, toPay, currencyCode));

		}

		/**
		 * Read-only view over the live list, so rows added later still show through it, but
		 * callers cannot add or remove rows through it.
		 */
		public List<TransferSummaryRow> getRows() {
			return Collections.unmodifiableList(this.rows);
		}

		/**
		 * Adds paid only, ignoring toPay and the currency codes; rows paying 10.50 and 4.25 give
		 * 14.75, and no rows give 0.0.
		 */
		public double getTotal() {
			double t = 0.;
			for (TransferSummaryRow row : this.rows) {
				t += row.paid;
			}
			return t;
		}

	}
}
