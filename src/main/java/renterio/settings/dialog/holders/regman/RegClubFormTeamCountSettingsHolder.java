/*
 * Builds the settings page for how many teams a club registration form accepts and how full
 * classes and standby teams are handled. The constructor gives the holder the registration-form
 * settings model from the SuperModel. doBuildUI then creates each control in the InputGrid and
 * registers it through ControlRegistrationBuilder, binding it by name to a property of
 * RegClubFormSettingsTemplate. Controls appear in the order they are created, with a space between
 * the team-count controls and the display and fee options. One combo is built only when
 * HierarchyGuard.isGod returns true.
 */
package renterio.settings.dialog.holders.regman;

import common.T;
import common.privileges.HierarchyGuard;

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

/**
 * The annotations place the page under a settings path with a title and search tags, list the Cup
 * resources tied to it, and name the jreg module as a requirement.
 */
@SettingsPath("Anmälningar/Anmälningsformulär")
@SettingsTags({ "Reservlista", "Reservlag" })
@SettingsTitle("Antal lag och reservlista")
@SettingsPermission({ Cup.Resources.regman, Cup.Resources.cupAdmin })
@SettingsRequireModule(Cup.Modules.jreg)
public class RegClubFormTeamCountSettingsHolder extends ViewerSettingsHolder<RegClubFormSettingsModel.RegClubFormSettingsTemplate> {

    public RegClubFormTeamCountSettingsHolder(SuperModel supermodel) {
        // RegistrationNoticeSettingsHolder fetches the same model class, so both pages bind to
        // properties of the same template type.
        super(supermodel, supermodel.model(RegClubFormSettingsModel.class));
    }

