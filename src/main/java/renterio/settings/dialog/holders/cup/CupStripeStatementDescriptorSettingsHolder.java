/*
 * Builds the Stripe statement descriptor page, shown only with the online payments module. It has
 * one editable field bound to the statementDescriptor property. Below it, a disabled field shows
 * the descriptor that is used instead when the bound field is left empty.
 */
package renterio.settings.dialog.holders.cup;

import common.T;

import modules.cup.iface.Cup;
import modules.regman.impl.economy.CupStripeSettingsImpl;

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

@SettingsPath("Anmälningar/Ekonomi/Stripe/Admin")
@SettingsTitle("Stripe - Statement descriptor")
@SettingsRequireModule(Cup.Modules.onlinePayments)
public class CupStripeStatementDescriptorSettingsHolder extends ViewerSettingsHolder<CupStripeSettingsModel.CupStripeSettingsTemplate> {

    public CupStripeStatementDescriptorSettingsHolder(SuperModel supermodel) {
        super(supermodel, supermodel.model(CupStripeSettingsModel.class));
    }

    @Override
    protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
        Text statementDescriptor = inputGrid.createInputControl(T.T("Statement Descriptor"), Text.class, SWT.BORDER);
        // Only this field is registered, so it is the only value on the page that is written back
        // to the model.
        register(ControlRegistrationBuilder.text(statementDescriptor).bindTo("statementDescriptor"));

        // This field is never registered, so it is display only and its text is never saved.
        Text defaultValue = inputGrid.createInputControl(T.T("Standard om tom:"), Text.class, SWT.BORDER);
        // The fallback is computed once, from the cup as it is when the page is built. It isn't
        // recomputed if cup data changes while the dialog is open.
        defaultValue.setText(CupStripeSettingsImpl.getDefaultStatementDescriptor(supermodel.getCup()));
        // Disabling the field keeps the user from editing a value that would be thrown away
        // anyway.
        defaultValue.setEnabled(false);
    }

}
