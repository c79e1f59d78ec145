/*
 * Builds the page that controls the payment deadline for registration fees, bound to
 * RegClubFormSettingsModel's template. A master checkbox turns the deadline on. Below it come the
 * number of credit days, a checkbox for an earliest due date, and the date itself, each registered
 * with requireThat conditions on those checkboxes. Per the help text, a chosen date applies until
 * it has passed. Registrations after that date, or made with no date set, use the credit days
 * instead.
 */
package renterio.settings.dialog.holders.regman;

import common.T;

import modules.cup.iface.Cup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Spinner;

import renterio.DateSelector;
import renterio.InputGrid;
import renterio.settings.dialog.annotations.SettingsHelp;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.RegClubFormSettingsModel;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsPath("Anmälningar/Ekonomi/Betalningsfrist")
@SettingsTags(value={"Frist","Kredit","Betalningsfrist"})
@SettingsTitle("Betalningsfrist för anmälningsavgifter")
@SettingsHelp(
        title="Vad är detta?",
        shortHelp="Har kan du styra om det ska visas en betalningsfrist för lagen som anmäler sig.\n" +
                "Om man väljer att ha ett datum komemr det datumet gälla så länge det inte är passerat. " +
                "Om man anmäler sig efter det valda datumet (eller anmäler sig utan att det finns en tidigaste betalningsgräns) kommer systemet använda det antal kreditdagar du valt.")
@SettingsPermission({Cup.Resources.regman,Cup.Resources.cupAdmin})
public class EconomyDueSettingsHolder extends ViewerSettingsHolder<RegClubFormSettingsModel.RegClubFormSettingsTemplate> {
    
    public EconomyDueSettingsHolder(SuperModel supermodel) {
        super(supermodel, supermodel.model(RegClubFormSettingsModel.class));
    }

    @Override
    protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
        
        // Checkboxes get the placeholder label NO LABEL from the grid and carry their visible text
        // on the button itself.
        Button b = inputGrid.createInputControl("NO LABEL",Button.class,SWT.CHECK);
        b.setText(T.T("Visa senaste betalningsdatum för anmälningsavgifter för anmälda lag"));
        register(ControlRegistrationBuilder.button(b).bindTo("hasDueDaysOrDate_registrationFee"));
        
        // The separator divides the master switch from the settings that depend on it.
        inputGrid.createSeparator();
        
        Spinner dueDays_regfee = inputGrid.createInputControl(T.T("Antal kreditdagar anm.avgifter:"),Spinner.class,SWT.BORDER);
        // Credit days depend only on the master checkbox, because they are also the fallback when
        // no date is set or the date has passed.
        register(ControlRegistrationBuilder.spinner(dueDays_regfee).bindTo("dueDays_registrationFee")
                .requireThat("hasDueDaysOrDate_registrationFee", true));
        
        b = inputGrid.createInputControl("NO LABEL",Button.class,SWT.CHECK);
        b.setText(T.T("Använd en tidigaste betalningsgräns för anm.avgifter"));
        // The variable b is reused for the second checkbox. The first checkbox is already
        // registered, so nothing later needs its reference.
        register(ControlRegistrationBuilder.button(b).bindTo("hasDueDate_registrationFee")
                .requireThat("hasDueDaysOrDate_registrationFee", true));
        
        DateSelector dueDate = inputGrid.createInputControl(T.T("Tidigaste betaldatum"),DateSelector.class,SWT.MULTI);
        // The date carries two conditions, its own checkbox and the master checkbox, so both must
        // be true. Checking hasDueDate_registrationFee alone does not satisfy them.
        register(ControlRegistrationBuilder.calendar(dueDate).bindTo("dueDate_registrationFee")
                .requireThat("hasDueDate_registrationFee", true)
                .requireThat("hasDueDaysOrDate_registrationFee", true));
        // Three empty spaces are added at the bottom of the grid after the date selector.
        inputGrid.createSpace();
        inputGrid.createSpace();
        inputGrid.createSpace();
    }
}
