/*
 * Builds the settings page for closing the club registration form automatically, bound to the
 * shared RegClubFormSettingsModel template. A calendar picks the last open date, a gray label
 * explains the options, and two checkboxes follow a separator. The first checkbox turns on
 * automatic closing at 23:59 on the chosen date. The second, allowing standby-list registration
 * after the close, is registered with a requirement on the first. The page needs the jreg module
 * and the regman or cupAdmin resource.
 */
package renterio.settings.dialog.holders.regman;

import static renterio.settings.object.ControlRegistrationBuilder.button;
import static renterio.settings.object.ControlRegistrationBuilder.calendar;
import static renterio.util.GUI.setGray;

import common.T;

import modules.cup.iface.Cup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;

import renterio.InputGrid;
import renterio.datepicker.days.SWTDaysCalendar;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.RegClubFormSettingsModel;
import renterio.settings.dialog.models.regman.RegClubFormSettingsModel.RegClubFormSettingsTemplate;

@SettingsPath("Anmälningar/Anmälningsformulär")
@SettingsTags({ "Stäng", "Datum" })
@SettingsTitle("Select the last date the registration should be open")
@SettingsPermission({ Cup.Resources.regman, Cup.Resources.cupAdmin })
@SettingsRequireModule(Cup.Modules.jreg)
public class RegClubFormAutoCloseSettingsHolder extends
        ViewerSettingsHolder<RegClubFormSettingsTemplate> {

    public RegClubFormAutoCloseSettingsHolder(SuperModel supermodel) {
        super(supermodel, supermodel.model(RegClubFormSettingsModel.class));
    }

    @Override
    protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
        // The calendar row uses the "NO LABEL" placeholder; the explanatory label placed under it
        // tells the user what the date means.
        SWTDaysCalendar shouldCloseRegistrationsAutomaticallyAt = inputGrid
                .createInputControl("NO LABEL", SWTDaysCalendar.class,
                        SWT.NONE);
        // Binds the picked date to "shouldCloseRegistrationsAutomaticallyAt". The texts on this
        // page state the close happens at 23:59 of that day, not at its start.
        register(calendar(shouldCloseRegistrationsAutomaticallyAt).bindTo(
                "shouldCloseRegistrationsAutomaticallyAt"));
        // This label is not registered, so it only shows text and stores nothing.
        Label info = inputGrid.createInputControl("NO LABEL", Label.class,
                SWT.NONE);
        // Gray styling sets this explanation apart from the editable controls around it.
        setGray(info);
        info.setText(T
                .T("Choose the last date the registration should be open in the calendar above.\n"
                        + "If you wish you can tell Cup Manager to close the registration form "
                        + "automatically at that date (23:59)\n"
                        + "if you check the checkbox below.\n"
                        + "We recommend that you allow teams to register to your standby list "
                        + "even after the selected date."));
        // The separator splits the date and its explanation from the two checkboxes that act on
        // it.
        inputGrid.createSeparator();
        Button shouldCloseRegistrationsAutomatically = inputGrid
                .createInputControl("NO LABEL", Button.class, SWT.CHECK);
        shouldCloseRegistrationsAutomatically
                .setText(T
                        .T("Close the registration form automatically at the date selected above (23:59)"));
        // This checkbox decides whether the chosen date is acted on automatically; the date is
        // still stored when it is left unchecked.
        register(
                button(shouldCloseRegistrationsAutomatically).bindTo(
                        "shouldCloseRegistrationsAutomatically").help(
                        T.T("If you enable this setting, "
                                + "Cup Manager will automatically close the "
                                + "registration form at date that is selected "
                                + "below. \nYou can choose between closing "
                                + "the registration completely "
                                + "or allow teams to register to the standby list.")));
        Button shouldAllowStandbyListRegistrationAfterAutoClose = inputGrid
                .createInputControl("NO LABEL", Button.class,
                        SWT.CHECK);
        shouldAllowStandbyListRegistrationAfterAutoClose
                .setText(T
                        .T("Allow new teams to register to standby lists after the form has been closed"));
        // requireThat ties this registration to "shouldCloseRegistrationsAutomatically" being
        // true, so the standby-list option depends on automatic closing being switched on.
        // Renaming either binding key means updating this string as well.
        register(
                button(
                        shouldAllowStandbyListRegistrationAfterAutoClose)
                        .bindTo(
                                "shouldAllowStandbyListRegistrationAfterAutoClose")
                        .help(T.T(
                                "If you enable this setting, Cup Manager will "
                                        + "automatically close "
                                        + "the registration form at date that is selected below. \n"
                                        + "You can choose between closing the registration completely or "
                                        + "allow teams to register to the standby list."))
                        .requireThat("shouldCloseRegistrationsAutomatically",
                                true));

    }
}
