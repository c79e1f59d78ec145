/*
 * Describes one online payment order: who pays, in which currency and through which gateway, which
 * moneys and invoices it covers, and how its total splits into a registration part and an other
 * part, each with its own integer fee. It also keeps the raw data of the charge (request payload
 * and key, response code and text, charge id, live mode, managed account) and creates a Payment
 * from itself. Refunds are created from a set of moneys and summed overall, per money or over a
 * date range, with or without fees.
 */
package modules.regman.iface.economy;

import java.util.Date;
import java.util.List;
import java.util.Set;

import modules.common.iface.Currency;
import modules.common.iface.Entity;
import modules.cup.iface.Tournament;
import modules.regman.iface.Invoice;
import modules.regman.iface.Post;
import modules.regman.impl.economy.MoneyImpl;

public interface Order extends Entity {
    public String getPayerName();

    public String getPayerEmail();

    /**
     * Name and email are set together in one call, while each has its own getter.
     */
    public void setPayer(String payerName, String payerEmail);

    public List<MoneyImpl> getMoneys();

    public Date getDate();

    public void setDate(Date date);

    public double amount();

    /**
     * The total after fee and getFeeAmount are doubles, whereas the two per-kind fees below are
     * ints.
     */
    public double amountAfterFee();

    public double getRegistrationAmount();

    public double getOtherAmount();

    /**
     * Overloads are chosen at compile time from the argument's declared type, so a value held in a
     * Money variable calls the Money version even when it is a MoneyImpl at run time.
     */
    public double amount(Money searchForMoney);

    public double amount(MoneyImpl searchForMoney);

    public double payed(MoneyImpl forMoney);

    public double payed(Money forMoney);

    public void setAmount(double amount);

    public void setRegistrationAmount(double registrationAmount);

    public void setOtherAmount(double otherAmount);

    public int getRegistrationFee();

    public int getOtherFee();

    public double getFeeAmount();

    public void setRegistrationFee(int registrationFee);

    public void setOtherFee(int otherFee);

    public String getPaymentGateway();

    public void setPaymentGateway(String paymentGateway);

    public String getOnlinePaymentMethod();

    public void setOnlinePaymentMethod(String onlinePaymentMethod);

    public Payment.PaymentContext getPaymentContext();

    public void setPaymentContext(Payment.PaymentContext paymentContext);

    public Post getPost();

    public void setPost(Post post);

    public Tournament getTournament();

    public void setCurrency(Currency currency);

    public Currency getCurrency();

    public String getLiveMode();

    public void setLiveMode(String liveMode);

    public String getManagedAccount();

    public void setManagedAccount(String managedAccount);

    public String getRequestPayload();

    public void setRequestPayload(String requestPayload);

    public String getRequestKey();

    public void setRequestKey(String requestKey);

    public Payment getPayment();

    public void setPayment(Payment payment);

    /**
     * The response code is set as an int but read back as a String, and log_chargeResponse also
     * takes it as a String.
     */
    public void setResponseCode(int responseCode);

    public String getResponseCode();

    public void setResponse(String response);

    public String getResponse();

    public String getChargeId();

    public void setChargeId(String chargeId);

    public Payment createPayment();

    /**
     * Log hooks named after the steps of a charge: requesting it, receiving the response with its
     * code and text, and finishing.
     */
    public void log_requestCharge();

    public void log_chargeResponse(String responseCode, String response);

    public void log_done();

    public void setError(String error);

    /**
     * Both refund overloads take the moneys, the amount and a log flag; the longer one also takes
     * a fee amount. Each returns the created refund Payment.
     */
    public Payment createRefund(Set<MoneyImpl> manifest, double amount, boolean log);

    public Payment createRefund(Set<MoneyImpl> manifest, double amount, double feeAmount, boolean log);

    public List<Payment> getRefunds();

    public boolean isRefunded();

    public double getRefunded();

    public double refunded(Money searchForMoney);

    /**
     * Date-bounded refund totals come plain or after fee; the Payment overload gives the after-fee
     * value of one refund.
     */
    public double getRefunded(Date from, Date to);

    public double getRefundedAfterFee(Date from, Date to);

    public double getRefundedAfterFee(Payment refund);

    double getFeeAmountForPayout(double payoutAmount);

    double getExternalFee();

    /**
     * The flag and the invoice list have their own setters, so each must be set on its own.
     */
    boolean isOnlyInvoiceRest();

    void setOnlyInvoiceRest(boolean onlyInvoiceRest);

    List<Invoice> getInvoices();

    void setInvoices(List<Invoice> invoices);
}
