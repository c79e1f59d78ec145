/*
 * Contract for an invoice. It covers number, dates, status and due terms, VAT, amounts paid and
 * outstanding, the root post and cup context, rows keyed by InvoiceRowKey, payment and refund
 * operations, and sending and recipient details. Two nested types complete it: InvoiceStatus, an
 * enum carrying a display label, and InvoiceRest, an immutable pair of amounts.
 */
package modules.regman.iface;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import modules.common.iface.Currency;
import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.regman.iface.economy.Money;
import modules.regman.iface.economy.Payment;
import modules.regman.impl.economy.MoneyImpl;
import modules.regman.impl.economy.Receipt;
import modules.regman.impl.economy.VAT;
import modules.regman.invoice.InvoiceRowKey;
import modules.regman.invoice.PostInvoiceRow;
import modules.regman.wrap.PostWrapper;

public interface Invoice extends Entity {
    public Date getDate();
    public int getInvoiceNr();

    public InvoiceStatus getStatus();
    public void setStatus(InvoiceStatus status);

    boolean usesOCR();
    String getReference();
    public Date getDueDate();
    public int getDueDays();

    public VAT getVAT();
    public double getToPay();
    public double getPayed();
    public boolean isPayed();
    public Currency getCurrency();
    public Language getLanguage();

    public Post getRootPost();
    public PostWrapper getRootPostWrapper();

    public Edition getEdition();
    public Cup getCup();
    public SubCup getSubCup();

    public Map<InvoiceRowKey, PostInvoiceRow> getRows();

    public void pay(Payment payment, MoneyImpl money, double amount);
    public double payRest(Payment payment, MoneyImpl money);
    public double refund(Payment payment, List<Payment> payments, MoneyImpl money, double amount);
    public double payed(MoneyImpl money);
    public double payed(Money money);

    public boolean isSent();
    public Date getLastSent();

    public double getPayed(Payment payment);
    public Payment getPayment(String type);

    boolean isOverdue();
    int getOverDueDays();

    public boolean isActive();

    public String getRecipientEmail();
    public void setRecipientEmail(String email);

    public String getRecipientName();
    public void setRecipientName(String name);

    /**
     * human() returns the label passed to each constant.
     */
    public static enum InvoiceStatus {
        ACTIVE("Aktiv"),
        CANCELLED("Makulerad");
        private String human;
        private InvoiceStatus(String human) {
            this.human = human;
        }
        public String human() { return human; }
    }
    public RenderedInvoice getRenderedInvoice();
    public double getLeftToPay();
    public double getRegistrationCostsLeftToPay();
    public double getOtherCostsLeftToPay();
    public double getDownPaymentCostsLeftToPay();
    public Receipt getReceipt();
    public List<MoneyImpl> getMoneys();
    public double amount(Money moneyType);
    public boolean isTestMode();
    boolean mayPayByCard();
    String getPayUrl();

    /**
     * Immutable value keeping excess invoiced costs and not-invoiced costs apart instead of
     * netting them into one number.
     */
    public static class InvoiceRest implements Serializable {
        private static final long serialVersionUID = -3371093546602156284L;
        public final double excessInvoicedCosts;
        public final double notInvoicedCosts;
        /**
         * A signed value is split by sign: -120 gives excess 120 and notInvoiced 0, while 80 gives
         * notInvoiced 80 and excess 0.
         */
        public InvoiceRest(double value) {
            if (value < 0) {
                excessInvoicedCosts = -value;
                notInvoicedCosts = 0;
            } else {
                notInvoicedCosts = value;
                excessInvoicedCosts = 0;
            }
        }
        /**
         * Takes both parts as given with no sign check, so either may be negative.
         */
        public InvoiceRest(double excessInvoicedCosts, double notInvoicedCosts) {
            this.excessInvoicedCosts = excessInvoicedCosts;
            this.notInvoicedCosts = notInvoicedCosts;
        }
        /**
         * Adds componentwise, so the parts do not cancel: (excess 30, notInvoiced 0) plus (0, 50)
         * gives (30, 50), whose sum is 20.
         */
        public InvoiceRest add(InvoiceRest other) {
            return new InvoiceRest(excessInvoicedCosts+other.excessInvoicedCosts, notInvoicedCosts+other.notInvoicedCosts);
        }
        /**
         * Subtracts componentwise; results can go below zero.
         */
        public InvoiceRest remove(InvoiceRest other) {
            return new InvoiceRest(excessInvoicedCosts-other.excessInvoicedCosts, notInvoicedCosts-other.notInvoicedCosts);
        }
        /**
         * Net amount; positive means more is still uninvoiced, e.g. (excess 30, notInvoiced 50)
         * gives 20.
         */
        public double getSum() {
            return notInvoicedCosts-excessInvoicedCosts;
        }
        /**
         * Compares after rounding in the given currency, so residues that round to zero count as
         * none.
         */
        public boolean hasExcess(Currency c) { return c.round(excessInvoicedCosts) != 0; }
        public boolean hasNotInvoicedCosts(Currency c) { return c.round(notInvoicedCosts) != 0; }
        public boolean isEmpty(Currency c) { return (c.round(excessInvoicedCosts) == 0 && c.round(notInvoicedCosts)== 0); }
    }
}
