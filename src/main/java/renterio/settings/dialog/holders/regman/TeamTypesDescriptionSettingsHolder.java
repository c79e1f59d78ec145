/*
 * Builds the settings page that edits one multilingual text per team type template. It uses a tall
 * text area bound to the template's "tos" property, on the team types model shared with the other
 * team-type holders.
 */
package renterio.settings.dialog.holders.regman;

import common.T;

import modules.cup.iface.Cup.Modules;
import modules.cup.iface.Cup.Resources;

import org.eclipse.swt.layout.GridData;

import renterio.InputGrid;
import renterio.LangTextArea;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.TeamTypesModel.TeamTypeTemplate;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsTitle("Lagtyper - Terms of service")
@SettingsPath("Anmälningar/Boende & mat/Lagtyper/Terms of service")
@SettingsPermission({Resources.regman, Resources.cupAdmin})
@SettingsHolder.Multi
@SettingsRequireModule(Modules.lodging)
public class TeamTypesDescriptionSettingsHolder extends ViewerSettingsHolder<TeamTypeTemplate> {
	// Uses supermodel.teamTypesModel() as the viewer model, the same model the other team-type
	// holders in this package pass.
	public TeamTypesDescriptionSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.teamTypesModel());
	}

	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
		// The text area is created with its label above it. Its layout data is cast to GridData to
		// fix its height at 250, so the cast relies on the grid using GridData for its children.
		LangTextArea description = inputGrid.createVerticalInputControl(
				T.T("Avtal man måste godkänna:"), LangTextArea.class, 0, 
				false);
		((GridData)description.getLayoutData()).heightHint = 250;
		// The area is bound to "tos", not "description".
		register(ControlRegistrationBuilder.langText(description)
				.bindTo("tos"));
	}
}
