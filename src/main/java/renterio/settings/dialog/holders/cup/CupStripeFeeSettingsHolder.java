/*
 * Builds the Stripe fee page, shown only when the online payments module is present. It has two
 * per-mille fee fields, one for registration payments and one for other payments. Each field
 * accepts numeric input only and is bound as an integer to the Stripe settings model, with a
 * default of 39.
 */
package renterio.settings.dialog.holders.cup;

import common.T;

import modules.cup.iface.Cup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.CupStripeSettingsModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ControlRegistrationBuilder;
import renterio.verifiers.VerifyNumberListener;

@SettingsPath("Anmälningar/Ekonomi/Stripe/Admin")
@SettingsTitle("Stripe - Avgifter")
@SettingsRequireModule(Cup.Modules.onlinePayments)
public class CupStripeFeeSettingsHolder extends ViewerSettingsHolder<CupStripeSettingsModel.CupStripeSettingsTemplate> {

    public CupStripeFeeSettingsHolder(SuperModel supermodel) {
        super(supermodel, supermodel.model(CupStripeSettingsModel.class));
    }

    @Override
    protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
        // The unit is per mille, not percent. A value of 39 means 3.9 %, so a payment of 1000
        // gives a fee of 39.
        Text regFee = inputGrid.createInputControl(T.T("Rörlig avgift anmälningsavgifter (‰)"), Text.class, SWT.BORDER);
        // VerifyNumberListener filters keystrokes as they are typed, which keeps the integer
        // binding from receiving letters.
        regFee.addVerifyListener(new VerifyNumberListener());
        // intText binds the field as an integer, and defaultValue supplies 39 when the model holds
        // no value for registrationTransactionFee.
        register(ControlRegistrationBuilder.intText(regFee).bindTo("registrationTransactionFee").defaultValue(Integer.valueOf(39)));
 
        // Same setup as the registration fee, bound to otherTransactionFee, for payments that
        // aren't registration fees.
        Text otherFee = inputGrid.createInputControl(T.T("Rörlig avgift annat (‰)"), Text.class, SWT.BORDER);
        otherFee.addVerifyListener(new VerifyNumberListener());
        register(ControlRegistrationBuilder.intText(otherFee).bindTo("otherTransactionFee").defaultValue(Integer.valueOf(39)));
    }
    
}
