/*
 * Builds the page for outgoing VAT accounts, with one account field per VAT rate. Each field is
 * stored as an entry in the bookkeepingAccountsVAT map of BookkeepingSettingsModel's template. The
 * fields appear only when the cup also uses the vat module. Otherwise the page has no inputs, even
 * though the bookkeeping module is required to show it at all.
 */
package renterio.settings.dialog.holders.regman;

import common.T;

import modules.cup.iface.Cup;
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
@SettingsTitle("Bokföringskonton - Utgående moms")
@SettingsRequireModule(Cup.Modules.bookkeeping)
@SettingsPermission({Cup.Resources.regman,Cup.Resources.cupAdmin})
public class EconomyBookkeepingVATAccountSettingsHolder extends ViewerSettingsHolder<BookkeepingSettingsModel.BookkeepingSettingsTemplate> {

    public EconomyBookkeepingVATAccountSettingsHolder(SuperModel supermodel) {
        super(supermodel, supermodel.model(BookkeepingSettingsModel.class));
    }

    
    @Override
    protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {

        // This is checked while the UI is built. A cup without the vat module therefore gets an
        // empty page, and none of the three map entries is registered.
        if (supermodel.getCup().uses(Cup.Modules.vat)) {
            BookkeepingAccountText vat25 = inputGrid.createInputControl(T.T("Utgående moms (25%):"),BookkeepingAccountText.class,SWT.BORDER);
            // The map key is the rate as an integer, 25 here, matching the percentage in the
            // label. Each rate gets its own default account constant.
            register(ControlRegistrationBuilder.bookkeepingAccountText(vat25)
                    .bindToMap("bookkeepingAccountsVAT", 25)
                    .defaultValue(BookkeepingAccount._2611));

            BookkeepingAccountText vat12 = inputGrid.createInputControl(T.T("Utgående moms (12%):"),BookkeepingAccountText.class,SWT.BORDER);
            register(ControlRegistrationBuilder.bookkeepingAccountText(vat12)
                    .bindToMap("bookkeepingAccountsVAT", 12)
                    .defaultValue(BookkeepingAccount._2621));

            // Keys 25, 12 and 6 are distinct, so each field writes its own map entry. Reusing a
            // key would make two fields edit the same entry.
            BookkeepingAccountText vat6 = inputGrid.createInputControl(T.T("Utgående moms (6%):"),BookkeepingAccountText.class,SWT.BORDER);
            register(ControlRegistrationBuilder.bookkeepingAccountText(vat6)
                    .bindToMap("bookkeepingAccountsVAT", 6)
                    .defaultValue(BookkeepingAccount._2631));
        }
    }
}
