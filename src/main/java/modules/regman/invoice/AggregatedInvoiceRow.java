/*
 * Models one money line as a unit price, a count, discounts and a VAT breakdown. A row can be
 * built from explicit values, read from a Receipt, or folded from several PostInvoiceRow changes.
 * PostInvoiceRow.diff compares two such rows.
 */
package modules.regman.invoice;

import common.FieldObject;

import java.util.List;

import modules.regman.impl.economy.Receipt;
import modules.regman.impl.economy.VAT;

public class AggregatedInvoiceRow extends FieldObject
{
    public final double singleAmount;
    public final int count;
    public final double discounts;
    public final VAT vat;


    public AggregatedInvoiceRow(double singleAmount, int count, double discounts, int vatPercentage)
    {
        this.singleAmount = singleAmount;
        this.count = count;
        this.discounts = discounts;
        this.vat = new VAT();
        // The VAT base is the gross total less discounts; for example, 3 at 50 with a discount of
        // 20 gives 130 at the given percentage.
        this.vat.addAmount(vatPercentage, singleAmount * count - discounts);
    }
    public AggregatedInvoiceRow(double singleAmount, int count, double discounts,
                                VAT vat)
    {
        this.singleAmount = singleAmount;
        this.count = count;
        this.discounts = discounts;
        this.vat = vat;
    }

    public AggregatedInvoiceRow(Receipt receipt)
    {
        double amount = receipt.moneyAmount(true);
        this.count = receipt.count();
        // The unit price is an average of the receipt's amount; for example, 300 over a count of 4
        // gives 75.
        this.singleAmount = amount / count;
        this.discounts = receipt.discountAmount();
        this.vat = receipt.getVatAmount();
    }

    /**
     * A shared row with zero count and an empty VAT breakdown.
     */
    public static AggregatedInvoiceRow EMPTY = new AggregatedInvoiceRow(0D, 0, 0D, new VAT());

    public static AggregatedInvoiceRow aggregated(List<PostInvoiceRow> rows)
    {
        double totalAmount = 0;
        int totalCount = 0;
        double totalDiscounts = 0;
        double totalDeposits = 0;
        VAT vat = new VAT();
        for (PostInvoiceRow row : rows)
        {
            totalCount += row.newCount;
            totalAmount += row.newCount * row.newSingleAmount + row.oldCount * row.oldSingleAmount;
            totalDiscounts += row.discounts;
            vat.addAmount(row.vat);
        }
        double singleAmount = 0D;
        // Only new counts enter totalCount, but adjustments on old units still add to totalAmount.
        // For example, 2 new at 100 plus 3 old with a 10 adjustment give 230 / 2 = 115. With no
        // new units, the unit price stays zero.
        if (totalCount > 0)
            singleAmount = totalAmount / totalCount;
        AggregatedInvoiceRow result = new AggregatedInvoiceRow(singleAmount, totalCount, totalDiscounts, vat);
        return result;
    }
}
