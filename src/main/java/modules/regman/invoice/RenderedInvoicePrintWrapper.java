/*
 * Turns a rendered invoice into a TreeNode tree for printing: an Invoice root with header
 * attributes, and Logo, VAT, Rows, Customer and Org children. Flags such as testMode, paid, zero,
 * credit or cancelled are only added when they hold, so a consumer must read a missing attribute
 * as false. Amounts either come preformatted from the rendered invoice, its RenderedVAT and its
 * RenderedInvoiceRow list, or are formatted here from the underlying Invoice and its VAT.
 */
package modules.regman.invoice;

import common.T;
import common.Util;
import common.tree.TreeNode;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

import modules.common.impl.EntityAddressWrapper;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.print.PrintWrapper;
import modules.regman.iface.Invoice;
import modules.regman.iface.RenderedInvoice;
import modules.regman.iface.RenderedInvoiceLogo;
import modules.regman.impl.economy.VAT;

public class RenderedInvoicePrintWrapper extends PrintWrapper<RenderedInvoice> {
   private static final long serialVersionUID = 5100763834020755899L;

   /**
    * Skapar en wrapper för den ritade fakturan. Cup, upplaga och subcup som saknas tas från fakturan.
    */
   public RenderedInvoicePrintWrapper(
      final RenderedInvoice item,
      final Cup cup,
      final Edition specifiedEdition,
      final SubCup specifiedSubCup) {
      super(item,
            Util.coalesce(new Cup[] {cup, item.getInvoice().getCup()}),
            Util.coalesce(new Edition[] {specifiedEdition, item.getInvoice().getEdition()}),
            Util.coalesce(new SubCup[] {specifiedSubCup, item.getInvoice().getSubCup()}));
   }

   /**
    * Accepts an untyped item and casts it, so anything other than a RenderedInvoice fails with a
    * ClassCastException before the typed constructor runs.
    */
   public RenderedInvoicePrintWrapper(
      final Object item,
      final Cup cup,
      final Edition specifiedEdition,
      final SubCup specifiedSubCup) {
      this((RenderedInvoice) item, cup, specifiedEdition, specifiedSubCup);
   }

