/*
 * Declares the invoice configuration of one cup as a mutable entity with paired getters and
 * setters. It covers the issuing organisation and its payment account identifiers, and due-notice
 * texts keyed by language for registration, other and down-payment costs. It also covers the logo,
 * the starting invoice number, OCR reference options, automatic invoicing on registration and
 * preminder behaviour.
 */
package modules.regman.iface;

import java.util.Map;

import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.cup.iface.Cup;

public interface CupInvoiceSettings extends Entity {
    Cup getCup();
    String getOrgName();
    void setOrgName(String name);
    String getOrgNumber();
    void setOrgNumber(String number);
    String getOrgBankgiro();
    void setOrgBankgiro(String bankgiro);
    String getOrgPostgiro();
    void setOrgPostgiro(String postgiro);
    String getOrgIBAN();
    void setOrgIBAN(String iban);
    String getOrgBIC();
    void setOrgBIC(String bic);
    String getOrgVatRegNumber();
    void setOrgVatRegNumber(String orgVatRegNumber);
    boolean getOrgIsRegisteredForCompanyTax();
    void setOrgIsRegisteredForCompanyTax(boolean orgIsRegisteredForCompanyTax);

    /**
     * Resolves a due-notice text for one invoice, unlike the no-argument overload below, which
     * returns the whole language map.
     */
    String getDueNotice(Invoice invoice);
    Map<Language, String> getDueNotice();
    void setDueNotice(Map<Language, String> dueNotice);
    Map<Language, String> getDueNoticeRegistration();
    void setDueNoticeRegistration(Map<Language, String> dueNoticeRegistration);
    Map<Language, String> getDueNoticeOther();
    void setDueNoticeOther(Map<Language, String> dueNoticeOther);
    Map<Language, String> getDueNoticeDownPayment();
    void setDueNoticeDownPayment(Map<Language, String> dueNoticeDownPayment);

    /**
     * Two setLogo overloads exist: this one takes a file name and content type, the other takes an
     * existing RenderedInvoiceLogo.
     */
    void setLogo(String fileName, String contentType);

    int getInvoiceNrStart();
    void setInvoiceNrStart(int start);

    boolean shouldUseOCR();

    void setUseOCR(boolean useOCR);

    /**
     * The control method type is nested in RegClubForm, not in this interface.
     */
    RegClubForm.OCRControlMethod getOcrControlMethod();
    void setOcrControlMethod(RegClubForm.OCRControlMethod ocrControlMethod);

    String getOcrPrefix();
    void setOcrPrefix(String ocrPrefix);

    int getOcrLength();
    void setOcrLength(int ocrLength);

    boolean shouldAutoInvoiceOnRegistration();

    void setAutoInvoiceOnRegistration(boolean autoInvoiceOnRegistration);

    int getLogoId();
    RenderedInvoiceLogo getLogo();
    void setLogo(RenderedInvoiceLogo invoiceLogo);

    void setShouldSendPreminders(boolean shouldSendPreminders);
    boolean shouldSendPreminders();

    void setIncludeDueNoticeInPreminder(boolean includeDueNoticeInPreminder);
    boolean includeDueNoticeInPreminder();
}
