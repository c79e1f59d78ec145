/*
 * Builds a team-type page that edits the name and a tall multilingual text area of the selected
 * TeamTypeTemplate. The text area is bound to the "description" property. Both controls bind to
 * the template from the shared team types model, so a name changed here is the same name shown on
 * the main team-type page.
 */
package renterio.settings.dialog.holders.regman;

import common.T;

import modules.cup.iface.Cup.Modules;
import modules.cup.iface.Cup.Resources;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;

import renterio.InputGrid;
import renterio.LangTextArea;
import renterio.LangTextField;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.TeamTypesModel.TeamTypeTemplate;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsTitle("Lagtyper")
@SettingsTags({"Boende", "Lokala lag"})
@SettingsPath("Anmälningar/Boende & mat/Lagtyper/Beskrivning")
@SettingsPermission({Resources.regman, Resources.cupAdmin})
@SettingsHolder.Multi
@SettingsRequireModule(Modules.lodging)
public class TeamTypesTOSSettingsHolder extends ViewerSettingsHolder<TeamTypeTemplate> {
	// Uses the same supermodel.teamTypesModel() as the other team-type holders.
	public TeamTypesTOSSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.teamTypesModel());
	}

	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
		// The name is bound again here, so it can be edited from this page as well.
		LangTextField name = inputGrid.createInputControl(T.T("Namn:"), LangTextField.class, SWT.BORDER);
		register(ControlRegistrationBuilder.langText(name)
				.bindTo("name"));
		
		// The label is placed above the area. The GridData cast fixes the height at 250 and relies
		// on the grid giving its children GridData.
		LangTextArea description = inputGrid.createVerticalInputControl(
				T.T("Beskrivning av lagtypen:"), LangTextArea.class, 0, 
				false);
		((GridData)description.getLayoutData()).heightHint = 250;
		// Binds to "description", while the page titled for terms binds to "tos".
		register(ControlRegistrationBuilder.langText(description)
				.bindTo("description"));
	}
}
