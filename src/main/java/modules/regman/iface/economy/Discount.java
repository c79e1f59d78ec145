/*
 * Abstract base for a discount that behaves as Money. Each discount comes from a DiscountFactory
 * and wraps a MoneyImpl; equality is decided by that factory and money, and hashing by the factory
 * alone. Its invoices are those of the wrapped money, and its invoice rest is zero for every call.
 */
package modules.regman.iface.economy;

import java.util.List;

import modules.regman.iface.Invoice;
import modules.regman.impl.economy.DiscountAmount;
import modules.regman.impl.economy.MoneyImpl;
import modules.regman.impl.economy.Receipt;

public abstract class Discount implements Money {
    private static final long serialVersionUID = -6720246046330234683L;

    public abstract DiscountFactory getFactory();

    public abstract MoneyImpl getMoney();

    @Override
    public abstract double amount();

    public abstract void limit(Receipt receipt);

    public abstract DiscountAmount discountAmount();

    public abstract int limitedCount();

    @Override
    public double singleAmount() {
        // Per-unit value is the total divided by count(), e.g. 300.0 over a count of 3 gives
        // 100.0; as double division, a count of 0 yields infinity or NaN rather than an exception.
        return amount() / count();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Discount) {
            // instanceof is false for null, so null and non-discounts return false; the cast sends
            // the rest to the private overload.
            return equals((Discount) o);
        } else {
            return false;
        }
    }

    private boolean equals(Discount d) {
        // Two discounts are equal when made by equal factories for equal moneys.
        return d.getFactory().equals(getFactory()) && getMoney().equals(d.getMoney());
    }

    public abstract void manifest();

    @Override
    public int hashCode() {
        // Hashing only on the factory stays consistent with equals, because equal discounts always
        // share an equal factory.
        return getFactory().hashCode();
    }

    @Override
    public List<Invoice> getInvoices() {
        return getMoney().getInvoices();
    }

    @Override
    public Invoice.InvoiceRest getInvoiceRest() {
        // Both overloads report a zero rest, whichever invoice is asked about.
        return new Invoice.InvoiceRest(0.0);
    }

    @Override
    public Invoice.InvoiceRest getInvoiceRest(Invoice invoice) {
        return new Invoice.InvoiceRest(0.0);
    }

}
