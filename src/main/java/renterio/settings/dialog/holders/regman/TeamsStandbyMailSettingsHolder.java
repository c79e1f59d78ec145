/*
 * Builds a mail settings page with a single checkbox bound to "shouldSendStandbyNotice" on the
 * template from TeamsStandbyMailModel. Its settings path, tags and title are the same as the
 * approved-team mail holder's.
 */
package renterio.settings.dialog.holders.regman;

import modules.cup.iface.Cup.Resources;
import modules.cup.iface.Edition;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;

import renterio.InputGrid;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.TeamsStandbyMailModel;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsPath("Mailutskick/Godkända lag")
@SettingsTags("Mail")
@SettingsTitle("Mailutskick")
@SettingsPermission({Resources.regman, Resources.cupAdmin})
public class TeamsStandbyMailSettingsHolder extends ViewerSettingsHolder<TeamsStandbyMailModel.TeamsStandbyMailTemplate> {
	private Edition edition;

	// The model is looked up by class from the supermodel, and the current edition is kept in a
	// field.
	public TeamsStandbyMailSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.model(TeamsStandbyMailModel.class));
		edition = supermodel.getEdition();
	}

	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
		// The checkbox uses an empty grid label and puts its text on the button itself.
		Button shouldSendStandbyNotice = inputGrid.createInputControl("", Button.class, SWT.CHECK);
		shouldSendStandbyNotice.setText(common.T.T("Skicka mail till lagen när de hamnar på reservlista"));
		register(ControlRegistrationBuilder.button(shouldSendStandbyNotice)
				.bindTo("shouldSendStandbyNotice"));
	}

}
