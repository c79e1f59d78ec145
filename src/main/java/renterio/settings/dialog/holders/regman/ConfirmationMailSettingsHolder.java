/*
 * Builds the confirmation-mail settings page. A top checkbox turns on automatic confirmation
 * mails. An indented group below it holds two checkboxes and a multilingual extra-text area, and
 * each control is bound to a ConfirmationMailModel property. The two group checkboxes use
 * requireThat on shouldSendConfirmation, so they depend on the top checkbox being set. The group
 * body is an InputGridWithHelp linked to the indented grid, so the help texts registered with the
 * inner controls are shown through that grid.
 */
package renterio.settings.dialog.holders.regman;

import common.T;

import modules.cup.iface.Cup;
import modules.cup.iface.Edition;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;

import renterio.Group;
import renterio.InputGrid;
import renterio.LangTextArea;
import renterio.settings.InputGridWithHelp;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.ConfirmationMailModel;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsPath("Mailutskick/Bekräftelsemail")
@SettingsTags("Mail")
@SettingsTitle("Mailutskick")
@SettingsPermission({ Cup.Resources.regman, Cup.Resources.cupAdmin })
public class ConfirmationMailSettingsHolder extends ViewerSettingsHolder<ConfirmationMailModel.ConfirmationMailTemplate> {
    
    private Edition edition;

    public ConfirmationMailSettingsHolder(SuperModel supermodel) {
        super(supermodel, supermodel.model(ConfirmationMailModel.class));
        this.edition = supermodel.getEdition();
    }

    @Override
    protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
        // An empty grid label leaves the checkbox's own text as the only caption.
        Button shouldSendConfirmation = inputGrid.createInputControl("", Button.class, SWT.CHECK);
        shouldSendConfirmation.setText(T.T("Skicka bekräftelsemail automatiskt till de som anmäler sig"));
        register(ControlRegistrationBuilder.button(shouldSendConfirmation).bindTo("shouldSendConfirmation")
                .help(T.T("Ifall denna rutan är iklickad kommer CupManager automatiskt att skicka ett mail som bekräftar anmälan till kontaktpersonen.")));

        // The controls that follow go into an indented grid, which nests them visually under the
        // top checkbox.
        inputGrid = inputGrid.createIndentedInputGrid();
        
        Group group = inputGrid.createInputControl("NO LABEL", Group.class, SWT.NONE);
        group.setText(T.T("Bekräftelsemail"));
        InputGridWithHelp ig = group.createBody(InputGridWithHelp.class, SWT.NONE);
        // Links the group's inner grid to the indented outer grid for help display.
        ig.bindHelp(inputGrid);
        
        Button shouldSendEconomyInfoInConfirmation = ig.createInputControl("", Button.class, SWT.CHECK);
        shouldSendEconomyInfoInConfirmation.setText(T.T("Inkludera betalningsinformationen i bekräftelsemailet"));
        register(ControlRegistrationBuilder.button(shouldSendEconomyInfoInConfirmation)
                .bindTo("shouldSendEconomyInfoInConfirmation")
                .requireThat("shouldSendConfirmation", true)
                .help("Include the economy information in all registrations that are allowed to pay their fees using bank payments"));

        Button shouldShowTeamCodesInConfirmation = ig.createInputControl("", Button.class, SWT.CHECK);
        shouldShowTeamCodesInConfirmation.setText(T.T("Show team codes (nine numbers) in the team table in the registration email"));
        // The help text is an empty string, unlike the other controls on this page.
        register(ControlRegistrationBuilder.button(shouldShowTeamCodesInConfirmation)
                .bindTo("shouldShowTeamCodesInConfirmation")
                .requireThat("shouldSendConfirmation", true)
                .help(""));

        // The vertical variant puts the label above the area. The height hint of 250 is then set
        // on the area's existing GridData.
        LangTextArea confirmationMailText = ig.createVerticalInputControl(T.T("Extra information that should be added to the email:"),  LangTextArea.class, SWT.NONE, false);
        ((GridData)confirmationMailText.getLayoutData()).heightHint = 250;
        // This text area has no requireThat condition, unlike the two checkboxes above it.
        register(ControlRegistrationBuilder.langText(confirmationMailText).bindTo("confirmationMailText")
                .help(T.T("The text you enter will be included in alla confirmation emails that are sent upon registering teams to the tournament.")));
    }

}
