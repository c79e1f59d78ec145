/*
 * Describes a stored payment transaction: its order parameters with a hash over them, linked
 * invoices and payments, and two request and response stages named init and complete. Each stage
 * has a setter for the raw request, a setter for the raw response with its HTTP status, and a
 * setter for individual result fields. The time getters hold when the raw request or response was
 * stored. The init order reference is the value PayexTransactionImpl.getByOrderRef searches on.
 */
package modules.web.core.iface;

import java.util.List;

import modules.common.iface.Entity;
import modules.regman.iface.Invoice;
import modules.regman.iface.economy.Payment;

public interface PayexTransaction extends Entity {
	
   public static final int HTTP_TIMEOUT = 599;
	
   public List<Invoice> getInvoices();
   public List<Payment> getPayments();
   public void setInvoices(List<Invoice> invoices);
   public void setPayments(List<Payment> payments);
      
   public String getAccountNumber();
   public String getPurchaseOperation();
   /**
    * Returned as an int, although PayexTransactionImpl.construct takes the price and vat as
    * strings.
    */
   public int getPrice();
   public String getPriceArgList();
   public String getCurrency();
   public int getVat();
   public String getOrderID();
   public String getProductNumber();
   public String getDescription();
   public String getClientIPAddress();
   public String getClientIdentifier();
   public String getAdditionalValues();
   public String getExternalID();
   public String getReturnUrl();
   public String getView();
   public String getAgreementRef();
   public String getCancelUrl();
   public String getClientLanguage();

   /**
    * Uppercase MD5 of all order parameters in declaration order plus an encryption key, as built
    * in PayexTransactionImpl.construct.
    */
   public String getHash();

   //AGEGET_REQUEST
   public Long getInitRequestTime();
   public String getInitRequest();
   public void setInitRequest(String xml);
   
   //AGEGET_RESPONSE
   public Long getInitResponseTime();
   public Integer getInitResponse_httpStatus();
   public String getInitResponse();
   public void setInitResponse(String xml, int httpStatus);
   
   public String getInitResponse_status();
   public String getInitResponse_orderRef();
   public String getInitResponse_redirectUrl();
   public void setInitResponseFields(String status, String orderRef, String redirectUrl);
   
   //COMPLETE REQUEST
   public Long getCompleteRequestTime();
   public String getCompleteRequest();
   public void setCompleteRequest(String xml);
   
   //COMPLETE RESPONSE
   public Long getCompleteResponseTime();
   public Integer getCompleteResponse_httpStatus();
   public String getCompleteResponse();
   public void setCompleteResponse(String xml, int httpStatus);

   public Integer getCompleteResponse_status();
   public String getCompleteResponse_transactionNumber();
   public Integer getCompleteResponse_amount();
   public void setCompleteResponseFields(Integer status, String refNr, int amount);
   
}
