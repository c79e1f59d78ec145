/*
 * Configures the payment confirmation mail. A checkbox turns automatic sending on when payments
 * are registered. An indented group below it holds a multilingual extra-information text and a
 * read-only example mail. The example is filled with the current cup's name and currency code and
 * the edition name, and its placeholder parts are greyed with style ranges. Those ranges depend on
 * the exact character positions of the filled-in text.
 */
package renterio.settings.dialog.holders.regman;

import common.T;

import modules.cup.iface.Cup;
import modules.cup.iface.Edition;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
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
import renterio.settings.dialog.models.CupModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.PaymentRegisteredMailModel;
import renterio.settings.object.ControlRegistrationBuilder;
import renterio.util.GUI;

@SettingsPath("Mailutskick/Betalningsbekräftelse")
@SettingsTags({"Mail"})
@SettingsTitle("Mailutskick")
@SettingsPermission({Cup.Resources.regman, Cup.Resources.cupAdmin})
public class PaymentRegisteredMailSettingsHolder extends ViewerSettingsHolder<PaymentRegisteredMailModel.PaymentRegisteredMailTemplate> {
    private Edition edition;

    public PaymentRegisteredMailSettingsHolder(SuperModel supermodel) {
        super(supermodel, supermodel.model(PaymentRegisteredMailModel.class));
        this.edition = supermodel.getEdition();
    }

    @Override
    protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
        Button shouldSendPaymentConfirmation = inputGrid.createInputControl("", Button.class, SWT.CHECK);
        shouldSendPaymentConfirmation.setText(T.T("Skicka betalningsbekräftelse via mail automatiskt"));
        register(ControlRegistrationBuilder.button(shouldSendPaymentConfirmation).bindTo("shouldSendPaymentConfirmation").help(T.T("Ifall denna rutan är iklickad kommer CupManager automatiskt att skicka ett mail till lagen när ni registrerar deras betalningar")));
        // From here inputGrid points at an indented grid, so the group and everything in it sit
        // under the checkbox.
        inputGrid = inputGrid.createIndentedInputGrid();

        Group group = inputGrid.createInputControl("NO LABEL", Group.class, SWT.NONE);
        group.setText(T.T("Bekräftelsemail"));
        InputGridWithHelp ig = group.createBody(InputGridWithHelp.class, SWT.NONE);
        // The group body is an InputGridWithHelp linked to the indented grid through bindHelp, so
        // the controls inside the group use that grid for help.
        ig.bindHelp(inputGrid);

        LangTextArea extra = ig.createVerticalInputControl(T.T("Ytterligare information:"), LangTextArea.class, SWT.NONE, false);
        ((GridData) extra.getLayoutData()).heightHint = 150;
        register(ControlRegistrationBuilder.langText(extra).bindTo("extra"));

        // getCurrent(true).get(0) takes the first current cup, and an empty list would throw
        // IndexOutOfBoundsException here and again on the currency line below.
        String cupname = supermodel.cupModel().getCurrent(true).get(0).name;
        String editionname = supermodel.getEdition().getNameString();
        String currency = supermodel.cupModel().getCurrent(true).get(0).currency.getCode();
        
        StyledText mailExample = ig.createVerticalInputControl(T.T("Exempel på mailet som skickas:"), StyledText.class, SWT.NONE, false);
        mailExample.setEditable(false);
        // Turning off both editing and enabling makes the example display-only.
        mailExample.setEnabled(false);
        // Cupname fills X, currency fills each Y and editionname fills Z. The style ranges below
        // count characters in this filled-in text, so changing the template wording or its
        // translation shifts every highlight.
        mailExample.setText(T.T("Hej FÖRNAMN! \n\nDetta är en notis om att X har registrerat er \nbetalning på 1230 Y  för KLUBBEN. \n\nDärmed har ni betalat 4230 Y av era nuvarande totala \nkostnader på 6600 Y. \n\n[ev. YTTERLIGARE INFORMATION, se ovan]\n\nMed vänliga hälsningar,\nX Z", cupname, currency, editionname));
        GUI.setSmall(mailExample);
        mailExample.setBackground(GUI.SWTColor(SWT.COLOR_WIDGET_BACKGROUND));
        Color blue = GUI.SWTColor(SWT.COLOR_DARK_GRAY);
        // Highlight the placeholder parts of the example text
        mailExample.setStyleRange(new StyleRange(3+1, 7, blue, null));
        // Starts just after the cup name and "har registrerat er" line, at the amount. With a
        // three-letter cup name and currency SEK, it starts at 73+1+3=77 and covers 5+3=8
        // characters, "1230 SEK".
        mailExample.setStyleRange(new StyleRange(73+1+cupname.length(), 5+currency.length(), blue, null));
        // Later offsets add the currency length as well, because one Y has already been
        // substituted before these positions.
        mailExample.setStyleRange(new StyleRange(83+1+cupname.length()+currency.length(), 7, blue, null));
        mailExample.setStyleRange(new StyleRange(116+1+cupname.length()+currency.length(), 5+currency.length(), blue, null));
        mailExample.setStyleRange(new StyleRange(163+1+cupname.length()+currency.length(), 5+currency.length(), blue, null));
        // Highlights the bracketed extra-information placeholder, which stands for the text
        // entered in the field above.
        mailExample.setStyleRange(new StyleRange(173+1+cupname.length()+currency.length(), 40, blue, null));
        ((GridData) mailExample.getLayoutData()).horizontalIndent = 20;
        ((GridData) mailExample.getLayoutData()).verticalIndent = 10;
    }
}
