/*
 * Exposes an invoice in a form ready for output. It gives the date and invoice number, whether
 * payment uses OCR and the reference, the customer and the issuing organisation with their bank
 * and tax details, and the rows. It also gives due days, due date and notice, the VAT summary, the
 * amount to pay as a String, and the currency and language. It links back to its Invoice and to a
 * logo, and generateFilename supplies a file name.
 */
package modules.regman.iface;

import java.util.Date;
import java.util.List;

import modules.common.iface.Currency;
import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.regman.invoice.RenderedInvoiceRow;
import modules.regman.invoice.RenderedVAT;

public interface RenderedInvoice extends Entity {

    Date getDate();

    String getInvoiceNr();

    boolean usesOCR();

    String getReference();

    RenderedInvoiceLogo getLogo();

    String getCustomerOrgName();

    String getCustomerName();

    String getCustomerStreet();

    String getCustomerPostal();

    String getCustomerCity();

    String getCustomerCountry();

    List<RenderedInvoiceRow> getRows();

    int getDueDays();

    Date getDueDate();

    String getDueNotice();

    RenderedVAT getVAT();

    String getToPay();

    String getOrgName();

    String getOrgStreet();

    String getOrgPostal();

    String getOrgCity();

    String getOrgCountry();

    String getOrgPhone();

    String getOrgEmail();

    String getOrgNumber();

    String getOrgBankgiro();

    String getOrgPostgiro();

    String getOrgIBAN();

    String getOrgBIC();

    String getOrgVatRegNumber();

    boolean orgIsRegisteredForCompanyTax();

    Currency getCurrency();

    Language getLanguage();

    Invoice getInvoice();

    String generateFilename();

}