    @Override
    protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {

        // The grid is given "NO LABEL" as the label, and the check box carries its own text
        // through setText; every check box in this method follows that pattern.
        Button singleTeamMode = inputGrid.createInputControl("NO LABEL", Button.class, SWT.CHECK);
        singleTeamMode.setText(T.T("Låt användarna bara anmäla ett lag per anmälan"));
        this.register(ControlRegistrationBuilder.button(singleTeamMode).bindTo("singleTeamMode")
                .help(T.T("Är detta i klickat kommer de som anmäler bara att kunna anmäla ett enda lag")));

        Button requireTeamName = inputGrid.createInputControl("NO LABEL", Button.class, SWT.CHECK);
        requireTeamName.setText(T.T("Kräv att användaren skriver in ett namn på laget"));
        // requireThat makes this option depend on singleTeamMode being true, so asking for a team
        // name is tied to the one-team-per-registration mode.
        this.register(ControlRegistrationBuilder.button(requireTeamName).bindTo("requireTeamName")
                .requireThat("singleTeamMode", true)
                .help(T.T("Är detta i klickat krävs det att de som anmäler skriver in namn på laget")));

        Button allowNumbers = inputGrid.createInputControl("NO LABEL", Button.class, SWT.CHECK);
        allowNumbers.setText(T.T("Tillåt att lagnamn har nummer som namn"));
        // This option depends on singleTeamMode being false, the opposite of the team-name option
        // above, so these two check boxes depend on opposite states of the same property.
        this.register(ControlRegistrationBuilder.button(allowNumbers).bindTo("allowTeamNumbers")
                .requireThat("singleTeamMode", false)
                .help(T.T("Är detta iklickat kommer Cup Manager i första hand föreslå siffror för att särskija lag i samma klass. "
                        + "Är det urklickat kommer Cup Manager istället förslå färger.")));

	    // Get the different strategies:
	    ComboViewer teamCountStrategy = inputGrid.createInputViewer(T.T("Hur ska programmet räkna antal lag i klasserna:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
	    // The content provider, the EnumLabelProvider with its two labels, and the
	    // TeamCountStrategy values array as input are all set before the combo is registered with
	    // Registered as its default.
	    teamCountStrategy.setContentProvider(new ArrayContentProvider());
	    teamCountStrategy.setLabelProvider(new EnumLabelProvider(T.T("Antal anmälda lag"),T.T("Antal godkända lag")));
	    teamCountStrategy.setInput(RegClubForm.TeamCountStrategy.values());
	    this.register(ControlRegistrationBuilder.combo(teamCountStrategy).bindTo("teamCountStrategy")
		    .defaultValue(RegClubForm.TeamCountStrategy.Registered)
		    .help(T.T(
"Om ni har satt gränser för antal lag i klasser så kommer vi att visa hur många platser som finns kvar i varje klass i anmälningsformuläret.\n" +
"Här väljer ni hur programmet räknar ut hur många platser som är kvar.")
		    ));

	    // The standby combo is created and registered only when isGod returns true. For any other
	    // user, this page has no control bound to standbyStrategy and does not register the Manual
	    // default.
	    if(HierarchyGuard.isGod()){
                ComboViewer standbyStrategy = inputGrid.createInputViewer(T.T("[GUD] Nya lag som anmäler sig till fulla klasser ska:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
                standbyStrategy.setContentProvider(new ArrayContentProvider());
                standbyStrategy.setLabelProvider(new EnumLabelProvider(T.T("Manuellt läggas i reservlista"),T.T("Automatiskt läggas i reservlista")));
                standbyStrategy.setInput(RegClubForm.StandbyStrategy.values());
                this.register(ControlRegistrationBuilder.combo(standbyStrategy).bindTo("standbyStrategy")
                        .defaultValue(RegClubForm.StandbyStrategy.Manual)
                        .help(T.T(
"När en klass blir full enligt de inställningar för max antal lag och hur antalet lag räknas ut här ovanför kommer nya lag som anmäler sig antingen att:\n" +
"\n" +
"1. Manuellt behöva flyttas till reservlistan. Då kan ni lättare ha kontroll över vilka lag som hamnar i reservlistan.\n" +
"\n" +
"eller\n" +
"\n" +
"2. Automatiskt hamna sist i reservlistan. Då kommer alla nya lag som anmäler sig direkt hamna i reservlistan i den ordning de anmäler sig."
                        )));
	    }

		// Space:
		inputGrid.createSpace();

        // None of the three check boxes after the space has a requireThat condition, so each can
        // be set regardless of the team-count mode.
        Button hideTeamLimit = inputGrid.createInputControl("NO LABEL", Button.class, SWT.CHECK);
        hideTeamLimit.setText(T.T("Visa inte gränsen på max. antal lag när man anmäler sig?"));
	    this.register(ControlRegistrationBuilder.button(hideTeamLimit).bindTo("shouldHideTeamLimit")
                .help(T.T("Är detta i klickat kommer inte antalet lag som är anmälda visas för nya lag som anmäler sig")));

        Button showStandbyRank = inputGrid.createInputControl("NO LABEL", Button.class, SWT.CHECK);
        showStandbyRank.setText(T.T("Visa vilket position i reservlistan ett lag har för laget?"));
	    this.register(ControlRegistrationBuilder.button(showStandbyRank).bindTo("shouldShowStandbyRank")
                .help(T.T("Är detta iklickat kommer lagen få reda på på vilken plats i reservlistan de hamnat på när de anmäler sig")));

        Button shouldDiscountStandbyTeams = inputGrid.createInputControl("NO LABEL", Button.class, SWT.CHECK);
        shouldDiscountStandbyTeams.setText(T.T("Reservlag ska inte behöva betala anmälningsavgift (automatisk 100% rabatt)?"));
        // This is bound to shouldDiscountStandbyTeams, and its help text ties it to a full
        // discount on the registration fee for standby teams.
        this.register(ControlRegistrationBuilder.button(shouldDiscountStandbyTeams).bindTo("shouldDiscountStandbyTeams")
                .help(T.T("Är detta i klickat kommer systemet automatiskt att ge 100% rabatt på anmälningsavgiften för reservlag")));

    }

}
