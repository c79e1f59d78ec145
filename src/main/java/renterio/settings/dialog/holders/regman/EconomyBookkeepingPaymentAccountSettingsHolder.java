/*
 * Builds the page of payment bookkeeping accounts. Every field binds into the single map property
 * bookkeepingAccountsPayments, keyed by Payment.PaymentMethod, so each payment method gets its own
 * account entry. A Stripe field with its own preset default comes first, and only when the cup
 * uses online payments. After it, one field is added for each method from
 * PaymentMethod.ordinary(), and all of these share a different preset default.
 */
package renterio.settings.dialog.holders.regman;

import common.T;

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
@SettingsTags("Bokföringskonton")
@SettingsTitle("Bokföringskonton - Överföringar")
@SettingsRequireModule(Cup.Modules.bookkeeping)
@SettingsPermission({ Cup.Resources.regman, Cup.Resources.cupAdmin })
public class EconomyBookkeepingPaymentAccountSettingsHolder extends ViewerSettingsHolder<BookkeepingSettingsModel.BookkeepingSettingsTemplate> {


    public EconomyBookkeepingPaymentAccountSettingsHolder(SuperModel supermodel) {
        super(supermodel, supermodel.model(BookkeepingSettingsModel.class));
    }

    @Override
    protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
        
        if (supermodel.getCup().uses(Cup.Modules.onlinePayments)) {
            BookkeepingAccountText account = inputGrid.createInputControl(T.T("Kortbetalning:"), BookkeepingAccountText.class, SWT.BORDER);
            // bindToMap writes this field's value under the Stripe key of the
            // bookkeepingAccountsPayments map, not to a plain property.
            register(ControlRegistrationBuilder.bookkeepingAccountText(account).bindToMap("bookkeepingAccountsPayments", Payment.PaymentMethod.Stripe).defaultValue(BookkeepingAccount._1934));
        }

        // Each method returned by ordinary() gets one field and one map entry. Its label is
        // method.human() followed by a colon, and every such field carries the same default
        // account.
        for (Payment.PaymentMethod method : Payment.PaymentMethod.ordinary()) {
            BookkeepingAccountText account = inputGrid.createInputControl(method.human() + ":", BookkeepingAccountText.class, SWT.BORDER);
            register(ControlRegistrationBuilder.bookkeepingAccountText(account).bindToMap("bookkeepingAccountsPayments", method).defaultValue(BookkeepingAccount._1930));
        }

    }
    
}
