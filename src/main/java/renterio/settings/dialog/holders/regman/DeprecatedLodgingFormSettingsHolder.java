/*
 * Admin-titled settings page that appears only when the cup uses the lodging module. It holds one
 * checkbox bound to the acceptsLodgingPromises property. The model comes from the dedicated
 * lodgingFormSettingsModel() accessor rather than from model(Class).
 */
package renterio.settings.dialog.holders.regman;

import modules.cup.iface.Cup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;

import renterio.InputGrid;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.LodgingFormSettingsModel;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsPath("Anmälningar/Boende & mat")
@SettingsTags("Boende")
@SettingsTitle("Enbart för admins")
@SettingsRequireModule(Cup.Modules.lodging)
public class DeprecatedLodgingFormSettingsHolder extends ViewerSettingsHolder<LodgingFormSettingsModel.LodgingSettingsTemplate> {

    public DeprecatedLodgingFormSettingsHolder(SuperModel supermodel) {
        super(supermodel, supermodel.lodgingFormSettingsModel());
    }

    @Override
    protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
        // The label is the raw property name followed by a question mark and is not translated
        // through T.T.
        Button acceptsLodgingPromises = inputGrid.createInputControl("acceptsLodgingPromises?", Button.class, SWT.CHECK);
        register(ControlRegistrationBuilder.button(acceptsLodgingPromises).bindTo("acceptsLodgingPromises"));
    }

}
