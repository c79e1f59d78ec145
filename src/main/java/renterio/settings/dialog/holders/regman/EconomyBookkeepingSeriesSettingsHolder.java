/*
 * Builds the settings page for categorising bookkeeping verifications, with four input controls.
 * Each control is bound by name to a field of BookkeepingSettingsModel's template. The annotations
 * place the page under the bookkeeping path and give it search tags. They also require the
 * bookkeeping module and the regman or cupAdmin permission. The base class calls doBuildUI to
 * create and register the controls on the given grid.
 */
package renterio.settings.dialog.holders.regman;

import common.T;

import modules.cup.iface.Cup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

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
@SettingsTags(value={"Hämtställe","Projekt","Kostnadsställe"})
@SettingsTitle("Kategorisering av verifieringar")
@SettingsRequireModule(Cup.Modules.bookkeeping)
@SettingsPermission({Cup.Resources.regman,Cup.Resources.cupAdmin})
public class EconomyBookkeepingSeriesSettingsHolder extends ViewerSettingsHolder<BookkeepingSettingsModel.BookkeepingSettingsTemplate> {

    public EconomyBookkeepingSeriesSettingsHolder(SuperModel supermodel) {
        // The generic parameter BookkeepingSettingsTemplate and this model class belong together.
        // The VAT and write-off holders use the same pair and edit the same model.
        super(supermodel, supermodel.model(BookkeepingSettingsModel.class));
    }

    
    @Override
    protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {

        Spinner cupDimensionNumber = inputGrid.createInputControl(T.T("Dimensionsnummer:"),Spinner.class,SWT.BORDER);
        // Only the two dimension fields get defaults: 1 for the spinner and the text
        // Kostnadsställe for the name. The cup number and cup name are registered without a
        // defaultValue.
        register(ControlRegistrationBuilder.spinner(cupDimensionNumber).bindTo("cupDimensionNumber").defaultValue(1));

        Text cupDimensionName = inputGrid.createInputControl(T.T("Dimensionsnamn:"),Text.class,SWT.BORDER);
        register(ControlRegistrationBuilder.text(cupDimensionName).bindTo("cupDimensionName").defaultValue("Kostnadsställe"));

        Text cupBookkeepingNumber = inputGrid.createInputControl(T.T("Cupnummer:"),Text.class,SWT.BORDER);
        register(ControlRegistrationBuilder.text(cupBookkeepingNumber).bindTo("cupBookkeepingNumber"));

        Text cupBookkeepingName = inputGrid.createInputControl(T.T("Cupnamn:"),Text.class,SWT.BORDER);
        register(ControlRegistrationBuilder.text(cupBookkeepingName).bindTo("cupBookkeepingName"));
    }
}
