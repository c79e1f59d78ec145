/*
 * Describes one invoice line as a change: new units at a unit price, earlier units with a price
 * adjustment, a discount change, and VAT. A row is read from a data set or built by diff from what
 * is due versus what was invoiced.
 */
package modules.regman.invoice;

import common.Tuple;

import db.DataSet;

import modules.regman.impl.economy.VAT;

public class PostInvoiceRow
{
    public final int newCount;
    public final double newSingleAmount;
    public final int oldCount;
    public final double oldSingleAmount;
    public final double discounts;
    public final int vatPercentage;
    public final double noVatLimit;
    public final double amount;
    public final VAT vat;

    public PostInvoiceRow(DataSet ds)
    {
        newCount = ds.getInt("newCount");
        newSingleAmount = ds.getDouble("newSingleAmount");
        oldCount = ds.getInt("oldCount");
        oldSingleAmount = ds.getDouble("oldSingleAmount");
        discounts = ds.getDouble("discounts");
        vatPercentage = ds.getInt("vatPercentage");
        noVatLimit = ds.getDouble("noVatLimit");
        amount = newCount * newSingleAmount + oldCount * oldSingleAmount + discounts;
        vat = VAT.make(amount, vatPercentage, noVatLimit);
    }

    public PostInvoiceRow(int newCount, double newSingleAmount, int oldCount, double oldSingleAmount, double discounts,
                          VAT vat)
    {
        this.newCount = newCount;
        this.newSingleAmount = newSingleAmount;
        this.oldCount = oldCount;
        this.oldSingleAmount = oldSingleAmount;
        this.discounts = discounts;
        this.amount = newCount * newSingleAmount + oldCount * oldSingleAmount + discounts;
        this.vat = vat;
        // Here the VAT object is given, and the percentage and no-VAT limit are inferred from it,
        // the reverse of the data-set constructor.
        Tuple<Integer,Double> inferred = vat.inferVatPercentageAndNoVatLimit();
        this.vatPercentage = inferred.getFirst();
        this.noVatLimit = inferred.getSecond();
    }

    public boolean isInteresting()
    {
        // Because && binds tighter than ||, a row counts when new units carry a price, or the unit
        // price changed, or the discounts changed.
        return      newCount != 0 && newSingleAmount != 0D
                ||  oldSingleAmount != 0D
                ||  discounts != 0D;
    }

    public boolean isChanged()
    {
        // Changed means the row is interesting and also covers units invoiced before (oldCount
        // above zero).
        return this.oldCount > 0 && isInteresting();
    }

    public static PostInvoiceRow diff(AggregatedInvoiceRow current, AggregatedInvoiceRow invoiced)
    {
        // Example: 5 due at 100 against 3 invoiced at 80 gives newCount 2 at 100 and oldCount 3
        // with a 20 adjustment, so amount is 260, which is 500 - 240. 1 due against 3 invoiced at
        // 100 gives newCount -2 at the invoiced price and oldCount 1, so amount is -200.
        int newCount = current.count - invoiced.count;
        double newSingleAmount = 0D;
        if (newCount < 0)
            newSingleAmount = invoiced.singleAmount; // cancelled
        else
            newSingleAmount = current.singleAmount; // new one
        int oldCount = invoiced.count;
        if (newCount < 0)
            oldCount += newCount;

        double oldSingleAmount = current.singleAmount - invoiced.singleAmount;
        double discounts = current.discounts - invoiced.discounts;
        VAT vat = new VAT();
        vat.addAmount(current.vat);
        vat.addAmount(invoiced.vat.invert());
        PostInvoiceRow row = new PostInvoiceRow(newCount, newSingleAmount, oldCount, oldSingleAmount, discounts, vat);
        return row;
    }

}
