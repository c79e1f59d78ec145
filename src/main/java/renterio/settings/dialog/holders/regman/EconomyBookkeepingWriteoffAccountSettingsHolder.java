/*
 * Builds the page of write-off accounts. For every payment method returned by
 * Payment.PaymentMethod.writeOffs(), it adds one account field bound to that method's entry in the
 * bookkeepingAccountsPayments map of BookkeepingSettingsModel's template. The number and order of
 * fields follow that list, so an empty list gives an empty page.
 */
package renterio.settings.dialog.holders.regman;

import modules.cup.iface.Cup;
import modules.regman.iface.economy.Payment;
import modules.regman.impl.economy.BookkeepingAccount;

import org.eclipse.swt.SWT;

import renterio.BookkeepingAccountText;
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
@SettingsTags(value={"Bokföringskonton"})
@SettingsTitle("Bokföringskonton - Avskrivningar")
@SettingsRequireModule(Cup.Modules.bookkeeping)
@SettingsPermission({Cup.Resources.regman,Cup.Resources.cupAdmin})
public class EconomyBookkeepingWriteoffAccountSettingsHolder extends ViewerSettingsHolder<BookkeepingSettingsModel.BookkeepingSettingsTemplate> {

    public EconomyBookkeepingWriteoffAccountSettingsHolder(SuperModel supermodel) {
        super(supermodel, supermodel.model(BookkeepingSettingsModel.class));
    }

    
    @Override
    protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {

        for (Payment.PaymentMethod method : Payment.PaymentMethod.writeOffs()) {
            // The label comes from method.human() plus a colon. Unlike the fixed labels on the
            // other pages, it is not passed through T.T.
            BookkeepingAccountText account = inputGrid.createInputControl(method.human()+":",BookkeepingAccountText.class,SWT.BORDER);
            // The map key is the PaymentMethod object itself. Every write-off method gets the same
            // default account, BookkeepingAccount._1930.
            register(ControlRegistrationBuilder.bookkeepingAccountText(account)
                    .bindToMap("bookkeepingAccountsPayments", method)
                    .defaultValue(BookkeepingAccount._1930));
        }
    }
}
