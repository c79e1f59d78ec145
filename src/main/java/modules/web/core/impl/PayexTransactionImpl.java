/*
 * Persists one payment transaction record, from its order parameters through the init and complete
 * request and response stages. construct hashes the order parameters together with an encryption
 * key and stores them with that hash through EntityFactory. The DataSet constructor rebuilds an
 * instance from a row of the transactions view. Later stages are recorded by setters that write
 * single columns with easySet, several of them stamping the current time. getByOrderRef finds a
 * transaction again by the order reference saved in setInitResponseFields, and invoices and
 * payments sit in relation tables that the numbered queries read and replace.
 */
package modules.web.core.impl;

import common.Util;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;

import db.DataSet;
import db.Query;

import java.util.List;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.impl.EntityImpl;
import modules.regman.iface.Invoice;
import modules.regman.iface.economy.Payment;
import modules.web.core.iface.PayexTransaction;

@EntityTable("web.payexTransactions")
@Cached(Taints.payex)
@Taint(Taints.payex)
public class PayexTransactionImpl extends EntityImpl implements PayexTransaction {
   
   /*
    * CONSTRUCTOR
    */
   public static PayexTransaction construct(   String accountNumber,
         String purchaseOperation,
         String price,
         String priceArgList,
         String currency,
         String vat,
         String orderID,
         String productNumber,
         String description,
         String clientIPAddress,
         String clientIdentifier,
         String additionalValues,
         String externalID,
         String returnUrl,
         String view,
         String agreementRef,
         String cancelUrl,
         String clientLanguage,
         String encryptionKey) {
      
      // The field order in this concatenation defines the hash, so reordering, adding or dropping
      // a parameter changes every hash. For example, accountNumber "1" and purchaseOperation
      // "AUTH" start the text as "1AUTH". String concatenation turns a null argument into the text
      // "null".
      String concat =   accountNumber +
            purchaseOperation +
            price +
            priceArgList +
            currency +
            vat +
            orderID +
            productNumber +
            description +
            clientIPAddress +
            clientIdentifier +
            additionalValues +
            externalID +
            returnUrl +
            view +
            agreementRef +
            cancelUrl +
            clientLanguage + encryptionKey;
      
      // The encryption key takes part only in the hash and is not passed on to be stored; the hash
      // is the uppercased result of Util.md5.
      String hash = Util.md5(concat).toUpperCase();
      
      // The arguments go to EntityFactory.construct in the same order as the parameter list, with
      // the hash in place of the key. price and vat are still strings here, although the loaded
      // entity reads them as ints.
      PayexTransactionImpl transaction = EntityFactory.construct(PayexTransactionImpl.class,   
            accountNumber,
            purchaseOperation,
            price,
            priceArgList,
            currency,
            vat,
            orderID,
            productNumber,
            description,
            clientIPAddress,
            clientIdentifier,
            additionalValues,
            externalID,   
            returnUrl,
            view,
            agreementRef,
            cancelUrl,
            clientLanguage,
            hash);   
      
      // Returns the entity built by EntityFactory; nothing besides the hash is derived in this
      // method.
      return transaction;
   }
   
   
   /*
    * Fields
    */   
   
   @Cached({Taints.invoice, Taints.payex})
   private static final Query query_getInvoices = new Query(PayexTransactionImpl.class, 0,
         "SELECT invoices.* " +
         "FROM regman.invoices, web.rel_payexTransactions_invoices AS rel " +
         " WHERE rel.invoiceId = invoices.id " +
         " AND rel.payexTransactionId = %d");
   
   /**
    * Joins payments to the relation table and keeps the rows whose transaction id fills the %d;
    * the invoice query above does the same through web.rel_payexTransactions_invoices.
    */
   @Cached({Taints.payment, Taints.payex})
   private static final Query query_getPayments = new Query(PayexTransactionImpl.class, 1,
         "SELECT payments.* " +
         "FROM regman.payments, web.rel_payexTransactions_payments AS rel " +
         " WHERE rel.paymentId = payments.id " +
         " AND rel.payexTransactionId = %d");
   
   @Taint({Taints.invoice, Taints.payex})
   private static final Query query_setInvoices = new Query(PayexTransactionImpl.class, 2,
         "SELECT web.setPayexTransactionInvoices(0, %d, ARRAY[%s])");
   
   
   
   @Taint({Taints.payment, Taints.payex})
   private static final Query query_setPayments = new Query(PayexTransactionImpl.class, 3,
         "SELECT web.setPayexTransactionPayments(0, %d, ARRAY[%s])");

   
   /**
    * The order reference is placed inside quotes in the SQL text and is matched against the
    * initResponse_orderRef column.
    */
   @Cached(Taints.payex)
   private static final Query query_getByOrderRef = new Query(PayexTransactionImpl.class, 4,
   "SELECT * FROM web.entityView_payexTransactions WHERE initResponse_orderRef = '%s'");
   
