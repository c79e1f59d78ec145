/*
 * Builds the economy and payment-information page, editing RegClubFormSettingsModel's template;
 * the annotation excludes the invoices module. The account number field is always shown, and IBAN
 * and BIC appear only for cups using the international module. Then come a multilingual payment
 * text, a button that fills that text with standard wording, and two checkboxes for what the
 * registered-teams page shows. The button writes directly into the template, not through a bound
 * control, and then calls refresh so the controls show the new text.
 */
package renterio.settings.dialog.holders.regman;

import common.T;
import common.Tuple;

import java.util.HashSet;
import java.util.Set;

import modules.common.iface.Language;
import modules.common.impl.LanguageImpl;
import modules.common.impl.TextImpl;
import modules.cup.iface.Cup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.LangTextArea;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.CupModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.RegClubFormSettingsModel;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsPath("Anmälningar/Ekonomi")
@SettingsTags(value={"Ekonomi","Betalningsinfo"})
@SettingsTitle("Ekonomi & Betalningsinfo")
@SettingsPermission({Cup.Resources.regman,Cup.Resources.cupAdmin})
@SettingsRequireModule(not=Cup.Modules.invoices)
public class EconomyInfoSettingsHolder extends ViewerSettingsHolder<RegClubFormSettingsModel.RegClubFormSettingsTemplate> {

    public EconomyInfoSettingsHolder(SuperModel supermodel) {
        super(supermodel, supermodel.model(RegClubFormSettingsModel.class));
    }

    @Override
    protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
        Text accountNumber = inputGrid.createInputControl(T.T("Bankkonto (BG/PG):"),Text.class,SWT.BORDER);
        register(ControlRegistrationBuilder.text(accountNumber).bindTo("accountNumber"));
        
        // The IBAN and BIC fields are added only in this branch. The <'form.iban'> and
        // <'form.bic'> placeholders below are offered regardless.
        if (supermodel.getCup().uses(Cup.Modules.international)) {
            Text iban = inputGrid.createInputControl(T.T("IBAN:"),Text.class,SWT.BORDER);
            register(ControlRegistrationBuilder.text(iban).bindTo("iban"));
            
            Text bic = inputGrid.createInputControl(T.T("BIC:"),Text.class,SWT.BORDER);
            register(ControlRegistrationBuilder.text(bic).bindTo("bic"));
        }
        
        LangTextArea paymentInformation = inputGrid.createVerticalInputControl(T.T("Betalningsinformation:"),LangTextArea.class,0,false);
        ((GridData)paymentInformation.getLayoutData()).heightHint = 250;
        register(ControlRegistrationBuilder.langText(paymentInformation)
                .bindTo("paymentInformation")
                .help(T.T("Denna text kommer att synas för lagen i deras bekräftelsemail och på deras lagkonto i samband med ekonomin. " +
                		"Här kan ni ange information om betalningar, t.ex. bankgiro-nummer, SWIFT/IBAN för utlandsbetalningar, senaste betalningsdatum etc.\n" +
                		"Det är också starkt rekommenderat att ni lägger in ett fält som visar det aktuella Anmälningsnumret genom att högerklicka. " +
                		"'''Se manualen för mer info'''")));
        // Each pair is a translated label and a placeholder token in <'...'> form. The form.*
        // tokens name the account, IBAN and BIC settings on this page. The others name values such
        // as registrationNumber, total and payed.
        paymentInformation.setLabels(Tuple.create(T.T("Anmälningsnummer"),"<'registrationNumber'>"),
                                     Tuple.create(T.T("Total kostnad"),"<'total'>"),
                                     Tuple.create(T.T("Betalningsreferens"),"<'paymentReference'>"),
                                     Tuple.create(T.T("Cupens kontonummer"),"<'form.accountNumber'>"),
                                     Tuple.create(T.T("Cupens IBAN"),"<'form.iban'>"),
                                     Tuple.create(T.T("Cupens BIC"),"<'form.bic'>"),
                                     Tuple.create(T.T("Kvar att betala"),"<'topay_normalized'>"),
                                     Tuple.create(T.T("Betalt"),"<'payed'>"));
        
        Button setDefaultsBtn = inputGrid.createInputControl("NO LABEL",Button.class,SWT.PUSH);
        setDefaultsBtn.setText(T.T("Sätt standard betalningsinfo"));
        setDefaultsBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Takes the first template in the current list as the one being edited. The cup's
                // language list is read from the built CupModel's first template.
                RegClubFormSettingsModel.RegClubFormSettingsTemplate template = getModel().getCurrent().get(0);
                CupModel.CupTemplate cuptemplate = supermodel.builtModel(CupModel.class).getCurrent().get(0);
                
                Cup cup = supermodel.getCup();
                Language deflang = cup.getNation().getDefaultLanguage();
                
                // The language set is the union of the cup's languages, the languages already
                // present in paymentInformation, and English. The HashSet drops duplicates, so
                // English appearing in two sources still yields one entry.
                Set<Language> langs = new HashSet<Language>(cuptemplate.languages);
                langs.addAll(template.paymentInformation.keySet());
                langs.add(LanguageImpl.english());
                
                // The nation's default language gets the domestic text, every other language the international one
                for (Language lang : langs) {
                    // The initial empty string is always replaced by one of the two branches. For
                    // example, with a nation default of Swedish and cup languages Swedish and
                    // German, Swedish gets the domestic default, while German and English get the
                    // international default.
                    String text = "";
                    if (deflang.equals(lang)) 
                        text = TextImpl.getStatic("Registration.Form.PaymentInfoDefault").get(lang);
                    else
                        text = TextImpl.getStatic("Registration.Form.PaymentInfoInternationalDefault").get(lang);

                    // This overwrites any stored text for every language in the set, so earlier
                    // edits in those languages are lost. No language is removed from the map.
                    template.paymentInformation.put(lang, text);
                }
                // A refresh is needed because the template was changed directly rather than
                // through a bound control. Without it, the text area would keep showing the old
                // text.
                refresh();
            }
            
        });
        
        // These two checkboxes follow the same pattern as the due-date page: placeholder label,
        // visible text on the button, and binding by field name. Only the first one adds help
        // text.
        Button shouldPublishTeamsPaymentOnWeb = inputGrid.createInputControl("NO LABEL",Button.class,SWT.CHECK);
        shouldPublishTeamsPaymentOnWeb.setText(T.T("Visa om lagen betalt på anmälda lag-sidan"));
        register(ControlRegistrationBuilder.button(shouldPublishTeamsPaymentOnWeb).bindTo("shouldPublishTeamsPaymentOnWeb")
                .help(T.T("Är rutan iklickad kommer det att synas vid varje klubb på anmälda lag-sidan ifall de betalt sina avgifter")));
        
        Button shouldPublishNotApprovedTeams = inputGrid.createInputControl("NO LABEL",Button.class,SWT.CHECK);
        shouldPublishNotApprovedTeams.setText(T.T("Visa även icke-godkända lag på anmälda lag-sidan"));
        register(ControlRegistrationBuilder.button(shouldPublishNotApprovedTeams).bindTo("shouldPublishNotApprovedTeams"));
    }
}
