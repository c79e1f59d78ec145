/*
 * Completes a payment order with the payment provider over SOAP and, on success, records a payment
 * against the order's invoices. The request is signed with a hash over the account data and the
 * order ref. It is stored on the transaction, posted, and the reply is stored as well. The reply's
 * result is itself XML, so it is parsed twice to reach the status, transaction number and amount.
 * A zero status makes the first invoice's club contact the payer of a payment applied to all of
 * the transaction's invoices.
 */
package modules.web.tools;

import common.Password;
import common.PasswordManager;
import common.Util;
import common.context.Context;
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
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import modules.regman.iface.Invoice;
import modules.regman.iface.economy.Payment;
import modules.regman.impl.economy.PaymentImpl;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.web.core.WebRequest;
import modules.web.core.iface.PayexTransaction;
import modules.web.core.impl.PayexTransactionImpl;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class PayexTool {

	private WebRequest wr;

	public PayexTool(WebRequest wr) {
		this.wr = wr;
	}

	/**
	 * Returns true only when a payment was recorded; a non-zero status or any IO or XML parse
	 * failure gives false.
	 */
	public boolean complete(String orderRef) {
		final PayexTransaction transaction = PayexTransactionImpl.getByOrderRef(orderRef);
		// The account number and encryption key come from the payment password domain. The key
		// itself is never sent; it only feeds the hash.
		Password pwd = PasswordManager.get(PasswordManager.PasswordDomain.payex);
		final String accountNumber = pwd.getData("accountNumber");
		final String encryptionKey = pwd.getData("encryptionKey");
		TreeNode envelope = new TreeNode("soap:Envelope");
		envelope.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		envelope.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
		envelope.setAttribute("xmlns:soap", "http://schemas.xmlsoap.org/soap/envelope/");
		TreeNode body = envelope.addChild("soap:Body");

		TreeNode init = body.addChild("Complete");
		init.setAttribute("xmlns", "http://external.payex.com/PxOrder/");
		init.addChild("accountNumber").setContent(accountNumber);
		init.addChild("orderRef").setContent(orderRef);

		// The hash is the MD5 of account number, order ref and encryption key concatenated in that
		// order, then upper-cased. Any other order or case gives a different hash.
		String concat = accountNumber+orderRef+encryptionKey;
		String hash = Util.md5(concat).toUpperCase();
		init.addChild("hash").setContent(hash);

		try {
			StringWriter sw = new StringWriter();
			TreePrinter_XML printer = new TreePrinter_XML();
			printer.printXMLDeclaration = false;
			printer.closedTags = false;
			printer.printTree(envelope, sw, new SimpleLabeler());
			// The printer's own declaration is switched off and a UTF-8 declaration is prepended.
			// The request is stored on the transaction before sending, so it is kept even when the
			// call fails.
			String payload = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"+sw.toString();
			transaction.setCompleteRequest(payload);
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
			connection.setRequestProperty("Content-Length", payload.length()+"");
			connection.setRequestProperty("SOAPAction", "\"http://external.payex.com/PxOrder/Complete\"");
			connection.setUseCaches(false);
			
			// Closing the writer ends the request body, and this must happen before the response
			// is read.
			DataOutputStream os = new DataOutputStream(connection.getOutputStream());
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(payload);
			writer.close();
			os.flush();
			os.close();

			InputStream stream = connection.getInputStream();
			int responseCode = connection.getResponseCode();
			String responseString = Util.readStream(stream);
			System.out.println(responseString);
			transaction.setCompleteResponse(responseString, responseCode);

			// The reply is walked as envelope, body, response element and result element, each
			// taken as the first child. The result's text content is an XML document of its own
			// and is parsed a second time.
			TreeNode responseNode = new TreeNode("");
			Document doc = Util.parse(new ByteArrayInputStream(responseString.getBytes()));
			Node root = doc.getFirstChild();
			responseNode.fromDOM(root);
			printer.printTree(responseNode, new OutputStreamWriter(System.out), new SimpleLabeler());
			TreeNode responseBodyNode = responseNode.getChildren().get(0);
			TreeNode responseResponseNode = responseBodyNode.getChildren().get(0);
			TreeNode responseResultNode = responseResponseNode.getChildren().get(0);
			String result = responseResultNode.getContent().toString();

			responseNode = new TreeNode("");
			doc = Util.parse(new ByteArrayInputStream(result.getBytes()));
			root = doc.getFirstChild();
			responseNode.fromDOM(root);
			printer.printTree(responseNode, new OutputStreamWriter(System.out), new SimpleLabeler());
			// Inner fields are read by element name. The fields are recorded on the transaction
			// whatever the status, and only status 0 counts as success.
			Map<String,Object> map = responseNode.childrenAsMap();
			int transactionStatus = Util.toInt((String)map.get("transactionStatus"));
			String transactionNumber = (String)map.get("transactionNumber");
			int amount = Util.toInt((String)map.get("amount"));
			transaction.setCompleteResponseFields(transactionStatus, transactionNumber, amount);
			if(transactionStatus != 0){
				return false;
			}

			// The first invoice supplies the club post wrapper that names the payer. The payment
			// is then applied to all invoices of the transaction.
			List<Invoice> invoices = transaction.getInvoices();
			Invoice invoice = Util.first(invoices);
			RegClubPostWrapper rcpw = (RegClubPostWrapper)invoice.getRootPostWrapper();
			// The amount is in hundredths, so a reported 12345 becomes a payment of 123.45.
			Payment payment = PaymentImpl.construct(rcpw.getContactName(), rcpw.getContactEmail(), rcpw, amount/100d);
			payment.setRegistratorUser(Context.getContext().getUser());
			payment.setDate(new Date());
			payment.setPaymentMethod(Payment.PaymentMethod.CupManager);

			payment.pay(invoices);

			return true;

		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}

		return false;
	}

}
