/*
 * Warns, and asks for confirmation, when an edit to the form's standby or team count strategy
 * leaves standby on Automatic. Its link points to the team count settings holder.
 */
package renterio.settings.dialog.sidebar.standby;

import java.util.Collection;

import modules.regman.iface.RegClubForm;

import renterio.settings.dialog.holders.regman.RegClubFormTeamCountSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.RegClubFormSettingsModel;
import renterio.settings.dialog.sidebar.SidebarSettingsHolder;
import renterio.settings.dialog.sidebar.TemplateSidebarSettingsHolder;

@SidebarSettingsHolder.SidebarTitle("Automatiska reservlistor")
@SidebarSettingsHolder.SidebarType(SidebarSettingsHolder.SidebarTypes.warning)
@SidebarSettingsHolder.SidebarLink(RegClubFormTeamCountSettingsHolder.class)
@TemplateSidebarSettingsHolder.SidebarConfirm
public class AutomaticStandbySidebarSettingsHolder extends 
		TemplateSidebarSettingsHolder<RegClubFormSettingsModel.RegClubFormSettingsTemplate, RegClubFormSettingsModel> {
	
	public AutomaticStandbySidebarSettingsHolder(SuperModel model) {
		super(model.model(RegClubFormSettingsModel.class));
	}

	/**
	 * Consulted for edits to the two listed fields, and it judges only the edited value: any such
	 * edit that ends on Automatic is caught. For example, changing only the team count strategy
	 * while standby stays Automatic is caught. Leaving Automatic for another standby strategy is
	 * not.
	 */
	@Override
	@TemplateSidebarSettingsHolder.SidebarFields({"standbyStrategy", "teamCountStrategy"})
	public boolean catchChanged(RegClubFormSettingsModel.RegClubFormSettingsTemplate template,
			boolean isCaught) {
		return template.standbyStrategy == RegClubForm.StandbyStrategy.Automatic;
	}

	@Override
	public String getMessage(
			Collection<RegClubFormSettingsModel.RegClubFormSettingsTemplate> caughtTemplates) {
		return common.T.T("Du har ändrat i inställningar som kommer leda till att reservlistorna i alla dina klasser kommer räknas om. Om det finns fler anmälda lag än maxgränsen kommer dessa placeras i reservlistor. Däremot kommer inte godkända lag att tas bort. Lagen prioriteras i anmälningsordning. Bekräfta att du vill fortsätta:");
	}

	@Override
	public String getBullet(RegClubFormSettingsModel.RegClubFormSettingsTemplate template) {
		// No per-item bullet: the message alone covers every category, because the recount applies
		// to all of them.
		return null;
	}
	
}
