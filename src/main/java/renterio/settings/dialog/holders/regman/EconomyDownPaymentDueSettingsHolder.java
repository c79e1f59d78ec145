/*
 * Builds a single-field page for the number of credit days on a down payment. The field is bound
 * to dueDays_downPayment in RegClubFormSettingsModel's template and is shown only when the
 * invoices module is in use.
 */
package renterio.settings.dialog.holders.regman;

import common.T;

import modules.cup.iface.Cup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Spinner;

import renterio.InputGrid;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.RegClubFormSettingsModel;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsPath("Anmälningar/Ekonomi/Betalningsfrist")
@SettingsTags(value={"Frist","Kredit","Betalningsfrist"})
@SettingsTitle("Betalningsfrist för handpenning")
@SettingsRequireModule(Cup.Modules.invoices)
@SettingsPermission({Cup.Resources.regman,Cup.Resources.cupAdmin})
public class EconomyDownPaymentDueSettingsHolder extends ViewerSettingsHolder<RegClubFormSettingsModel.RegClubFormSettingsTemplate> {
    
    public EconomyDownPaymentDueSettingsHolder(SuperModel supermodel) {
        // This uses the same model class as the other registration-fee and payment-info pages, so
        // those pages edit fields of one template type.
        super(supermodel, supermodel.model(RegClubFormSettingsModel.class));
    }

    @Override
    protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
        Spinner dueDays_other = inputGrid.createInputControl(T.T("Antal kreditdagar handpenning:"),Spinner.class,SWT.BORDER);
        // Unlike the spinner on the bookkeeping series page, this spinner is registered without a
        // defaultValue.
        register(ControlRegistrationBuilder.spinner(dueDays_other).bindTo("dueDays_downPayment"));
    }
}
