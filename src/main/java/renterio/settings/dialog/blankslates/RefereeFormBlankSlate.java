/*
 * Offers an HTML blank slate for the referee form settings while referees are off, and lets the
 * page turn them on with registration open or closed. It requires the referee module and reads and
 * writes the first template of RefereeFormSettingsModel. While useReferees is false it claims
 * focus, hides the holder's children and blocks switching away.
 */
package renterio.settings.dialog.blankslates;

import modules.cup.iface.Cup;

import renterio.settings.dialog.annotations.SettingsPathFromHolder;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.blankslates.base.HTMLBlankSlateURL;
import renterio.settings.dialog.blankslates.base.HTMLSettingsBlankSlate;
import renterio.settings.dialog.blankslates.base.SettingsBlankSlateListener;
import renterio.settings.dialog.holders.regman.referee.RefereeFormSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.RefereeFormSettingsModel;

@SettingsPathFromHolder(RefereeFormSettingsHolder.class)
@HTMLBlankSlateURL("blankslates/refereeform.html")
@SettingsRequireModule(value = Cup.Modules.referee)
public class RefereeFormBlankSlate extends HTMLSettingsBlankSlate {

	public RefereeFormBlankSlate(SuperModel supermodel) {
		super(supermodel);
	}

	@Override
	public void register(SuperModel supermodel) {
		supermodel.register(this, supermodel.model(RefereeFormSettingsModel.class));
	}

	@Override
	public boolean shouldGrabFocus() {
		RefereeFormSettingsModel model = supermodel.model(RefereeFormSettingsModel.class);
		// get(0) assumes the model holds at least one template; an empty list throws
		// IndexOutOfBoundsException.
		RefereeFormSettingsModel.RefereeFormSettingsTemplate template = model.getCurrent().get(0);
		return !template.useReferees;
	}

	@Override
	public boolean maySwitchTo() {
		// Switching to this page is allowed whatever the model state.
		return true;
	}

	@Override
	public boolean maySwitchFrom() {
		// Leaving is blocked while useReferees is false, so the user stays here until one of the
		// start actions turns referees on.
		return !shouldGrabFocus();
	}

	@Override
	public boolean hideChildren() {
		// Children are hidden under the same condition as focus, so they appear once useReferees
		// becomes true.
		return shouldGrabFocus();
	}

	@Override
	protected void handleAction(String action, SuperModel supermodel, SettingsBlankSlateListener listener) {
		// This prefix must be tested before plain start: start+registration also begins with start
		// and would otherwise take the branch that closes registration.
		if (action.startsWith("start+registration")) {
			RefereeFormSettingsModel model = supermodel.model(RefereeFormSettingsModel.class);
			RefereeFormSettingsModel.RefereeFormSettingsTemplate template = model.getCurrent().get(0);
			template.useReferees = true;
			template.registrationOpen = true;
			model.handleSingleChange(template);
			listener.showPath(""); // Goto top node (which will be just what is being configured)
		} else if (action.startsWith("start")) {
			RefereeFormSettingsModel model = supermodel.model(RefereeFormSettingsModel.class);
			RefereeFormSettingsModel.RefereeFormSettingsTemplate template = model.getCurrent().get(0);
			template.useReferees = true;
			template.registrationOpen = false;
			model.handleSingleChange(template);
			listener.showPath(""); // Goto top node (which will be just what is being configured)
		}
	}
}
