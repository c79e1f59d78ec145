/*
 * Builds the settings page that picks which products can be booked from the club registration
 * form. A CheckboxCombo lists the entries of the SuperModel's products model and binds the
 * selection to "bookableProductsInForm" on the shared RegClubFormSettingsModel template. The page
 * needs the jregp module and the regman or cupAdmin resource.
 */
package renterio.settings.dialog.holders.regman;

import static renterio.settings.object.ControlRegistrationBuilder.checkboxCombo;

import common.T;

import modules.cup.iface.Cup;

import org.eclipse.swt.SWT;

import renterio.CheckboxCombo;
import renterio.InputGrid;
import renterio.settings.SettingsModelLabelProvider;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.RegClubFormSettingsModel;
import renterio.settings.dialog.models.regman.RegClubFormSettingsModel.RegClubFormSettingsTemplate;
import renterio.settings.dialog.viewer.TemplateContentProvider;

@SettingsPath("Anmälningar/Anmälningsformulär")
@SettingsTitle("Boka produkter i anmälningsformuläret")
@SettingsPermission({ Cup.Resources.regman, Cup.Resources.cupAdmin })
@SettingsRequireModule(Cup.Modules.jregp)
public class RegClubFormProductsSettingsHolder extends
        ViewerSettingsHolder<RegClubFormSettingsTemplate> {

    public RegClubFormProductsSettingsHolder(SuperModel supermodel) {
        super(supermodel, supermodel.model(RegClubFormSettingsModel.class));
    }

    @Override
    protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
        // The CheckboxCombo allows several products to be ticked at once.
        CheckboxCombo categories = inputGrid.createInputViewer(
                T.T("Produkter:"), CheckboxCombo.class, SWT.NONE);
        categories.setContentProvider(new TemplateContentProvider());
        // The label provider is built over the products model and this same combo, and gets two
        // extra captions: "all products" and "disabled".
        categories.setLabelProvider(new SettingsModelLabelProvider<>(supermodel
                .productsModel(), categories, T.T("Alla produkter"), T
                .T("Inaktiverat")));
        // The input is the products model itself, which TemplateContentProvider turns into the
        // list of entries.
        categories.setInput(supermodel.productsModel());
        register(checkboxCombo(categories).bindTo("bookableProductsInForm"));
    }

    // This override does not call super.register, so the holder is registered only through
    // supermodel.register against the products model.
    @Override
    public void register(SuperModel supermodel) {
        supermodel.register(this, supermodel.productsModel());
    }
}