   /**
    * Finds a transaction only after setInitResponseFields has stored its order reference; the
    * query is cached under the payex group.
    */
   public static PayexTransaction getByOrderRef(String orderRef) {
      return (PayexTransaction) query_getByOrderRef.getEntity(orderRef);
   }
   
   private String accountNumber;
   private String purchaseOperation;
   /**
    * price and vat are loaded with getInt into primitives, while the time and response values
    * later in the list use boxed Long and Integer fields, which can hold null.
    */
   private int price;
   private String priceArgList;
   private String currency;
   private int vat;
   private String orderID;
   private String productNumber;
   private String description;
   private String clientIPAddress;
   private String clientIdentifier;
   private String additionalValues;
   private String externalID;
   private String returnUrl;
   private String view;
   private String agreementRef;
   private String cancelUrl;
   private String clientLanguage;
   private String hash;
   private Long initRequestTime;
   private String initRequest;
   private Long initResponseTime;
   private Integer initResponse_httpStatus;
   private String initResponse;
   private String initResponse_status;
   private String initResponse_orderRef;
   private String initResponse_redirectUrl;
   private Long completeRequestTime;
   private String completeRequest;
   private Long completeResponseTime;
   private Integer completeResponse_httpStatus;
   private String completeResponse;
   private Integer completeResponse_status;
   private String completeResponse_transactionNumber;
   private Integer completeResponse_amount;
   
   /**
    * Each column is copied by name from the row, so renaming a column in the view means changing
    * the matching line here.
    */
   public PayexTransactionImpl(DataSet rs) {
      super(rs);
      accountNumber = rs.getString("accountNumber");
      purchaseOperation = rs.getString("purchaseOperation");
      price = rs.getInt("price");
      priceArgList = rs.getString("priceArgList");
      currency = rs.getString("currency");
      vat = rs.getInt("vat");
      orderID = rs.getString("orderID");
      productNumber = rs.getString("productNumber");
      description = rs.getString("description");
      clientIPAddress = rs.getString("clientIPAddress");
      clientIdentifier = rs.getString("clientIdentifier");
      additionalValues = rs.getString("additionalValues");
      externalID = rs.getString("externalID");
      returnUrl = rs.getString("returnUrl");
      view = rs.getString("view");
      agreementRef = rs.getString("agreementRef");
      cancelUrl = rs.getString("cancelUrl");
      clientLanguage = rs.getString("clientLanguage");
      hash = rs.getString("hash");
      initRequestTime = rs.getLongObject("initRequestTime");
      initRequest = rs.getString("initRequest");
      initResponseTime = rs.getLongObject("initResponseTime");
      initResponse_httpStatus = rs.getInteger("initResponse_httpStatus");
      initResponse = rs.getString("initResponse");
      initResponse_status = rs.getString("initResponse_status");
      initResponse_orderRef = rs.getString("initResponse_orderRef");
      initResponse_redirectUrl = rs.getString("initResponse_redirectUrl");
      completeRequestTime = rs.getLongObject("completeRequestTime");
      completeRequest = rs.getString("completeRequest");
      completeResponseTime = rs.getLongObject("completeResponseTime");
      completeResponse_httpStatus = rs.getInteger("completeResponse_httpStatus");
      completeResponse = rs.getString("completeResponse");
      completeResponse_status = rs.getInteger("completeResponse_status");
      completeResponse_transactionNumber = rs.getString("completeResponse_transactionNumber");
      completeResponse_amount = rs.getInteger("completeResponse_amount");
   }
      
   @Override
   public List<Invoice> getInvoices() {
      // Passes this transaction as the single query argument, matching the one %d in the query.
      return query_getInvoices.getEntities(Invoice.class, this);
   }
   
   @Override
   public List<Payment> getPayments() {
      return query_getPayments.getEntities(Payment.class, this);
   }
   
   @Override
   public void setInvoices(List<Invoice> invoices) {
      // Sends this transaction and the whole list in one call; Query.runQuery decides how the list
      // fills ARRAY[%s].
      query_setInvoices.runQuery(this, invoices);
   }
   
   @Override
   public void setPayments(List<Payment> payments) {
      query_setPayments.runQuery(this, payments);
   }
   
   @Override
   public String getAccountNumber() {
      return accountNumber;
   }
   
   @Override
   public String getPurchaseOperation() {
      return purchaseOperation;
   }
   
   @Override
   public int getPrice() {
      return price;
   }
   
