/*
 * Asks for confirmation whenever the cup template's currency field changes, and names the newly
 * chosen currency in the message.
 */
package renterio.settings.dialog.sidebar;

import common.Util;

import java.util.Collection;

import renterio.settings.dialog.holders.cup.CupLanguageSettingsHolder;
import renterio.settings.dialog.models.CupModel;
import renterio.settings.dialog.models.CupModel.CupTemplate;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.sidebar.SidebarSettingsHolder.SidebarLink;
import renterio.settings.dialog.sidebar.SidebarSettingsHolder.SidebarTitle;
import renterio.settings.dialog.sidebar.SidebarSettingsHolder.SidebarType;
import renterio.settings.dialog.sidebar.SidebarSettingsHolder.SidebarTypes;
import renterio.settings.dialog.sidebar.TemplateSidebarSettingsHolder.SidebarConfirm;
import renterio.settings.dialog.sidebar.TemplateSidebarSettingsHolder.SidebarFields;

@SidebarTitle("Changed currency")
@SidebarType(SidebarTypes.warning)
@SidebarLink(CupLanguageSettingsHolder.class)
@SidebarConfirm
public class CupCurrencySidebarSettingsHolder extends TemplateSidebarSettingsHolder<CupTemplate, CupModel> {

    public CupCurrencySidebarSettingsHolder(SuperModel supermodel) {
        super(supermodel.cupModel());
    }

    @Override
    @SidebarFields({"currency"})
    public boolean catchChanged(CupTemplate template, boolean isCaught) {
        // Every currency edit is caught; no comparison with the previous value is made here.
        return true;
    }

    @Override
    public String getMessage(Collection<CupTemplate> caughtTemplates) {
        // The name is read from the first caught template as the "name" entry of its currency's
        // name map, which requires a non-null currency.
        return common.T.T("Confirm that you want to change the currency of the tournament to X", Util.first(caughtTemplates).currency.getName().get("name"));
    }

    @Override
    public String getBullet(CupTemplate template) {
        return null;
    }
}
