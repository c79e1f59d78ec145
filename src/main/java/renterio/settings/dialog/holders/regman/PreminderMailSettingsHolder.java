/*
 * Configures automatic invoice reminder mails stored in the CupInvoiceSettingsModel. A top
 * checkbox turns the reminders on. An indented group holds the option to include due notices,
 * which depends on that checkbox. A hyperlink leads to the due notice settings handled by
 * CupInvoiceDueNoticeSettingsHolder. The page declares invoices as its required module.
 */
package renterio.settings.dialog.holders.regman;

import common.T;

import modules.cup.iface.Cup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.Group;
import renterio.InputGrid;
import renterio.settings.InputGridWithHelp;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.holders.cup.CupInvoiceDueNoticeSettingsHolder;
import renterio.settings.dialog.models.CupInvoiceSettingsModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ControlRegistrationBuilder;
import renterio.util.GUI;

@SettingsPath("Mailutskick/Fakturapåminnelse")
@SettingsTags({"Mail"})
@SettingsTitle("Mailutskick")
@SettingsPermission({Cup.Resources.regman, Cup.Resources.cupAdmin})
@SettingsRequireModule(Cup.Modules.invoices)
public class PreminderMailSettingsHolder extends ViewerSettingsHolder<CupInvoiceSettingsModel.CupInvoiceSettingsTemplate> {

    public PreminderMailSettingsHolder(SuperModel supermodel) {
        super(supermodel, supermodel.model(CupInvoiceSettingsModel.class));
    }

    @Override
    protected void doBuildUI(final SuperModel supermodel, InputGrid inputGrid) {
        // Bound to shouldSendPreminders. The label says reminders go out on the due day and two
        // days before it.
        Button shouldSendConfirmation = inputGrid.createInputControl("", Button.class, SWT.CHECK);
        shouldSendConfirmation.setText(T.T("Send reminders on the same day and 2 days before an invoice is due"));
        register(ControlRegistrationBuilder.button(shouldSendConfirmation).bindTo("shouldSendPreminders"));

        // Reassigning inputGrid places both the group and the link below in the indented grid
        // rather than in the top-level one.
        inputGrid = inputGrid.createIndentedInputGrid();
        Group group = inputGrid.createInputControl("NO LABEL", Group.class, 0);
        group.setText(T.T("Settings"));
        // The group's body is its own InputGridWithHelp, and bindHelp connects it to the indented
        // grid.
        InputGridWithHelp ig = group.createBody(InputGridWithHelp.class, 0);
        ig.bindHelp(inputGrid);

        Button shouldSendEconomyInfoInConfirmation = ig.createInputControl("", Button.class, SWT.CHECK);
        shouldSendEconomyInfoInConfirmation.setText(T.T("Include your due notices in the mails"));
        // requireThat makes this option depend on shouldSendPreminders being true.
        register(ControlRegistrationBuilder.button(shouldSendEconomyInfoInConfirmation).bindTo("includeDueNoticeInPreminder").requireThat("shouldSendPreminders", true));

        // The link sits in the indented grid outside the group. Its listener comes from
        // getLinkListener for the CupInvoiceDueNoticeSettingsHolder class.
        Hyperlink link = inputGrid.createInputControl(T.T("Due notices"), Hyperlink.class, 0);
        GUI.makeLinky(link);
        link.setText(T.T("Find your due notices here"));
        link.addHyperlinkListener(getLinkListener(CupInvoiceDueNoticeSettingsHolder.class));
    }
}
