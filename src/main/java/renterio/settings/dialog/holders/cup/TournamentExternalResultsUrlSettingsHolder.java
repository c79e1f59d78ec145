/*
 * Builds a god-level settings page with a single text field for a tournament's external results
 * page address, bound to externalResultsUrl in TournamentTemplate.
 */
package renterio.settings.dialog.holders.cup;

import common.T;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.TournamentModel;
import renterio.settings.dialog.models.TournamentModel.TournamentTemplate;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsPath("Cup/Webben [GUD]")
@SettingsTags({"Hemsida", "Länkar" })
@SettingsTitle("Extern resultatsida [GUD]")
public class TournamentExternalResultsUrlSettingsHolder extends ViewerSettingsHolder<TournamentTemplate> {
    public TournamentExternalResultsUrlSettingsHolder(SuperModel superModel) {
        super(superModel, superModel.model(TournamentModel.class));
    }
    
    @Override
    protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
        {
            // Created through the holder's own createInputControl rather than the inputGrid
            // parameter, unlike the other holders here. Nothing checks the address format.
            Text externalResultsUrl = createInputControl(T.T("Extern resultatsida:"), Text.class, SWT.BORDER);
            // The help text says the field mainly serves multisport cups with sports that are not
            // supported, and that for now it only shows an external link in the app.
            register(ControlRegistrationBuilder.text(externalResultsUrl).bindTo("externalResultsUrl").help("Huvudsakligen för multisportcuper som har sporter som vi inte stödjer. \nVisar en extern länk i appen.\nGör just nu ingenting mer."));
        }
    }
}
