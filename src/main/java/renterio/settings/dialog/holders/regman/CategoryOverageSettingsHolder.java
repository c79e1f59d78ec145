/*
 * Builds the settings page for overage exceptions: a viewer over the overage model's templates,
 * with a form of two checkboxes and a spinner, each bound to a template property. The page is
 * offered only to cups whose alpha name is on a fixed list.
 */
package renterio.settings.dialog.holders.regman;

import common.Util;

import modules.cup.iface.Cup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Spinner;

import renterio.InputGrid;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoryOverageModel;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsHolder.Multi
@SettingsPath(value="Anmälningar/Klasser/Dispenser")
@SettingsTags(value="Dispenser")
@SettingsTitle(value="Inställningar")
@SettingsPermission(value={Cup.Resources.regman, Cup.Resources.cupAdmin})
public class CategoryOverageSettingsHolder extends ViewerSettingsHolder<CategoryOverageModel.CategoryOverageTemplate> {

    public CategoryOverageSettingsHolder(SuperModel supermodel) {
        super(supermodel, supermodel.overageModel());
    }

    // An alpha name that is not on the list returns false whatever the user's rights. For a listed
    // name, the superclass permission check decides, which takes in the resources given in the
    // class annotation.
    @Override
    public boolean hasPermission() {
        // Overage settings are only offered for these cups
        String alpha = this.supermodel.getCup().getAlphaName();
        if (Util.list("gothiaib", "gothiacupchina", "gothia", "partille").contains(alpha)) {
            return super.hasPermission();
        }
        return false;
    }

    @Override
    protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
        // The checkbox text is set after registration; the label passed to the grid is empty, so
        // the checkbox's own text is its only caption.
        Button augustRulesEnabled = inputGrid.createInputControl("", Button.class, SWT.CHECK);
        this.register(ControlRegistrationBuilder.button(augustRulesEnabled).bindTo("augustRulesEnabled"));
        augustRulesEnabled.setText(common.T.T("Tillåt augustiregler"));
        // Bound to exceptionMax, this spinner sets how many overage players a team may have.
        Spinner exceptionMax = inputGrid.createInputControl(common.T.T("Max antal överåriga:"), Spinner.class, SWT.BORDER);
        this.register(ControlRegistrationBuilder.spinner(exceptionMax).bindTo("exceptionMax"));
        Button mustRequest = inputGrid.createInputControl("", Button.class, SWT.CHECK);
        this.register(ControlRegistrationBuilder.button(mustRequest).bindTo("mustRequest"));
        mustRequest.setText(common.T.T("Lagen måste lova att det fått godkännande"));
    }
}
