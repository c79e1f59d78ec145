/*
 * Holds the older registration form settings. These are three controls bound to a
 * RegClubFormSettingsTemplate: a checkbox for asking teams for last year's name, a combo choosing
 * how teams per category are counted, and a checkbox that hides the remaining-team count. Each
 * control carries help text for the end user. The module requirement uses its not= form with jreg.
 */
package renterio.settings.dialog.holders.regman;

import common.T;

import modules.cup.iface.Cup;
import modules.regman.iface.RegClubForm;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;

import renterio.InputGrid;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.label.EnumLabelProvider;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.RegClubFormSettingsModel;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsPath("Anmälningar/Anmälningsformulär")
@SettingsTags({})
@SettingsTitle("Anmälningsformuläret")
@SettingsPermission({Cup.Resources.regman, Cup.Resources.cupAdmin})
@SettingsRequireModule(not=Cup.Modules.jreg)
public class OldRegClubFormSettingsHolder extends ViewerSettingsHolder<RegClubFormSettingsModel.RegClubFormSettingsTemplate> {

    // The single settings template comes from RegClubFormSettingsModel, looked up by class.
    public OldRegClubFormSettingsHolder(SuperModel supermodel) {
        super(supermodel, supermodel.model(RegClubFormSettingsModel.class));
    }

    @Override
    protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
        // "NO LABEL" is passed as the grid label, and the visible caption goes on the checkbox
        // itself through setText.
        Button shouldAskForLastYearsName = inputGrid.createInputControl("NO LABEL", Button.class, SWT.CHECK);
        shouldAskForLastYearsName.setText(T.T("Be om förra årets namn?"));
        register(ControlRegistrationBuilder.button(shouldAskForLastYearsName).bindTo("shouldAskForLastYearsName").help(T.T("Ni kan låta lagen ange vad de hette förra året så att ni kan se vilka lag som är samma även om de bytt namn.")));

        ComboViewer teamCountStrategy = inputGrid.createInputViewer(T.T("Hur ska programmet räkna antal lag i klasserna:"), ComboViewer.class, SWT.READ_ONLY | SWT.DROP_DOWN);
        teamCountStrategy.setContentProvider(new ArrayContentProvider());
        // Two labels are given, in the order of the TeamCountStrategy constants they describe:
        // registered teams, then approved teams.
        teamCountStrategy.setLabelProvider(new EnumLabelProvider(T.T("Antal anmälda lag"), T.T("Antal godkända lag")));
        teamCountStrategy.setInput(RegClubForm.TeamCountStrategy.values());
        // Registered is the default strategy. The help ties this choice to the remaining-places
        // figure shown in the form, which only applies when a category has a team limit.
        register(ControlRegistrationBuilder.combo(teamCountStrategy).bindTo("teamCountStrategy").defaultValue(RegClubForm.TeamCountStrategy.Registered).help(T.T("Om ni har satt gränser för antal lag i klasserna så kommer vi att visa hur många platser som finns kvar i varje klass i anmälningsformuläret (om ni inte förhindrar det nedan) \nHär väljer ni hur programmet räknar ut hur många lag som finns i varje klass..")));

        Button hideTeamLimit = inputGrid.createInputControl("NO LABEL", Button.class, SWT.CHECK);
        hideTeamLimit.setText(T.T("Visa inte antalet lag som anmält sig (gäller endast klasser där max. antal lag anges)"));
        // The binding key shouldHideTeamLimit differs from the control's variable name; the key is
        // what must match the template property.
        register(ControlRegistrationBuilder.button(hideTeamLimit).bindTo("shouldHideTeamLimit").help(T.T("Om ni har satt gränser för antal lag i klasserna så kommer vi att visa hur många platser som finns kvar, om ni inte klickar i denna ruta")));
    }
}
