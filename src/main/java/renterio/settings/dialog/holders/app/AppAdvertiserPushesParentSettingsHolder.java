/*
 * Defines a settings page at the advertiser push path with a blank title, backed by the
 * AdvertisersModel taken from the super model. Its doBuildUI adds no controls, so the page
 * contributes only what its annotations declare: path, permissions, empty-selection strategy and
 * the advertisers module requirement.
 */
package renterio.settings.dialog.holders.app;

import modules.cup.iface.Cup;

import renterio.InputGrid;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.EmptySelectionStrategy;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.AdvertisersModel;
import renterio.settings.dialog.models.SuperModel;

@SettingsHolder.Multi
@SettingsTitle("")
@SettingsPath("Cup/Turneringsapp/Annonsörer/Push")
@SettingsPermission({Cup.Resources.regman, Cup.Resources.cupAdmin})
@EmptySelectionStrategy(EmptySelectionStrategy.EmptySelectionStrategies.HIDE)
@SettingsRequireModule(Cup.Modules.advertisers)
public class AppAdvertiserPushesParentSettingsHolder extends ViewerSettingsHolder<AdvertisersModel.AdvertisersModelTemplate>
{
    public AppAdvertiserPushesParentSettingsHolder (SuperModel supermodel)
    {
        // The same model class as the offers parent holder is fetched, so both parent pages work
        // over AdvertisersModel.
        super(supermodel, supermodel.model(AdvertisersModel.class));
    }

    // Nothing is added to the input grid, and no control is registered for binding.
    @Override
    protected void doBuildUI (SuperModel supermodel, InputGrid inputGrid)
    {
    }
}
