/*
 * Admin-titled page that requires the lodging module and shares its path, tags and title with
 * DeprecatedLodgingFormSettingsHolder. It holds one checkbox bound to
 * shouldRequireParticipantRegistration in RegClubFormSettingsModel.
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
import renterio.settings.dialog.models.regman.RegClubFormSettingsModel;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsPath("Anmälningar/Boende & mat")
@SettingsTags("Boende")
@SettingsTitle("Enbart för admins")
@SettingsRequireModule(Cup.Modules.lodging)
public class DeprecatedRegClubFormSettingsHolder extends ViewerSettingsHolder<RegClubFormSettingsModel.RegClubFormSettingsTemplate> {

    public DeprecatedRegClubFormSettingsHolder(SuperModel supermodel) {
        super(supermodel, supermodel.model(RegClubFormSettingsModel.class));
    }

    @Override
    protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
        // Like the lodging page, the label is the untranslated property name with a question mark.
        // The checkbox writes the flag directly to the model property of the same name.
        Button shouldRequireParticipantRegistration = inputGrid.createInputControl("shouldRequireParticipantRegistration?", Button.class, SWT.CHECK);
        register(ControlRegistrationBuilder.button(shouldRequireParticipantRegistration).bindTo("shouldRequireParticipantRegistration"));
    }

}
