/*
 * Error-type sidebar holder that flags a club registration form whose SuperInvite link is already
 * used by other forms. catchChanged reacts to changes of superInviteLink: it finds forms by the
 * link's hash, drops the current form, and catches the template if any forms remain. getMessage
 * repeats the lookup for a caught template and lists the remaining forms by cup and edition name.
 */
package renterio.settings.dialog.sidebar;

import common.SuperInvite;
import common.T;
import common.Util;

import java.util.Collection;
import java.util.List;

import modules.regman.iface.StandardForm;

import renterio.settings.dialog.holders.regman.RegClubFormSuperInviteSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.RegClubFormSettingsModel;
import renterio.settings.dialog.models.regman.RegClubFormSettingsModel.RegClubFormSettingsTemplate;

@SidebarSettingsHolder.SidebarTitle("SuperInvite")
@SidebarSettingsHolder.SidebarType(SidebarSettingsHolder.SidebarTypes.error)
@SidebarSettingsHolder.SidebarLink(RegClubFormSuperInviteSettingsHolder.class)
@TemplateSidebarSettingsHolder.SidebarBlock
public class SuperinviteUrlSidebarSettingsHolder extends TemplateSidebarSettingsHolder<RegClubFormSettingsTemplate, RegClubFormSettingsModel> {
	private SuperModel supermodel;
	
	public SuperinviteUrlSidebarSettingsHolder(SuperModel supermodel) {
		super(supermodel.model(RegClubFormSettingsModel.class));
		this.supermodel = supermodel;
	}

	@Override
	public String getMessage(Collection<RegClubFormSettingsTemplate> caughtTemplates) {
		// Only the first caught template's link is looked up, so the caught collection must not be
		// empty.
		List<StandardForm> forms = SuperInvite.findRegClubForms(
				SuperInvite.getSuperInviteHash(caughtTemplates.iterator().next().superInviteLink));
		// Removes the form being edited so it is not reported as a duplicate of itself.
		forms.remove(this.supermodel.getForm());
		
		String formsString = "";
		// Each form adds its cup name, a space, its edition name and a comma separator.
		for (StandardForm form : forms) {
			formsString += form.getEdition().getCup().getNameString() + " " + form.getEdition().getNameString() + ", ";
		}
		
		return T.T("Det finns redan följande utgåvor med den här länken:\nX", formsString);
	}

	@Override
	public String getBullet(RegClubFormSettingsTemplate template) {
		return null;
	}
	
	@SidebarFields("superInviteLink")
	@Override
	public boolean catchChanged(RegClubFormSettingsTemplate t, boolean isCaught) {
		// An empty or null link is never caught and skips the lookup.
		if (Util.isNullOrEmpty(t.superInviteLink)) {
			return false;
		}
		
		List<StandardForm> forms = SuperInvite.findRegClubForms(
				SuperInvite.getSuperInviteHash(t.superInviteLink));
		forms.remove(this.supermodel.getForm());
		
		if (!forms.isEmpty()) {
			return true;
		}
		
		return false;
	}
}
