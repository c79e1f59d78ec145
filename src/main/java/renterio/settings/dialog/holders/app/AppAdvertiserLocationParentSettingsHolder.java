/*
 * Binds the locations settings path to the advertisers model without adding any inputs. doBuildUI
 * is empty, so the inherited buildUI finds no children in its grid and hides the group. The title
 * is empty, while path, permissions, module requirement and empty-selection strategy match the
 * location address holder's annotations.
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
@SettingsPath("Cup/Turneringsapp/Annonsörer/Platser")
@SettingsPermission({Cup.Resources.regman, Cup.Resources.cupAdmin})
@EmptySelectionStrategy(EmptySelectionStrategy.EmptySelectionStrategies.HIDE)
@SettingsRequireModule(Cup.Modules.advertisers)
public class AppAdvertiserLocationParentSettingsHolder extends ViewerSettingsHolder<AdvertisersModel.AdvertisersModelTemplate> {

	public AppAdvertiserLocationParentSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.model(AdvertisersModel.class));
		
	}

	// Kept empty on purpose; any control added here would make the group visible.
	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
		
	}
	
}
