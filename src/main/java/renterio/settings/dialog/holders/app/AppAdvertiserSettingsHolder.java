/*
 * Settings page for tournament-app advertisers, shown only with the advertisers module and
 * cup-admin permission. Rows can be added and removed, and the Multi annotation restricts
 * selection to a single advertiser. Three controls edit the selected advertiser's name, username
 * or email, and hidden flag.
 */
package renterio.settings.dialog.holders.app;

import common.T;

import modules.cup.iface.Cup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.AddRemove;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.AdvertisersModel;
import renterio.settings.dialog.models.AdvertisersModel.AdvertisersModelTemplate;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ControlRegistrationBuilder;

/**
 * Annonsörer
 */
@SettingsPath("Cup/Turneringsapp/Annonsörer")
@SettingsTitle("Inställningar")
@SettingsPermission(Cup.Resources.cupAdmin)
@AddRemove()
@SettingsHolder.Multi(onlySelectSingle=true)
@SettingsRequireModule(Cup.Modules.advertisers)
public class AppAdvertiserSettingsHolder extends ViewerSettingsHolder<AdvertisersModelTemplate> {

    public AppAdvertiserSettingsHolder(SuperModel model) {
        // Uses the AdvertisersModel sub-model of the shared SuperModel as the rows of this page.
        super(model,model.model(AdvertisersModel.class));
    }

    @Override protected void doBuildUI(SuperModel model,InputGrid grid) {
        
        Text name=grid.createInputControl(T.T("Namn:"),Text.class,SWT.BORDER);
        register(ControlRegistrationBuilder.text(name).bindTo("name"));
        
        // The same text field holds the username and the email, bound to the single "email" field.
        Text email=grid.createInputControl(T.T("Användarnamn/epost:"),Text.class,SWT.BORDER);
        register(ControlRegistrationBuilder.text(email).bindTo("email"));
        
        Button hide=grid.createInputControl("NO LABEL",Button.class,SWT.CHECK);
        hide.setText(T.T("Göm annonsör"));
        // defaultValue(true) is passed for the "hidden" binding of the check box.
        register(ControlRegistrationBuilder.button(hide).bindTo("hidden").defaultValue(true));
    }

}
