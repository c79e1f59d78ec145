/*
 * Builds a page with one language-aware text field bound to the app template's "rss" property,
 * sharing the app model with the other app holders. The annotations place it under
 * Cup/Turneringsapp and require the app module. Unlike the general app page, it declares no
 * permission annotation.
 */
package renterio.settings.dialog.holders.app;

import common.T;

import modules.cup.iface.Cup;

import org.eclipse.swt.SWT;

import renterio.InputGrid;
import renterio.LangTextField;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.AppModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsTags({"RSS", "Nyheter"})
@SettingsTitle("[GUD] Nyheter via RSS")
@SettingsRequireModule(Cup.Modules.app)
@SettingsPath("Cup/Turneringsapp")
public class AppRssSettingsHolder extends ViewerSettingsHolder<AppModel.AppTemplate> {

    public AppRssSettingsHolder(SuperModel supermodel) {
        super(supermodel, supermodel.appModel());
    }

    @Override
    protected void doBuildUI(final SuperModel supermodel, InputGrid inputGrid) {
        LangTextField rssFeeds = inputGrid.createInputControl(T.T("RSS-flöde"), LangTextField.class, SWT.BORDER);
        // Text from the field goes straight to the "rss" property through the registered binding;
        // no parsing happens here.
        register(ControlRegistrationBuilder.langText(rssFeeds).bindTo("rss"));
    }
}
