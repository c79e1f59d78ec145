/*
 * Builds the settings form for a single advertiser location. The constructor hands the base viewer
 * holder the AdvertiserLocationsModel, which it gets from the shared SuperModel by class.
 * doBuildUI then adds a name field and a taller description area to the input grid. Each control
 * is registered with a binding to a named property of the model template, so moving values between
 * controls and model is left to the registration and holder machinery. The class annotations
 * supply the settings path, add/remove button labels, permissions and required module.
 */
package renterio.settings.dialog.holders.app;

import static common.T.T;

import modules.cup.iface.Cup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;

import renterio.InputGrid;
import renterio.LangTextArea;
import renterio.LangTextField;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.AddRemove;
import renterio.settings.dialog.annotations.EmptySelectionStrategy;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.AdvertiserLocationsModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsHolder.Multi
@AddRemove({"Ny plats", "Ta bort"})
@SettingsTitle("Beskrivning av plats")
@SettingsPath("Cup/Turneringsapp/Annonsörer/Platser")
@EmptySelectionStrategy(EmptySelectionStrategy.EmptySelectionStrategies.HIDE)
@SettingsPermission({Cup.Resources.regman, Cup.Resources.cupAdmin})
@SettingsRequireModule(Cup.Modules.advertisers)
public class AppAdvertiserLocationSettingsHolder extends ViewerSettingsHolder<AdvertiserLocationsModel.AdvertiserLocationsModelTemplate>
{
    public AppAdvertiserLocationSettingsHolder (SuperModel supermodel)
    {
        // The model is looked up on the super model by its class before the base constructor
        // receives it.
        super(supermodel, supermodel.model(AdvertiserLocationsModel.class));
    }

    @Override
    protected void doBuildUI (SuperModel supermodel, InputGrid inputGrid)
    {
        // Namn
        LangTextField name = inputGrid.createInputControl(T("Namn:"), LangTextField.class, SWT.BORDER);
        // The name field is bound to the template property "name", so renaming that property means
        // changing this string too.
        register(ControlRegistrationBuilder.langText(name).bindTo("name"));

        // Beskrivning
        LangTextArea description = inputGrid.createVerticalInputControl(T("Beskrivning:"), LangTextArea.class, 0, false);
        ((GridData) description.getLayoutData()).heightHint = 250;
        register(ControlRegistrationBuilder.langText(description).bindTo("description"));
    }
}
