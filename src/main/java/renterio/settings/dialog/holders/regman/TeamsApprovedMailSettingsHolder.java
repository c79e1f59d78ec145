/*
 * Builds the mail settings page for approved teams. A top checkbox binds
 * "shouldSendApprovalConfirmation". Below it, an indented group with a help-capable grid holds a
 * checkbox bound to "shouldSendEconomyInfoInTeamsApproved". That checkbox is tied through
 * requireThat to the first one being true.
 */
package renterio.settings.dialog.holders.regman;

import modules.cup.iface.Cup.Resources;
import modules.cup.iface.Edition;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;

import renterio.Group;
import renterio.InputGrid;
import renterio.settings.InputGridWithHelp;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.TeamsApprovedMailModel;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsPath("Mailutskick/Godkända lag")
@SettingsTags("Mail")
@SettingsTitle("Mailutskick")
@SettingsPermission({Resources.regman, Resources.cupAdmin})
public class TeamsApprovedMailSettingsHolder extends ViewerSettingsHolder<TeamsApprovedMailModel.TeamsApprovedMailTemplate> {
	private Edition edition;

	// The model is looked up by class from the supermodel. The current edition is kept in a field.
	public TeamsApprovedMailSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.model(TeamsApprovedMailModel.class));
		edition = supermodel.getEdition();
	}

	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
		Button shouldSendApprovalConfirmation = inputGrid.createInputControl("", Button.class, SWT.CHECK);
		shouldSendApprovalConfirmation.setText(common.T.T("Skicka mail till lagen när ni godkänner dem"));
		register(ControlRegistrationBuilder.button(shouldSendApprovalConfirmation)
				.bindTo("shouldSendApprovalConfirmation")
				.help(common.T.T("Ni måste godkänna alla lag som anmäler sig innan de får delta. Ifall denna rutan är iklickad skickar CupManager automatiskt ut ett mail till lagen när de blivit godkända av er")));

		// inputGrid is replaced by an indented child grid, so the group below is indented under
		// the first checkbox.
		inputGrid = inputGrid.createIndentedInputGrid();
		Group group = inputGrid.createInputControl("NO LABEL", Group.class, 0);
		group.setText(common.T.T("Bekräftelsemail"));
		// The group body is an InputGridWithHelp. bindHelp connects it to the indented outer grid.
		InputGridWithHelp ig = group.createBody(InputGridWithHelp.class, 0);
		ig.bindHelp(inputGrid);

		Button shouldSendEconomyInfoInTeamsApproved = ig.createInputControl("", Button.class, SWT.CHECK);
		shouldSendEconomyInfoInTeamsApproved.setText(common.T.T("Inkludera betalningsinformationen i mailet till godkända lag"));
		// This checkbox depends on "shouldSendApprovalConfirmation" being true.
		register(ControlRegistrationBuilder.button(shouldSendEconomyInfoInTeamsApproved)
				.bindTo("shouldSendEconomyInfoInTeamsApproved")
				.requireThat("shouldSendApprovalConfirmation", true)
				.help("..."));
	}

}
