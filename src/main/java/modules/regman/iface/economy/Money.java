/*
 * Common contract for a sum owed: a total and a count with a per-unit value, the payments and
 * invoices tied to it, how much is paid and invoiced, its VAT, and the invoice rest overall or for
 * one invoice. It extends Serializable, so implementations can be serialized.
 */
package modules.regman.iface.economy;

import java.io.Serializable;
import java.util.List;

import modules.regman.iface.Invoice;
import modules.regman.impl.economy.VAT;

public interface Money extends Serializable {

    /**
     * Names the kinds of money; the Discount constant here is separate from the Discount class.
     */
    public enum MoneyType {
        Money,
        Discount,
        Deposit,
        WithdrawalFee,
        DownPayment,
    }

    public double amount();

    public int count();

    public List<Payment> getPayments();

    public List<Invoice> getInvoices();

    public double payed();

    public boolean isPayed();

    public double singleAmount();

    public double invoiced();

    public VAT getVatAmount();

    public Invoice.InvoiceRest getInvoiceRest();

    public Invoice.InvoiceRest getInvoiceRest(Invoice invoice);
}
