/*
 * Registers a static settings page titled Lottning, loaded from blankslates/lottning.html and
 * shown only with the planning permission.
 */
package renterio.settings.dialog.blankslates;

import modules.cup.iface.Cup;

import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.blankslates.base.HTMLBlankSlateURL;
import renterio.settings.dialog.blankslates.base.HTMLSettingsBlankSlate;
import renterio.settings.dialog.blankslates.base.SettingsBlankSlateListener;
import renterio.settings.dialog.models.SuperModel;

@SettingsPath("Lottning")
@SettingsTitle("Lottning")
@SettingsPermission(value = Cup.Resources.planning)
@HTMLBlankSlateURL("blankslates/lottning.html")
public class LottningBlankSlate extends HTMLSettingsBlankSlate {

	public LottningBlankSlate(SuperModel supermodel) {
		super(supermodel);
	}

	/**
	 * Registers no model, so no model change touches this page.
	 */
	@Override
	public void register(SuperModel supermodel) {

	}

	/**
	 * Every action from the page is ignored, so nothing in its HTML can change settings.
	 */
	@Override
	protected void handleAction(String action, SuperModel model, SettingsBlankSlateListener listener) {

	}

}
