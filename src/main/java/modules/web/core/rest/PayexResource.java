/*
 * Starts a Payex card payment for an invoice. init reads the invoice and the stored Payex
 * credentials and builds a SOAP Initialize8 envelope. It records a PayexTransaction made from the
 * same field values so the transaction can supply the hash, and posts the envelope. The SOAP
 * result wraps a second XML document, which is parsed for the redirect URL and order fields; those
 * are stored on the transaction and the URL is returned to the caller. Any I/O or XML failure ends
 * as a 500 response.
 */
package modules.web.core.rest;

import common.Password;
import common.PasswordManager;
import common.Util;
import common.tree.SimpleLabeler;
import common.tree.TreeNode;
import common.tree.TreePrinter_XML;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.xml.parsers.ParserConfigurationException;

import modules.EntityFactory;
import modules.regman.iface.Invoice;
import modules.web.core.WebRequest;
import modules.web.core.iface.PayexTransaction;
import modules.web.core.impl.PayexTransactionImpl;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

@Path("payex")
public class PayexResource {
  
  /**
   * Injected per request: the servlet request supplies the client IP and user agent, and
   * WebRequest supplies the language.
   */
  @Context HttpServletRequest req;
  @Context WebRequest wr;

  public static class InitializePayload {
    public int invoiceId;
  }

  public static class InitializeResponse {
    public String redirectUrl;
  }

