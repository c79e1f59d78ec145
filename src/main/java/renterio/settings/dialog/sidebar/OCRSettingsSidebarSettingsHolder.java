/*
 * Asks the user to confirm changed payment reference (OCR) settings on the registration club form
 * by registering a test payment. A change to the account number or to any OCR field is caught only
 * while ocrEnabled is set. getMessage then derives a sample reference from the caught template's
 * prefix, length and control method and shows it with the account number. getBullet returns null,
 * so no per-template lines are given.
 */
package renterio.settings.dialog.sidebar;

import common.OCR;

import java.util.Collection;

import modules.regman.iface.RegClubForm;

import renterio.settings.dialog.holders.regman.EconomyOCRNumbersSettingsHolder;
import renterio.settings.dialog.models.PaymentSettingsModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.RegClubFormSettingsModel;

@SidebarSettingsHolder.SidebarTitle(value="OCR-Inställningar")
@SidebarSettingsHolder.SidebarType(value=SidebarSettingsHolder.SidebarTypes.information)
@SidebarSettingsHolder.SidebarLink(value=EconomyOCRNumbersSettingsHolder.class)
@TemplateSidebarSettingsHolder.SidebarConfirm
public class OCRSettingsSidebarSettingsHolder extends TemplateSidebarSettingsHolder<RegClubFormSettingsModel.RegClubFormSettingsTemplate, RegClubFormSettingsModel>{
    private PaymentSettingsModel model;
    private SuperModel supermodel;
    public boolean ocrEnabled;
    public String ocrPrefix;
    public int ocrLength;
    public RegClubForm.OCRControlMethod ocrControlMethod;

    public OCRSettingsSidebarSettingsHolder(SuperModel supermodel){
        super(supermodel.model(RegClubFormSettingsModel.class));
        this.supermodel = supermodel;
        this.model = supermodel.model(PaymentSettingsModel.class);
    }

    @Override
    public String getMessage(Collection<RegClubFormSettingsModel.RegClubFormSettingsTemplate> caughtTemplates){
        // Reads only the first caught template, so the collection must not be empty when this is
        // called.
        RegClubFormSettingsModel.RegClubFormSettingsTemplate template = caughtTemplates.iterator().next();
        String ocr = null;
        try{
            // Settings that make OCR.make throw OCRException yield a translated error marker in
            // place of the reference, so the message is still built.
            ocr = OCR.make(template.ocrPrefix, template.ocrLength, template.ocrControlMethod, "1023");
        }catch(OCR.OCRException e){
            ocr = common.T.T("(Error)");
        }

        String message = common.T.T(
                "You have changed the settings for your payment reference numbers.\n\n" +
                "Please confirm that the new settings are correct by registering a test payment to:\n" +
                "Bank account: X\n" +
                "Reference: Y\n\n" +
                "It is usually possible to register a payment without actually approving the payment using your ordinary internet bank service",
                template.accountNumber, ocr);
        return message;
    }

    @Override
    public String getBullet(RegClubFormSettingsModel.RegClubFormSettingsTemplate template){
        return null;
    }

    /**
     * accountNumber is watched as well, so editing only the bank account brings back the
     * confirmation while OCR is enabled.
     */
    @SidebarFields(value = {"accountNumber", "ocrEnabled", "ocrPrefix", "ocrLength", "ocrControlMethod"})
    @Override
    public boolean catchChanged(RegClubFormSettingsModel.RegClubFormSettingsTemplate template, boolean isCaught){
        return template.ocrEnabled;
    }
}
