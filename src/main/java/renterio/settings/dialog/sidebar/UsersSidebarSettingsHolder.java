/*
 * Error sidebar for the users model that flags rows whose email now belongs to an existing user
 * who already has admin info in the current cup. Only the email field triggers checks, they run on
 * an AsyncTask, and @SidebarBlock keeps the manager disabled while any row is shown.
 */
package renterio.settings.dialog.sidebar;

import java.util.Collection;

import modules.common.iface.User;
import modules.common.impl.UserImpl;
import modules.cup.iface.CupAdmin;

import renterio.settings.dialog.holders.UsersSettingsHolder;
import renterio.settings.dialog.models.CupAdminModel;
import renterio.settings.dialog.models.CupAdminModel.CupAdminTemplate;
import renterio.settings.dialog.models.SuperModel;

@SidebarSettingsHolder.SidebarTitle("Användare")
@SidebarSettingsHolder.SidebarType(SidebarSettingsHolder.SidebarTypes.error)
@SidebarSettingsHolder.SidebarLink(UsersSettingsHolder.class)
@TemplateSidebarSettingsHolder.SidebarBlock
public class UsersSidebarSettingsHolder extends TemplateSidebarSettingsHolder<CupAdminTemplate, CupAdminModel> {

	private SuperModel supermodel;

	public UsersSidebarSettingsHolder(SuperModel supermodel) {
		super(supermodel.usersModel());
		this.supermodel = supermodel;
	}
	
	@SidebarFields("email")
	@SidebarAsync
	@Override
	public boolean catchChanged(CupAdminTemplate t, boolean hasTemplate) {
		if (t.removed) return false;
		if (t.admin == null) return false;
		User u = UserImpl.getUser(t.email);
		if (u == null) return false;
		CupAdmin crt = supermodel.getCup().getAdminInfo(u);
		if (crt == null) return false;
		return true;
	}
	
	@Override
	public boolean catchRemoved(CupAdminTemplate t, boolean hasTemplate) {
		return false;
	}
	
	@Override
	public String getMessage(Collection<CupAdminTemplate> templates) {
		// The number of caught rows is passed as the argument to the translated text.
		return common.T.T("Du har ändrat X användares epostadress(er):X som nu kolliderar med andra epostadresser i systemet", templates.size());  
	}
	
	@Override
	public String getBullet(CupAdminTemplate t) {
		// Each caught row shows its email as a bullet, so the grid is never disposed while rows
		// are caught.
		return t.email;
	}
	
}
