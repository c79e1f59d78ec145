/*
 * Builds the settings page where an admin names the app's tabs and sees its install counts,
 * editing the template held by the super model's app model. Each control is created on the input
 * grid and then registered with a binding to a named template property, so the base viewer holder
 * carries values between widgets and the template. The offers tab field exists only for cups that
 * use "advertisers". The annotations tie the page to the cupAdmin permission, the app module and
 * the Cup/Turneringsapp path.
 */
package renterio.settings.dialog.holders.app;

import common.T;

import modules.cup.iface.Cup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.LangTextField;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.AppModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ControlRegistrationBuilder;

/**
 * Settings for Cup.app. Displays general app settings, such as what the tabs should be called.
 */
@SettingsTags({"Smarthone", "iPhone", "Android"})
@SettingsTitle("Inställningar")
@SettingsPermission(Cup.Resources.cupAdmin)
@SettingsRequireModule(Cup.Modules.app)
@SettingsPath("Cup/Turneringsapp")
public class AppGeneralSettingsHolder extends ViewerSettingsHolder<AppModel.AppTemplate> {

    public AppGeneralSettingsHolder(SuperModel supermodel) {
        // Uses the app model as the source of the template being edited; the RSS and push test
        // holders in this package pass the same model.
        super(supermodel, supermodel.appModel());
    }

    @Override
    protected void doBuildUI(final SuperModel supermodel, InputGrid inputGrid) {
        final LangTextField sponsorTabTitle = inputGrid.createInputControl(T.T("Titel för sponsorflik:"), LangTextField.class, SWT.BORDER);
        // The help text promises a default title when the field is left empty; no such fallback
        // happens in this holder, only the binding to sponsorTabTitle.
        register(ControlRegistrationBuilder.langText(sponsorTabTitle).bindTo("sponsorTabTitle").help(T
                .T("Sponsorfliken visas bara om du lägger in sponsorer. Du kan ange titeln på sponsorfliken här. Om du lämnar fältet tomt kommer vi att visa 'Sponsorer' som standard")));
        LangTextField newsTabTitle = inputGrid.createInputControl(T.T("Titel för nyhetsflik:"), LangTextField.class, SWT.BORDER);
        register(ControlRegistrationBuilder.langText(newsTabTitle).bindTo("newsTabTitle"));
        // Checked each time the UI is built, so for cups without advertisers neither the offers
        // field nor its offersTabTitle binding exists.
        if (supermodel.getCup().uses("advertisers")) {
            LangTextField offersTabTitle = inputGrid.createInputControl(T.T("Titel för erbjudandeflik:"), LangTextField.class, SWT.BORDER);
            register(ControlRegistrationBuilder.langText(offersTabTitle).bindTo("offersTabTitle"));
        }
        LangTextField mapTabTitle = inputGrid.createInputControl(T.T("Titel för kartflik:"), LangTextField.class, SWT.BORDER);
        register(ControlRegistrationBuilder.langText(mapTabTitle).bindTo("mapTabTitle"));

        LangTextField groupsTabTitle = inputGrid.createInputControl(T.T("Titel för gruppflik:"), LangTextField.class, SWT.BORDER);
        register(ControlRegistrationBuilder.langText(groupsTabTitle).bindTo("groupsTabTitle"));

        // Separates the editable tab titles from the read-only counters below.
        inputGrid.createSeparator();

        Text appleInstalls = inputGrid.createInputControl(T.T("Apple installs:"), Text.class, SWT.BORDER);
        // Install counts are bound as integers but registered disabled, so they can be read here
        // and not edited; the same applies to the Android count.
        register(ControlRegistrationBuilder.intText(appleInstalls).bindTo("appleInstalls").disable());
        Text androidInstalls = inputGrid.createInputControl(T.T("Android installs:"), Text.class, SWT.BORDER);
        register(ControlRegistrationBuilder.intText(androidInstalls).bindTo("androidInstalls").disable());
    }
}
