/*
 * Holds a cup's bookkeeping setup: a number and name identifying the cup in the books, one
 * BookkeepingAccount each for registration fees, withdrawal fees, team cost fees and lodging
 * deposits, and three verification series for invoices, payments and Stripe transfers. Unlike most
 * neighbouring interfaces it does not extend Entity.
 */
package modules.regman.iface.economy;

import modules.regman.impl.economy.BookkeepingAccount;

public interface CupBookkeepingSettings {
    /**
     * The number is a String rather than an int, so leading zeros or letters are kept as entered.
     */
    public String getBookkeepingNumber();

    public String getBookkeepingName();

    public void setBookkeepingNumber(String bookkeepingNumber);

    public void setBookkeepingName(String bookkeepingName);

    public void setBookkeepingAccountRegistrationFee(BookkeepingAccount bookkeepingAccountRegistrationFee);

    public void setBookkeepingAccountWithdrawalFee(BookkeepingAccount bookkeepingAccountWithdrawalFee);

    public void setBookkeepingAccountTeamCostFee(BookkeepingAccount bookkeepingAccountTeamCostFee);

    public void setBookkeepingAccountLodgingDeposit(BookkeepingAccount bookkeepingAccountLodgingDeposit);

    public BookkeepingAccount getBookkeepingAccountRegistrationFee();

    public BookkeepingAccount getBookkeepingAccountWithdrawalFee();

    public BookkeepingAccount getBookkeepingAccountTeamCostFee();

    public BookkeepingAccount getBookkeepingAccountLodgingDeposit();

    /**
     * Each kind of voucher has its own series string: invoices, payments and Stripe transfers.
     */
    public String getVerificationSeriesInvoices();

    public String getVerificationSeriesPayments();

    public String getVerificationSeriesStripeTransfers();


    public void setVerificationSeriesInvoices(String verificationSeriesInvoices);

    public void setVerificationSeriesPayments(String verificationSeriesPayments);

    public void setVerificationSeriesStripeTransfers(String verificationSeriesStripeTransfers);
}
