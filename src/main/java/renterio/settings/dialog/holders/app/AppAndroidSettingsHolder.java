/*
 * Settings page with one text field that binds the app's Android package name to the "androidName"
 * field of the app template, shown only when the app module is present.
 */
package renterio.settings.dialog.holders.app;

import common.T;

import modules.cup.iface.Cup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.AppModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsPath("Cup/Turneringsapp")
@SettingsTags({"Smarthone","iPhone","Android"})
@SettingsTitle("[GUD] Android")
@SettingsRequireModule(Cup.Modules.app)
public class AppAndroidSettingsHolder extends ViewerSettingsHolder<AppModel.AppTemplate> {

    public AppAndroidSettingsHolder(SuperModel model) {
        // Uses the app sub-model of the SuperModel, which the iPhone page also edits.
        super(model, model.appModel());
    }

    @Override protected void doBuildUI(SuperModel model,InputGrid grid) {
        
        Text androidName=grid.createInputControl(T.T("Package name:"),Text.class,SWT.BORDER);
        register(ControlRegistrationBuilder.text(androidName).bindTo("androidName"));
    }

}