   @Override
   public TreeNode getPrintData() {
      TreeNode node;
      String date;
      String dueDate;
      node = new TreeNode("Invoice");
      // Both dates use a full month name in the invoice language's locale, so the month is spelled
      // out in that language.
      date = new SimpleDateFormat("dd MMMM yyyy", item.getLanguage().getLocale()).format(item.getDate());
      dueDate = new SimpleDateFormat("dd MMMM yyyy", item.getLanguage().getLocale()).format(item.getDueDate());
      node.setAttribute("date", date);
      node.setAttribute("dueDays", item.getDueDays());
      node.setAttribute("dueDate", dueDate);
      node.setAttribute("dueNotice", item.getDueNotice());
      if (item.getInvoice().isTestMode()) {
         node.setAttribute("testMode", "true");
      }
      node.setAttribute("invoiceNr", item.getInvoiceNr());
      node.setAttribute("reference", item.getReference());
      if (item.usesOCR()) {
         node.setAttribute("usesOCR", "true");
      }
      node.setAttribute("toPay", item.getToPay());
      if (item.getInvoice().isPayed()) {
         node.setAttribute("paid", "true");
      }
      // Zero and credit are judged on the underlying Invoice amount, not the rendered toPay
      // string: only exactly 0.0 sets zero, and any negative total sets credit.
      if (item.getInvoice().getToPay() == 0.0) {
         node.setAttribute("zero", "true");
      }
      if (item.getInvoice().getToPay() < 0.0) {
         node.setAttribute("credit", "true");
      }
      if (item.getInvoice().getStatus() == Invoice.InvoiceStatus.CANCELLED) {
         node.setAttribute("cancelled", "true");
      }
      // Present information about invoices that are partially payed
      if (item.getInvoice().getPayed() > 0.0) {
         final Invoice invoice = item.getInvoice();
         node.setAttribute("paidAmount", T.money(invoice.getPayed(), invoice.getCurrency().getJavaCurrency()));
         // leftToPay is toPay minus the amount already paid, in the invoice's own currency; e.g.
         // 1000.0 to pay with 400.0 paid gives 600.0. Neither attribute is added while nothing is
         // paid.
         node.setAttribute("leftToPay", T.money(item.getInvoice().getToPay() - item.getInvoice().getPayed(),
            invoice.getCurrency().getJavaCurrency()));
      }
      // Does this merchant account enable credit card payment?
      if (item.getInvoice().mayPayByCard()) {
         node.setAttribute("payUrl", item.getInvoice().getPayUrl());
         node.setAttribute("mayPayByCard", true);
      }
      // The Logo child is always present; it only gets a url when the rendered invoice has a logo.
      final TreeNode logoNode = node.addChild("Logo");
      final RenderedInvoiceLogo logo = item.getLogo();
      if (logo != null) {
         logoNode.setAttribute("url", logo.getUrl());
      }
      final VAT originalvat = item.getInvoice().getVAT();
      // These totals come from the invoice's VAT but are formatted in the rendered invoice's
      // currency, while the paid amounts above use the invoice's currency.
      final String momsplikt = T.money(originalvat.totalInclVat(), item.getCurrency().getJavaCurrency());
      final String momsfritt = T.money(originalvat.noVatAmount(), item.getCurrency().getJavaCurrency());
      TreeNode vatNode;
      vatNode = node.addChild("VAT");
      // The rendered VAT keeps only rates above zero with a non-zero amount, so an invoice with
      // all amounts at 0% gets neither hasVAT nor any Entry child.
      if (item.getVAT().entrySet().size() > 0) {
         vatNode.setAttribute("hasVAT", "true");
      }
      vatNode.setAttribute("vatAmount", momsplikt);
      vatNode.setAttribute("noVatAmount", momsfritt);

      final RenderedVAT vat = item.getVAT();
      // Build the vatNode
      for (final Map.Entry<Integer, String> entry : vat.entrySet()) {
         // RenderedVAT keeps its entries in a HashMap, so Entry children are not ordered by
         // percentage.
         final TreeNode vatEntryNode = vatNode.addChild("Entry");
         vatEntryNode.setAttribute("percentage", entry.getKey());
         vatEntryNode.setAttribute("amount", entry.getValue());
      }
      final TreeNode rowsNode;
      rowsNode = node.addChild("Rows");
      // Rows arrive formatted and in display order; heading rows carry only indentation and name,
      // so their null columns are left out.
      for (final RenderedInvoiceRow row : item.getRows()) {
         final TreeNode rowNode = rowsNode.addChild("Row");
         rowNode.setAttribute("indentation", row.indentation);
         rowNode.setAttribute("name", row.articleName);
         if (row.articleCount != null) {
            rowNode.setAttribute("count", row.articleCount);
         }
         if (row.singleAmount != null) {
            rowNode.setAttribute("singleAmount", row.singleAmount);
         }
         if (row.discountAmount != null) {
            rowNode.setAttribute("discount", row.discountAmount);
         }
         if (row.totalAmount != null) {
            rowNode.setAttribute("total", row.totalAmount);
         }
      }
      final TreeNode customerNode = node.addChild("Customer");
      customerNode.setAttribute("orgName", item.getCustomerOrgName());
      customerNode.setAttribute("name", item.getCustomerName());
      customerNode.setAttribute("street", item.getCustomerStreet());
      customerNode.setAttribute("postal", item.getCustomerPostal());
      customerNode.setAttribute("city", item.getCustomerCity());
      customerNode.setAttribute("country", item.getCustomerCountry());
      final TreeNode orgNode = node.addChild("Org");
      orgNode.setAttribute("name", item.getOrgName());
      orgNode.setAttribute("street", item.getOrgStreet());
      orgNode.setAttribute("postal", item.getOrgPostal());
      orgNode.setAttribute("city", item.getOrgCity());
      orgNode.setAttribute("country", item.getOrgCountry());
      orgNode.setAttribute("orgNumber", item.getOrgNumber());
      orgNode.setAttribute("phone", item.getOrgPhone());
      orgNode.setAttribute("email", item.getOrgEmail());
      orgNode.setAttribute("bankgiro", item.getOrgBankgiro());
      orgNode.setAttribute("postgiro", item.getOrgPostgiro());
      orgNode.setAttribute("IBAN", item.getOrgIBAN());
      orgNode.setAttribute("BIC", item.getOrgBIC());

      // currencySymbol is localised with the cup's nation locale, not the invoice language used
      // for the dates; currency carries the plain code beside it.
      final Locale locale = new EntityAddressWrapper(cup).getNation().getLocale();
      node.setAttribute("currencySymbol", item.getCurrency().getJavaCurrency().getSymbol(locale));
      node.setAttribute("currency", item.getCurrency().getCode());
      return node;
   }

}
