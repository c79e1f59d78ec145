/*
 * Builds the association register section of the registration form settings on the shared form
 * template. It binds check boxes that allow clubs missing from the register and allow combination
 * teams, and, only for god-level users, one that selects the internal register. A warning check
 * box follows, together with the multilingual warning text it governs through requireThat. Each
 * check box takes its visible caption as button text, while the grid label argument is "NO LABEL"
 * or empty.
 */
package renterio.settings.dialog.holders.regman;

import common.T;
import common.privileges.HierarchyGuard;

import modules.cup.iface.Cup.Modules;
import modules.cup.iface.Cup.Resources;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;

import renterio.InputGrid;
import renterio.LangTextArea;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.RegClubFormSettingsModel;
import renterio.settings.dialog.models.regman.RegClubFormSettingsModel.RegClubFormSettingsTemplate;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsPath("Anmälningar/Anmälningsformulär")
@SettingsTags("Föreningsregister")
@SettingsTitle("Föreningsregister")
@SettingsPermission({Resources.regman, Resources.cupAdmin})
@SettingsRequireModule(Modules.associationRegister)
public class RegClubFormAssociationRegisterSettingsHolder extends ViewerSettingsHolder<RegClubFormSettingsTemplate> {

	public RegClubFormAssociationRegisterSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.model(RegClubFormSettingsModel.class));
	}


	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {

		// The grid label is the literal "NO LABEL", not passed through T.T. The caption users see
		// is the button's own text.
		Button associationRegister_allowNew = inputGrid.createInputControl("NO LABEL", Button.class, SWT.CHECK);
		associationRegister_allowNew.setText(T.T("Tillåt att föreningar anmäler sig även om de inte finns med i registret"));
		register(ControlRegistrationBuilder.button(associationRegister_allowNew)
			.bindTo("associationRegister_allowNew")
			.help(T.T("")));


		Button associationRegister_allowCombo = inputGrid.createInputControl("NO LABEL", Button.class, SWT.CHECK);
		associationRegister_allowCombo.setText(T.T("Tillåt att kombinationslag anmäler sig"));
		register(ControlRegistrationBuilder.button(associationRegister_allowCombo)
			.bindTo("associationRegister_allowCombo")
			.help(T.T("")));




		// The internal-register option is created and bound only for god-level users. For everyone
		// else, associationRegister_useInternal cannot be edited here.
		if(HierarchyGuard.isGod()) {
			
			Button associationRegister_useInternal = inputGrid.createInputControl("NO LABEL", Button.class, SWT.CHECK);
			associationRegister_useInternal.setText(T.T("[GUD] Använd Cup Managers interna föreningsregister"));
			register(ControlRegistrationBuilder.button(associationRegister_useInternal)
				.bindTo("associationRegister_useInternal")
				.help(T.T("Endast för fotboll+handboll i Norge just nu")));
			
		}


		// This box controls, through the requireThat link below, whether the warning text can be
		// edited.
		Button shouldShowAssociationConfirmationWarning = inputGrid.createInputControl("", Button.class, SWT.CHECK);
		shouldShowAssociationConfirmationWarning.setText(T.T("Visa varning för föreningslag från länder utan föreningsregister:"));
		register(ControlRegistrationBuilder.button(shouldShowAssociationConfirmationWarning)
			.bindTo("shouldShowAssociationConfirmationWarning")
			.help(T.T("Om man anmäler sig som föreningslag från ett land som ni inte har föreningsregister för, kommer man att få skriva namn i fritext. Om ni vill kan ni visa en varning för de lagen")));


		// true is passed as the last argument, as on the webshop information page. The area gets a
		// fixed height hint of 200 pixels through the GridData cast.
		LangTextArea associationConfirmationWarning = inputGrid.createVerticalInputControl("NO LABEL", LangTextArea.class, SWT.NONE, true);
		((GridData) associationConfirmationWarning.getLayoutData()).heightHint = 200;
		// requireThat makes this text depend on shouldShowAssociationConfirmationWarning being
		// true.
		register(ControlRegistrationBuilder.langText(associationConfirmationWarning)
			.bindTo("associationConfirmationWarning")
			.requireThat("shouldShowAssociationConfirmationWarning", true)
			.help("Varningstexten"));



	}


}
