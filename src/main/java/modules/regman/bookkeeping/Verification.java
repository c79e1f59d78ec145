/*
 * A bookkeeping verification entity with a date, a description, its rows and an optional cup and
 * organizer. It can be tied to one source: an invoice, a payment, a Stripe transfer, or a list of
 * summed payments set together with an exported date.
 */
package modules.regman.bookkeeping;

import java.util.Date;
import java.util.List;

import modules.common.iface.Entity;
import modules.cup.iface.Cup;
import modules.cup.iface.Organizer;
import modules.regman.iface.Invoice;
import modules.regman.iface.economy.Payment;
import modules.regman.iface.economy.StripeTransfer;

public interface Verification extends Entity
{
    /**
     * Names the source kinds, which match the invoice, payment, Stripe transfer and summed-payment
     * accessors below.
     */
    public static enum VerificationSourceTypes
    {
        invoice,
        payment,
        stripeTransfer,
        sum
    }

    String getDescription();

    Date getDate();

    Date getExportedDate();

    Cup getCup();

    Organizer getOrganizer();

    public Invoice getInvoice();

    public void setInvoice(Invoice invoice);

    public Payment getPayment();

    public void setPayment(Payment payment);

    List<Payment> getSumPayment();

    public void setSumPayment(List<Payment> sumPayment, Date exportedDate);

    public StripeTransfer getStripeTransfer();

    public void setStripeTransfer(StripeTransfer stripeTransfer);

    List<VerificationRow> getRows();

}
