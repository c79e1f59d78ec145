/*
 * Organizer-level bookkeeping setup: a cup dimension number and name, a card fee account, a
 * Reskontra account, and two maps of accounts, one keyed by payment method and one keyed by VAT
 * percentage. Each map has a single-key lookup besides the whole-map getter and setter.
 */
package modules.regman.iface.economy;

import java.util.Map;

import modules.regman.impl.economy.BookkeepingAccount;

public interface OrganizerBookkeepingSettings {
    /**
     * Unlike the cup's bookkeeping number, which is a String, the dimension number is an int.
     */
    public int getCupDimensionNumber();

    public String getCupDimensionName();

    public void setCupDimensionNumber(int cupDimensionNumber);

    public void setCupDimensionName(String cupDimensionName);

    public void setBookkeepingAccountCardFee(BookkeepingAccount bookkeepingAccountCardFee);

    public BookkeepingAccount getBookkeepingAccountCardFee();

    public void setBookkeepingAccountReskontra(BookkeepingAccount bookkeepingAccountReskontra);

    public BookkeepingAccount getBookkeepingAccountReskontra();

    /**
     * Maps are only set as a whole; there is no per-entry setter, only the per-entry lookups
     * below.
     */
    public void setBookkeepingAccountsPayments(Map<Payment.PaymentMethod, BookkeepingAccount> bookkeepingAccountsPayments);

    public void setBookkeepingAccountsVAT(Map<Integer, BookkeepingAccount> bookkeepingAccountsVAT);

    public BookkeepingAccount getBookkeepingAccountPayment(Payment.PaymentMethod paymentMethod);

    /**
     * The lookup takes a whole-number VAT percentage, matching the Integer keys of the VAT map.
     */
    public BookkeepingAccount getBookkeepingAccountVAT(int vatPercentage);

    public Map<Integer, BookkeepingAccount> getBookkeepingAccountsVAT();

    public Map<Payment.PaymentMethod, BookkeepingAccount> getBookkeepingAccountsPayments();
}
