/*
 * Builds the page that turns e-mail notices for new registrations on or off and holds the
 * addresses to send them to. The constructor fetches the registration-form settings model from the
 * SuperModel and stores the SuperModel's edition in a field. doBuildUI creates a check box and a
 * text field and binds each to a template property, and the address field depends on the check
 * box.
 */
package renterio.settings.dialog.holders.regman;

import common.T;

import modules.cup.iface.Cup;
import modules.cup.iface.Edition;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.RegClubFormSettingsModel;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsPath("Anmälningar/Anmälningsformulär")
@SettingsTags({ "Notis", "Inkommande" })
@SettingsTitle("Mailnotiser vid nya anmälningar")
@SettingsPermission({ Cup.Resources.regman, Cup.Resources.cupAdmin })
public class RegistrationNoticeSettingsHolder extends ViewerSettingsHolder<RegClubFormSettingsModel.RegClubFormSettingsTemplate> {

    private Edition edition;

    public RegistrationNoticeSettingsHolder(SuperModel supermodel) {
        super(supermodel, supermodel.model(RegClubFormSettingsModel.class));
        edition = supermodel.getEdition();
    }

    @Override
    protected void doBuildUI(SuperModel supermodel,
            InputGrid inputGrid) {

        // The check box gets an empty grid label and shows its text through setText instead.
        Button shouldSendRegistrationNotice = inputGrid.createInputControl("",
                Button.class, SWT.CHECK);
        shouldSendRegistrationNotice.setText(T
                .T("Aktivera mailnotiser vid nya anmälningar"));
        // The help text is built from two separately translated sentences joined with ". ", so
        // each sentence is looked up in the translations on its own.
        this.register(
                ControlRegistrationBuilder
                        .button(shouldSendRegistrationNotice)
                        .bindTo("shouldSendRegistrationNotice")
                        .help(T.T("Om denna rutan är iklickad, kommer CupManager att skicka mailnotiser till er när det kommer in nya anmälningar")
                            + ". " + T.T("Om du vill skicka till flera adresser kan du separera dem med kommatecken")));

        Text registrationNoticeEmail = inputGrid.createInputControl(
                T.T("Skicka till:"), Text.class, SWT.BORDER);
        // requireThat links the address field to shouldSendRegistrationNotice being true, so the
        // address depends on notices being switched on.
        this.register(ControlRegistrationBuilder.text(registrationNoticeEmail)
                .bindTo("registrationNoticeEmail")
                .requireThat("shouldSendRegistrationNotice", true));
    }

}
