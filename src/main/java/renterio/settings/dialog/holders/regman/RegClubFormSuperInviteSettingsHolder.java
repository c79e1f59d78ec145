/*
 * Builds the settings page for the superinvite module's links on the club registration form, bound
 * to the shared RegClubFormSettingsModel template. Two text fields hold the registration link and
 * the registered-teams link. A third field shows the stored access key but cannot be edited. A
 * checkbox for hiding registration numbers is added only when HierarchyGuard.isGod() holds. The
 * page needs the superinvite module and the regman or cupAdmin resource.
 */
package renterio.settings.dialog.holders.regman;

import static renterio.settings.object.ControlRegistrationBuilder.button;
import static renterio.settings.object.ControlRegistrationBuilder.text;

import common.T;
import common.privileges.HierarchyGuard;

import modules.cup.iface.Cup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.RegClubFormSettingsModel;
import renterio.settings.dialog.models.regman.RegClubFormSettingsModel.RegClubFormSettingsTemplate;

@SettingsPath("Anmälningar/Anmälningsformulär")
@SettingsTitle("SuperInvite")
@SettingsPermission({ Cup.Resources.regman, Cup.Resources.cupAdmin })
@SettingsRequireModule(Cup.Modules.superinvite)
public class RegClubFormSuperInviteSettingsHolder extends ViewerSettingsHolder<RegClubFormSettingsTemplate> {

	public RegClubFormSuperInviteSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.model(RegClubFormSettingsModel.class));
	}

	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
		// The registration link's help gives an example of the expected link form; the value is
		// bound as plain text with no check.
		Text superInviteLink = inputGrid.createInputControl("SuperInvite-Påmeldingslink", Text.class, SWT.BORDER);
		register(text(superInviteLink).bindTo("superInviteLink").help("Ex. https://www.superinvite.no/#/invitation/2e56c5a5a4a53ced"));
		Text superInviteRegisteredTeamsLink = inputGrid.createInputControl("SuperInvite påmeldte lag-link", Text.class, SWT.BORDER);
		register(text(superInviteRegisteredTeamsLink).bindTo("superInviteRegisteredTeamsLink"));
		Text superInviteAccessKey = inputGrid.createInputControl(T.T("Hemlig kod:"), Text.class, SWT.BORDER);
		// The access key field is still registered, so it shows the stored value, but it is
		// read-only in this dialog.
		superInviteAccessKey.setEditable(false);
		register(text(superInviteAccessKey).bindTo("superInviteAccessKey"));
		
		
		
		// Outside this check the checkbox is never created or registered, so
		// "shouldHideRegistrationNr" cannot be changed here by other users.
		if (HierarchyGuard.isGod()) {
			Button hideRegNr = inputGrid.createInputControl("NO LABEL", Button.class, SWT.CHECK);
			hideRegNr.setText(T.T("Visa inte anmälningsnummer på resultatsidan? [GUD]"));
			// Per the help text, when checked the registration number is not shown publicly
			// anywhere, which suits an imported number that should stay private.
			register(button(hideRegNr).bindTo("shouldHideRegistrationNr").help(T.T("Är detta iklickat kommer inte anmälningsnummret synas någonstans utåt. Detta kan t.ex. användas om ni importerat ett anmälningsnummer som ni vill hålla hemligt.")));
		}
	}

	// The override delegates to the inherited register, keeping the default registration of this
	// holder.
	@Override
	public void register(SuperModel supermodel) {
		super.register(supermodel);
	}

}
