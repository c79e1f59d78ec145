/*
 * Builds the team leader settings page for TeamleaderFormSettingsTemplate from
 * teamleaderFormSettingsModel. A read-only combo picks one
 * TeamTeamleaderSubFormImpl.AvailiableRoles constant into "availableRoles", with Leader as the
 * default. A checkbox binds "requireLeaders". Both controls carry help texts shown in the settings
 * dialog.
 */
package renterio.settings.dialog.holders.regman;

import common.T;

import modules.cup.iface.Cup.Resources;
import modules.regman.impl.forms.team.TeamTeamleaderSubFormImpl;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;

import renterio.InputGrid;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.label.EnumLabelProvider;
import renterio.settings.dialog.annotations.SettingsHelp;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.TeamleaderFormSettingsModel.TeamleaderFormSettingsTemplate;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsPath("Anmälningar/Lagkontot")
@SettingsTags({"Lagledare", "Ledare", "Föräldrar"})
@SettingsTitle("Lagledare & Föräldrar")
@SettingsHelp(title="Hjälp om lagledare och föräldrar", shortHelp="Välj hur många lagledare som varje lag ska kunna anmäla och ifall man även ska kunna anmäla föräldrar tillsammans med sitt lag")
@SettingsPermission({Resources.regman, Resources.cupAdmin})
public class TeamleaderFormSettingsHolder extends ViewerSettingsHolder<TeamleaderFormSettingsTemplate> {

	public TeamleaderFormSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.teamleaderFormSettingsModel());
	}

	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
		// The combo is read-only, so only the listed enum constants can be chosen and no free text
		// can be entered.
		ComboViewer teamleaderRoles = inputGrid.createInputViewer(T.T("Låt lagen anmäla:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		teamleaderRoles.setContentProvider(new ArrayContentProvider());
		// The five labels are supplied for the enum values set as input below. Keep them aligned
		// with AvailiableRoles whenever its constants are added or reordered.
		teamleaderRoles.setLabelProvider(new EnumLabelProvider(
				T.T("Inga lagledare eller föräldrar"),
				T.T("Endast en lagledare per lag"), 
				T.T("Flera lagledare per lag"), 
				T.T("Flera lagledare och föräldrar"), 
				T.T("Flera lagledare, föräldrar och medföljare")
		));
		// The input is the enum's values() array, which ArrayContentProvider turns into the combo
		// items.
		teamleaderRoles.setInput(TeamTeamleaderSubFormImpl.AvailiableRoles.values());
		
		// defaultValue supplies AvailiableRoles.Leader as the fallback value for "availableRoles".
		register(ControlRegistrationBuilder.combo(teamleaderRoles)
				.bindTo("availableRoles")
				.defaultValue(TeamTeamleaderSubFormImpl.AvailiableRoles.Leader)
				.help(T.T("Anmälaren kommer att behöva ange följande uppgifter för lagledare och föräldrar: Namn, epost och telefonnummer\n"
						+ "''Tips.'' Lagledare kommer få ett eget konto med vilket de kan logga in och ändra i sitt lags anmälan. "
						+ "Det kan t.ex. underlätta för kansliet på föreningar som anmäler flera lag.")));
		
		
		// The checkbox has an empty grid label; its own text carries the question instead.
		Button requireLeaders = inputGrid.createInputControl("", Button.class, SWT.CHECK);
		requireLeaders.setText(T.T("Kräv lagledare för alla lag?"));
		register(ControlRegistrationBuilder.button(requireLeaders)
				.bindTo("requireLeaders")
				.help(T.T("Med denna rutan iklickad kommer CupManager att uppmana kontaktpersonen att ange lagledare för alla lag. "
						+ "Ni kan filtrera fram lag som inte angett lagledare i programmet och skicka påminnelser till dem!")));
	}
}
