/*
 * Raises an information notice when the registration-fee payment requirement becomes card-required
 * while the form already has posts. The notice carries a yes/no question, default yes, bound to
 * shouldSetMayPayByBank. getMessage returns one fixed text, and getBullet gives no per-template
 * line.
 */
package renterio.settings.dialog.sidebar;

import common.T;

import java.util.Collection;

import modules.regman.iface.RegClubForm;
import modules.web.tools.EconomyTool;

import renterio.settings.dialog.annotations.SidebarBooleanQuestion;
import renterio.settings.dialog.holders.cup.PaymentSettingsHolder;
import renterio.settings.dialog.models.PaymentSettingsModel;
import renterio.settings.dialog.models.PaymentSettingsModel.PaymentSettingsTemplate;
import renterio.settings.dialog.models.SuperModel;

@SidebarSettingsHolder.SidebarTitle("Ändrat betalkrav")
@SidebarSettingsHolder.SidebarType(SidebarSettingsHolder.SidebarTypes.information)
@SidebarSettingsHolder.SidebarLink(PaymentSettingsHolder.class)
@SidebarBooleanQuestion(
        question = "Vill du låta de redan anmälda lagen betala med bank?",
        defaultValue = true,
        bindTo = "shouldSetMayPayByBank")
public class PaymentSettingsSidebarSettingsHolder
        extends TemplateSidebarSettingsHolder<PaymentSettingsTemplate, PaymentSettingsModel> {

    /**
     * Holds the same PaymentSettingsModel instance that the constructor passes to super.
     */
    private PaymentSettingsModel model;
    private SuperModel           supermodel;

    public PaymentSettingsSidebarSettingsHolder(SuperModel supermodel) {
        super(supermodel.model(PaymentSettingsModel.class));
        this.supermodel = supermodel;
        this.model = supermodel.model(PaymentSettingsModel.class);
    }

    @Override
    public String getMessage(Collection<PaymentSettingsTemplate> templates) {
        // Reads the first caught template and assumes the collection is non-empty; the message
        // itself does not depend on it.
        PaymentSettingsTemplate template = templates.iterator()
                .next();

        String message = T.T("Du har ändrat betalkravet för anmälningsavgifter\n");

        return message;
    }

    @Override
    public String getBullet(PaymentSettingsTemplate template) {
        // Null bullet: the notice has no per-template list.
        return null;
    }

    @Override
    @SidebarFields("payRegistrationCostsWithCard")
    public boolean catchChanged(PaymentSettingsTemplate template, boolean isCaught) {
        // Only a switch to Required matters; any other card option is not flagged.
        if (template.payRegistrationCostsWithCard == EconomyTool.CardOptions.Required) {
            RegClubForm<?> form = supermodel.getForm();
            // A null form, or no posts left after without("removed"), means no one is affected, so
            // nothing is flagged.
            return form != null && form.getFormPosts()
                    .without("removed")
                    .size() > 0;
        } else {
            return false;
        }
    }

}