   @Override
   public String getPriceArgList() {
      return priceArgList;
   }
   
   @Override
   public String getCurrency() {
      return currency;
   }
   
   @Override
   public int getVat() {
      return vat;
   }
   
   @Override
   public String getOrderID() {
      return orderID;
   }
   
   @Override
   public String getProductNumber() {
      return productNumber;
   }
   
   @Override
   public String getDescription() {
      return description;
   }
   
   @Override
   public String getClientIPAddress() {
      return clientIPAddress;
   }
   
   @Override
   public String getClientIdentifier() {
      return clientIdentifier;
   }
   
   @Override
   public String getAdditionalValues() {
      return additionalValues;
   }
   
   @Override
   public String getExternalID() {
      return externalID;
   }
   
   @Override
   public String getReturnUrl() {
      return returnUrl;
   }
   
   @Override
   public String getView() {
      return view;
   }
   
   @Override
   public String getAgreementRef() {
      return agreementRef;
   }
   
   @Override
   public String getCancelUrl() {
      return cancelUrl;
   }
   
   @Override
   public String getClientLanguage() {
      return clientLanguage;
   }
   
   /**
    * Returns the hash stored by construct, not a freshly computed one.
    */
   @Override
   public String getHash() {
      return hash;
   }
   
   @Override
   public Long getInitRequestTime() {
      return initRequestTime;
   }
   
   @Override
   public String getInitRequest() {
      return initRequest;
   }
   
   @Override
   public Long getInitResponseTime() {
      return initResponseTime;
   }
   
   @Override
   public Integer getInitResponse_httpStatus() {
      return initResponse_httpStatus;
   }
   
   @Override
   public String getInitResponse() {
      return initResponse;
   }
   
   @Override
   public String getInitResponse_status() {
      return initResponse_status;
   }
   
   @Override
   public String getInitResponse_orderRef() {
      return initResponse_orderRef;
   }
   
   @Override
   public String getInitResponse_redirectUrl() {
      return initResponse_redirectUrl;
   }
   
   @Override
   public Long getCompleteRequestTime() {
      return completeRequestTime;
   }
   
   @Override
   public String getCompleteRequest() {
      return completeRequest;
   }
   
   @Override
   public Long getCompleteResponseTime() {
      return completeResponseTime;
   }
   
   @Override
   public Integer getCompleteResponse_httpStatus() {
      return completeResponse_httpStatus;
   }
   
   @Override
   public String getCompleteResponse() {
      return completeResponse;
   }
   
   @Override
   public Integer getCompleteResponse_status() {
      return completeResponse_status;
   }
   
   @Override
   public String getCompleteResponse_transactionNumber() {
      return completeResponse_transactionNumber;
   }
   
   @Override
   public Integer getCompleteResponse_amount() {
      return completeResponse_amount;
   }
   
   @Override
   public void setInitRequest(String payload) {
      // Stores the raw request and then its time in milliseconds since the epoch; the time is
      // taken after the payload is written.
      easySet("initRequest", payload);
      easySet("initRequestTime", System.currentTimeMillis());
   }
   
   @Override
   public void setInitResponse(String response, int httpStatus) {
      // Records the raw response, the time it was stored and the HTTP status as three separate
      // column writes.
      easySet("initResponse", response);
      easySet("initResponseTime", System.currentTimeMillis());
      easySet("initResponse_httpStatus", httpStatus);
   }
   
   @Override
   public void setInitResponseFields(String status, String orderRef, String redirectUrl) {
      // Saving orderRef here is what lets getByOrderRef find this transaction later.
      easySet("initResponse_status", status);
      easySet("initResponse_orderRef", orderRef);
      easySet("initResponse_redirectUrl", redirectUrl);      
   }
   
   @Override
   public void setCompleteRequest(String payload) {
      // Follows the same pattern as setInitRequest, for the complete stage.
      easySet("completeRequest", payload);
      easySet("completeRequestTime", System.currentTimeMillis());
   }
   
   @Override
   public void setCompleteResponse(String response, int httpStatus) {
      easySet("completeResponse", response);
      easySet("completeResponseTime", System.currentTimeMillis());
      // Makes the same three writes as setInitResponse, for the complete stage.
      easySet("completeResponse_httpStatus", httpStatus);
   }
   
   @Override
   public void setCompleteResponseFields(Integer status, String transactionNumber, int amount) {
      // status may be null because it is boxed, while amount is autoboxed from an int; the
      // transaction number goes to completeResponse_transactionNumber.
      easySet("completeResponse_status", status);
      easySet("completeResponse_transactionNumber", transactionNumber);
      easySet("completeResponse_amount", amount);
   }
   
}
