/*
 * Builds the settings page holding a single system id for the sportway module, stored as
 * "sportwaySystemId" on the shared RegClubFormSettingsModel template. Unlike the other form pages,
 * it has no @SettingsPermission annotation and requires only the sportway module.
 */
package renterio.settings.dialog.holders.regman;

import static renterio.settings.object.ControlRegistrationBuilder.text;

import modules.cup.iface.Cup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.RegClubFormSettingsModel;
import renterio.settings.dialog.models.regman.RegClubFormSettingsModel.RegClubFormSettingsTemplate;

@SettingsPath("Anmälningar/Anmälningsformulär")
@SettingsTitle("Sportway")
@SettingsRequireModule(Cup.Modules.sportway)
public class RegClubFormSportwaySettingsHolder extends
        ViewerSettingsHolder<RegClubFormSettingsTemplate> {

    public RegClubFormSportwaySettingsHolder(SuperModel supermodel) {
        super(supermodel, supermodel.model(RegClubFormSettingsModel.class));
    }

    @Override
    protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
        // A plain bordered text field; no format check is applied to the id before it is bound.
        Text sportwaySystemId = inputGrid.createInputControl(
                "Sportway system-id:", Text.class, SWT.BORDER);
        register(text(sportwaySystemId).bindTo("sportwaySystemId"));
    }

    /**
     * The override passes straight to the inherited register, keeping the default registration of
     * this holder.
     */
    @Override
    public void register(SuperModel supermodel) {
        super.register(supermodel);
    }
}
