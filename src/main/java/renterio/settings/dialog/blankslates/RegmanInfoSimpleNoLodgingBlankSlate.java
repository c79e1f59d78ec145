/*
 * Registers a static page about the registration system at path Anmälningar, loaded from
 * blankslates/regman_simple_nolodging.html and shown only with the regman permission. Its module
 * rule requires simple and excludes lodging, the reverse of RegmanInfoBlankSlate, which uses the
 * same path and title. It registers no model and ignores every page action.
 */
package renterio.settings.dialog.blankslates;

import modules.cup.iface.Cup;

import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.blankslates.base.HTMLBlankSlateURL;
import renterio.settings.dialog.blankslates.base.HTMLSettingsBlankSlate;
import renterio.settings.dialog.blankslates.base.SettingsBlankSlateListener;
import renterio.settings.dialog.models.SuperModel;

@SettingsPath("Anmälningar")
@SettingsTitle("Anmälningssystemet")
@SettingsPermission(value = Cup.Resources.regman)
@HTMLBlankSlateURL("blankslates/regman_simple_nolodging.html")
@SettingsRequireModule(value = Cup.Modules.simple, not = Cup.Modules.lodging)
public class RegmanInfoSimpleNoLodgingBlankSlate extends HTMLSettingsBlankSlate {

	public RegmanInfoSimpleNoLodgingBlankSlate(SuperModel supermodel) {
		super(supermodel);
	}

	@Override
	public void register(SuperModel supermodel) {

	}

	@Override
	protected void handleAction(String action, SuperModel model, SettingsBlankSlateListener listener) {

	}

}
