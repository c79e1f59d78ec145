/*
 * Builds the team account settings page on the registration-form settings template. It binds the
 * starting registration number, whether clubs may edit their teams, whether they may change a
 * team's type, and how they may remove teams. The last two settings declare that they require
 * mayEditTeams to be true. An individual special-food flag is added only when
 * HierarchyGuard.isGod() holds at the time the page is built.
 */
package renterio.settings.dialog.holders.regman;

import common.T;
import common.privileges.HierarchyGuard;

import modules.cup.iface.Cup.Resources;
import modules.regman.impl.forms.team.TeamSubFormImpl.TeamSelfRemovalStrategy;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Spinner;

import renterio.InputGrid;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.label.EnumLabelProvider;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.RegClubFormSettingsModel;
import renterio.settings.dialog.models.regman.RegClubFormSettingsModel.RegClubFormSettingsTemplate;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsPath("Anmälningar/Lagkontot")
@SettingsTags({})
@SettingsTitle("Lagkontot")
@SettingsPermission({Resources.regman, Resources.cupAdmin})
public class RegClubEditFormSettingsHolder extends ViewerSettingsHolder<RegClubFormSettingsTemplate> {

	public RegClubEditFormSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.model(RegClubFormSettingsModel.class));
	}


	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {

		Spinner registrationNumberStart = inputGrid.createInputControl(T.T("Anmälningsnummer börjar på:"), Spinner.class, SWT.BORDER);
		// The maximum must be set before the minimum. A new SWT Spinner starts with the range 0 to
		// 100 and ignores a minimum that is not below the current maximum, so setting 1000 first
		// would be dropped. The result is a range of 1000 to 8000.
		registrationNumberStart.setMaximum(8000);
		registrationNumberStart.setMinimum(1000);
		
		register(ControlRegistrationBuilder.spinner(registrationNumberStart).bindTo("registrationNumberStart"));
		
		Button mayEditTeams = inputGrid.createInputControl("", Button.class, SWT.CHECK);
		mayEditTeams.setText(T.T("Får man redigera sina lag?"));
		register(ControlRegistrationBuilder.button(mayEditTeams)
			.bindTo("mayEditTeams")
			.help(T.T("Är rutan iklickad får man redigera sina lag, dvs. redigera namn och lägga till nya lag. Man kan även ta bort lag som inte är godkända. Är rutan inte iklickad kommer man inte kunna redigera lagen alls.")));
		
		
		
		Button mayEditTeamType = inputGrid.createInputControl("", Button.class, SWT.CHECK);
		mayEditTeamType.setText(T.T("Får man redigera lagtyp på sina lag?"));
		// requireThat ties this box to mayEditTeams being true.
		register(ControlRegistrationBuilder.button(mayEditTeamType)
			.bindTo("mayEditTeamType")
			.requireThat("mayEditTeams", true)
			.help(T.T("Är rutan iklickad får lagen ändra sin lagtyp.")));
		
		
		
		// The combo is read-only, so only the enum values supplied below can be chosen, not free
		// text.
		ComboViewer teamSelfRemovalStrategyCombo = inputGrid.createInputViewer(T.T("Får man ta bort sina lag? "), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		// The combo is registered before its content provider and input are set. Its default value
		// is TeamSelfRemovalStrategy.NotApproved, and like team-type editing it depends on
		// mayEditTeams.
		register(ControlRegistrationBuilder.combo(teamSelfRemovalStrategyCombo)
			.bindTo("teamSelfRemovalStrategy")
			.requireThat("mayEditTeams", true)
			.defaultValue(TeamSelfRemovalStrategy.NotApproved));
		
		teamSelfRemovalStrategyCombo.setContentProvider(new ArrayContentProvider());
		// The labels come from each constant's description field, passed in the order Yes, No,
		// NotApproved.
		teamSelfRemovalStrategyCombo.setLabelProvider(new EnumLabelProvider(
			TeamSelfRemovalStrategy.Yes.description,
			TeamSelfRemovalStrategy.No.description,
			TeamSelfRemovalStrategy.NotApproved.description));
		// values() supplies every constant, in declaration order, as the combo's input through
		// ArrayContentProvider.
		teamSelfRemovalStrategyCombo.setInput(TeamSelfRemovalStrategy.values());
		
		
		
		// The god-only option is checked once while the UI is built. For other users
		// useIndividualSpecialFood is not editable on this page.
		if(HierarchyGuard.isGod()) {
			Button useIndividualSpecialFood = inputGrid.createInputControl("", Button.class, SWT.CHECK);
			useIndividualSpecialFood.setText(T.T("[GUD] Använd individuell specialmat?"));
							
			register(ControlRegistrationBuilder.button(useIndividualSpecialFood)
				.bindTo("useIndividualSpecialFood"));
		}
		
		
	}
	

}