  @POST
  @Path("initialize/invoice")
  public InitializeResponse init(InitializePayload p) {
    
    Invoice invoice = EntityFactory.get(p.invoiceId);
    Password pwd = PasswordManager.get(PasswordManager.PasswordDomain.payex);
    String accountNumber = pwd.getData("accountNumber");
    String encryptionKey = pwd.getData("encryptionKey");

    TreeNode envelope = new TreeNode("soap:Envelope");
    envelope.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
    envelope.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
    envelope.setAttribute("xmlns:soap", "http://schemas.xmlsoap.org/soap/envelope/");

    TreeNode body = envelope.addChild("soap:Body");
    TreeNode init = body.addChild("Initialize8");
    init.setAttribute("xmlns", "http://external.payex.com/PxOrder/");
    init.addChild("accountNumber").setContent(accountNumber);
    String purchaseOperation = "SALE";
    init.addChild("purchaseOperation").setContent(purchaseOperation);
    // The price is the remaining balance in minor units: toPay 1234.5 minus payed 200 is 1034.5,
    // which is sent as "103450".
    double amount = invoice.getToPay() - invoice.getPayed();
    String price = (int)Math.round(amount * 100.0) + "";
    init.addChild("price").setContent(price);
    String priceArgList = "";
    init.addChild("priceArgList").setContent(priceArgList);
    String currency = invoice.getCurrency().getCode();
    init.addChild("currency").setContent(currency);
    // The first element of the inferred pair is scaled by 100 and printed as a double, so 0.25
    // becomes "25.0".
    String vat = invoice.getVAT().inferVatPercentageAndNoVatLimit().getFirst()*100 + "";
    init.addChild("vat").setContent(vat);
    String orderID = invoice.getId() + "";
    init.addChild("orderID").setContent(orderID);
    String productNumber = invoice.getInvoiceNr() + "";
    init.addChild("productNumber").setContent(productNumber);
    String description = "Invoice";
    init.addChild("description").setContent(description);
    // The x-forwarded-for header takes precedence; the socket's remote address is used only when
    // that header is absent.
    String clientIPAddress = req.getHeader("x-forwarded-for");
    if(clientIPAddress == null) {
      clientIPAddress = req.getRemoteAddr();
    }
    init.addChild("clientIPAddress").setContent(clientIPAddress);
    String clientIdentifier = "USERAGENT=" + req.getHeader("User-Agent");
    init.addChild("clientIdentifier").setContent(clientIdentifier);
    String additionalValues = "RESPONSIVE=1";
    init.addChild("additionalValues").setContent(additionalValues);
    String externalID = "";
    init.addChild("externalID").setContent(externalID);
    String returnUrl = "http://parts.tourney.example/payex/succeed";
    init.addChild("returnUrl").setContent(returnUrl);
    String view = "CREDITCARD";
    init.addChild("view").setContent(view);
    String agreementRef = "";
    init.addChild("agreementRef").setContent(agreementRef);
    String cancelUrl = "http://reg.tourney.example/payex-cancel";
    init.addChild("cancelUrl").setContent(cancelUrl);
    // Maps "en", "sv" and "nb" to their regional forms; any other language code is sent unchanged.
    String clientLanguage = wr.getLanguage().getCode();
    if(clientLanguage.equals("en")) {
      clientLanguage = "en-US";
    }
    if(clientLanguage.equals("sv")) {
      clientLanguage = "sv-SE";
    }
    if(clientLanguage.equals("nb")) {
      clientLanguage = "nb-NO";
    }
    init.addChild("clientLanguage").setContent(clientLanguage);



    // Built from exactly the values placed in the envelope, so the hash covers what is sent. The
    // arguments follow the constructor's positional order, so swapping two strings would silently
    // change the hash.
    PayexTransaction transaction = PayexTransactionImpl.construct(accountNumber, purchaseOperation, price, priceArgList, currency, vat, orderID, productNumber, description, clientIPAddress, clientIdentifier, additionalValues, externalID, returnUrl, view, agreementRef, cancelUrl, clientLanguage, encryptionKey);

    transaction.setInvoices(Collections.singletonList(invoice));

    String hash = transaction.getHash();
    
    // The hash element can only be added after the transaction exists, because its value comes
    // from transaction.getHash().
    init.addChild("hash").setContent(hash);

    try {
      StringWriter sw = new StringWriter();
      TreePrinter_XML printer = new TreePrinter_XML();
      // The printer omits its own declaration; a UTF-8 declaration is prepended by hand just
      // below.
      printer.printXMLDeclaration = false;
      printer.closedTags = false;
      printer.printTree(envelope, sw, new SimpleLabeler());


      String payload = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + sw.toString();

      transaction.setInitRequest(payload);

      System.out.println(payload);
      URL url = new URL("https://external.externaltest.payex.com/PxOrder/Pxorder.asmx");
      HttpURLConnection connection = (HttpURLConnection)url.openConnection();
      connection.setRequestMethod("POST");
      connection.setConnectTimeout(5000);
      connection.setReadTimeout(20000);
      connection.setDoOutput(true);
      connection.setDoInput(true);
      connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
      connection.setRequestProperty("Host", "external.externaltest.payex.com");
      connection.setRequestProperty("Content-Length", payload.length() + "");
      connection.setRequestProperty("SOAPAction", "\"http://external.payex.com/PxOrder/Initialize8\"");
      connection.setUseCaches(false);

      // Closing the writer flushes the payload through to the connection before the response is
      // requested.
      DataOutputStream os = new DataOutputStream(connection.getOutputStream());
      BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
      writer.write(payload);
      writer.close();
      
      os.flush();
      os.close();
      // getInputStream throws IOException on an error status. That exception lands in the catch
      // below and ends as a 500, so responseCode is only read after a successful status.
      InputStream stream = connection.getInputStream();
      int responseCode = connection.getResponseCode();
      String responseString = Util.readStream(stream);
      System.out.println(responseString);

      transaction.setInitResponse(responseString, responseCode);

      TreeNode responseNode = new TreeNode("");
      Document doc = Util.parse(new ByteArrayInputStream(responseString.getBytes()));
      Node root = doc.getFirstChild();
      responseNode.fromDOM(root);
      printer.printTree(responseNode, new OutputStreamWriter(System.out), new SimpleLabeler());


      // Walks Envelope → Body → response element → result element, always taking the first child.
      // A reply with a different shape throws IndexOutOfBoundsException, which these catches do
      // not handle.
      TreeNode responseBodyNode = responseNode.getChildren().get(0);
      TreeNode responseResponseNode = responseBodyNode.getChildren().get(0);
      TreeNode responseResultNode = responseResponseNode.getChildren().get(0);


      // The SOAP result holds another XML document as text
      String result = responseResultNode.getContent().toString();

      responseNode = new TreeNode("");
      doc = Util.parse(new ByteArrayInputStream(result.getBytes()));
      root = doc.getFirstChild();
      responseNode.fromDOM(root);
      printer.printTree(responseNode, new OutputStreamWriter(System.out), new SimpleLabeler());



      // childrenAsMap of the inner document: "status" is itself a map holding errorCode, while
      // orderRef and redirectUrl are plain strings.
      Map<String, Object> map = responseNode.childrenAsMap();
      String errorCode = (String)((Map<String, Object>)map.get("status")).get("errorCode");
      String orderRef = (String)map.get("orderRef");
      String sessionRef = (String)map.get("sessionRef");
      String redirectUrl = (String)map.get("redirectUrl");

      // errorCode is only recorded on the transaction, and the redirect URL is returned whatever
      // it holds.
      transaction.setInitResponseFields(errorCode, orderRef, redirectUrl);

      System.out.println("Result: " + redirectUrl);

      InitializeResponse resp = new InitializeResponse();
      resp.redirectUrl = redirectUrl;

      return resp;
    } catch (IOException e) {
      e.printStackTrace();
    } catch (ParserConfigurationException e) {
      e.printStackTrace();
    } catch (SAXException e) {
      e.printStackTrace();
    }

    
    // Without an explicit status, JAX-RS sends this as 500 Internal Server Error.
    throw new WebApplicationException();
  }


  /**
   * Accepts POST at payex/callback and, since it returns void, answers with no content.
   */
  @POST
  @Path("callback")
  public void callback() {
    
  }

}
