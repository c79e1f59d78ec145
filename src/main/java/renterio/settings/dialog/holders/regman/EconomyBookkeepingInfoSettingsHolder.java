/*
 * Builds the page of verification series text fields, which is shown only with the bookkeeping
 * module. The payments series field is always present. The invoice series and card payment series
 * fields appear only when the cup, obtained from the supermodel, uses the invoices or online
 * payments module. Each field is bound to a property of BookkeepingSettingsModel.
 */
package renterio.settings.dialog.holders.regman;

import common.T;

import modules.cup.iface.Cup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.BookkeepingSettingsModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsPath("Anmälningar/Ekonomi/Bokföring")
@SettingsTags({ "Serie", "Verifikation" })
@SettingsTitle("Verifikationsserier")
@SettingsRequireModule(Cup.Modules.bookkeeping)
@SettingsPermission({ Cup.Resources.regman, Cup.Resources.cupAdmin })
public class EconomyBookkeepingInfoSettingsHolder extends ViewerSettingsHolder<BookkeepingSettingsModel.BookkeepingSettingsTemplate> {

    public EconomyBookkeepingInfoSettingsHolder(SuperModel supermodel) {
        super(supermodel, supermodel.model(BookkeepingSettingsModel.class));
    }

    @Override
    protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
        
        // Without the invoices module there is no invoice series field, so
        // verificationSeriesInvoices is not bound on this page.
        if (supermodel.getCup().uses(Cup.Modules.invoices)) {
            Text seriesInvoices = inputGrid.createInputControl(T.T("Serie för fakturor:"), Text.class, SWT.BORDER);
            register(ControlRegistrationBuilder.text(seriesInvoices).bindTo("verificationSeriesInvoices"));
        }
        
        // This field is added unconditionally, whichever modules the cup uses.
        Text seriesPayments = inputGrid.createInputControl(T.T("Serie för överföringar:"), Text.class, SWT.BORDER);
        register(ControlRegistrationBuilder.text(seriesPayments).bindTo("verificationSeriesPayments"));
        
        if (supermodel.getCup().uses(Cup.Modules.onlinePayments)) {
            Text seriesStripeTransfers = inputGrid.createInputControl(T.T("Serie för kortbetalningar:"), Text.class, SWT.BORDER);
            register(ControlRegistrationBuilder.text(seriesStripeTransfers).bindTo("verificationSeriesStripeTransfers"));
        }
    }
    
}
