/*
 * Asks the user to confirm changed payment reference (OCR) settings on the cup invoice settings by
 * registering a test payment. catchChanged catches the template when any of the four OCR fields
 * changes while useOCR is on. getMessage builds a sample reference from the template's prefix,
 * length and control method. It then places that reference in the message together with the
 * template's bank giro number. getBullet returns null, so no per-template lines are given.
 */
package renterio.settings.dialog.sidebar;

import common.OCR;

import java.util.Collection;

import modules.regman.iface.RegClubForm;

import renterio.settings.dialog.holders.cup.CupInvoiceSettingsHolder;
import renterio.settings.dialog.models.CupInvoiceSettingsModel;
import renterio.settings.dialog.models.PaymentSettingsModel;
import renterio.settings.dialog.models.SuperModel;

@SidebarSettingsHolder.SidebarTitle(value="OCR-Inställningar")
@SidebarSettingsHolder.SidebarType(value=SidebarSettingsHolder.SidebarTypes.information)
@SidebarSettingsHolder.SidebarLink(value=CupInvoiceSettingsHolder.class)
@TemplateSidebarSettingsHolder.SidebarConfirm
public class OCRInvoiceSettingsSidebarSettingsHolder extends TemplateSidebarSettingsHolder<CupInvoiceSettingsModel.CupInvoiceSettingsTemplate, CupInvoiceSettingsModel>{
    private PaymentSettingsModel model;
    private SuperModel supermodel;
    public boolean ocrEnabled;
    public String ocrPrefix;
    public int ocrLength;
    public RegClubForm.OCRControlMethod ocrControlMethod;

    public OCRInvoiceSettingsSidebarSettingsHolder(SuperModel supermodel){
        super(supermodel.model(CupInvoiceSettingsModel.class));
        this.supermodel = supermodel;
        this.model = supermodel.model(PaymentSettingsModel.class);
    }

    @Override
    public String getMessage(Collection<CupInvoiceSettingsModel.CupInvoiceSettingsTemplate> caughtTemplates){
        // Only the first caught template is used, so the collection must hold at least one entry.
        CupInvoiceSettingsModel.CupInvoiceSettingsTemplate template = caughtTemplates.iterator().next();
        String ocr = null;
        try{
            // If OCR.make throws OCRException for the current settings, a translated error marker
            // takes the reference's place and the message is still built.
            ocr = OCR.make(template.ocrPrefix, template.ocrLength, template.ocrControlMethod, "1023");
        }catch(OCR.OCRException e){
            ocr = common.T.T("(Error)");
        }

        // The trailing arguments are handed to the translation call with the text, in the order
        // bank giro, then reference.
        String message = common.T.T(
                "You have changed the settings for your payment reference numbers.\n\n" +
                "Please confirm that the new settings are correct by registering a test payment to:\n" +
                "Bank account: X\n" +
                "Reference: Y\n\n" +
                "It is usually possible to register a payment without actually approving the payment using your ordinary internet bank service",
                template.orgBankgiro, ocr);
        return message;
    }

    @Override
    public String getBullet(CupInvoiceSettingsModel.CupInvoiceSettingsTemplate template){
        return null;
    }

    @SidebarFields(value = {"useOCR", "ocrPrefix", "ocrLength", "ocrControlMethod"})
    @Override
    public boolean catchChanged(CupInvoiceSettingsModel.CupInvoiceSettingsTemplate template, boolean isCaught){
        return template.useOCR;
    }
}
