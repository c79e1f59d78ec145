/*
 * Builds the settings page for the information text shown to teams that register, bound to the
 * shared RegClubFormSettingsModel template. A multi-language text area is always added. Two more
 * controls appear only under runtime conditions. A price-display checkbox is added when the cup's
 * alpha name is in a fixed list. A club-term combo is added when HierarchyGuard.isGod() holds.
 * Controls that are not created are never registered, so their settings cannot be edited on this
 * page. The page needs the jreg module and the regman or cupAdmin resource.
 */
package renterio.settings.dialog.holders.regman;

import static renterio.settings.object.ControlRegistrationBuilder.button;
import static renterio.settings.object.ControlRegistrationBuilder.combo;
import static renterio.settings.object.ControlRegistrationBuilder.langText;

import common.T;
import common.privileges.HierarchyGuard;

import modules.cup.iface.Cup;
import modules.regman.impl.forms.club.RegClubFormImpl.RegClubFormClubTerm;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;

import renterio.InputGrid;
import renterio.LangTextArea;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.label.EnumLabelProvider;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.RegClubFormSettingsModel;
import renterio.settings.dialog.models.regman.RegClubFormSettingsModel.RegClubFormSettingsTemplate;

@SettingsPath("Anmälningar/Anmälningsformulär")
@SettingsTitle("Information till lag som anmäler sig")
@SettingsPermission({ Cup.Resources.regman, Cup.Resources.cupAdmin })
@SettingsRequireModule(Cup.Modules.jreg)
public class RegClubFormInfoSettingsHolder extends
        ViewerSettingsHolder<RegClubFormSettingsTemplate> {

    public RegClubFormInfoSettingsHolder(SuperModel supermodel) {
        super(supermodel, supermodel.model(RegClubFormSettingsModel.class));
    }

    @Override
    protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
        // The label states this text is shown last in the form; the 200-pixel height hint on its
        // GridData gives room for longer text.
        LangTextArea registrationFormText = inputGrid
                .createVerticalInputControl(
                        T.T("Information för lagen som anmäler (visas sist i formuläret):"),
                        LangTextArea.class, SWT.NULL, false);
        ((GridData) registrationFormText.getLayoutData()).heightHint = 200;
        register(langText(registrationFormText).bindTo("registrationFormText")
                .help(T.T("Texten du fyller i kommer att synas för lagen när de anmäler sig")));

        // Show price in registration
        String[] internationalCup = new String[] { "ahusbeachhandbollfestival",
                "ahusbeachfotboll", "norwaysummergames", "demo",
                "mjondalenifhostcup" };
        // ArrayUtils.contains matches the edition's cup alpha name by equals against the fixed
        // list, so the check is exact and case-sensitive. Any cup not listed never sees the price
        // checkbox.
        if (ArrayUtils.contains(internationalCup, supermodel.getEdition()
                .getCup().getAlphaName())) {
            Button shouldShowPriceInRegistration = inputGrid
                    .createInputControl("NO LABEL", Button.class, SWT.CHECK);
            shouldShowPriceInRegistration.setText(T
                    .T("Visa priset på klasser i anmälan"));
            // Bound to "shouldShowPriceInRegistration", which controls whether each class's
            // registration price is shown in the form.
            register(
                    button(shouldShowPriceInRegistration).bindTo(
                            "shouldShowPriceInRegistration").help(
                            T.T("Visar hur mycket det kostar att anmäla sig "
                                    + "till resp. klass. ")));
        }

        // The club-term combo is created and registered only inside this check, so for other users
        // its binding is never touched from this page.
        if (HierarchyGuard.isGod()) {
            ComboViewer clubTermCombo = inputGrid.createInputViewer(T
                    .T("Vad är termen för klubb? [GUD]"), ComboViewer.class,
                    SWT.DROP_DOWN | SWT.READ_ONLY);
            clubTermCombo.setContentProvider(new ArrayContentProvider());
            // Six translated labels are passed to EnumLabelProvider in a fixed order, for the
            // RegClubFormClubTerm values set as input below.
            clubTermCombo.setLabelProvider(new EnumLabelProvider(T
                    .T("Klubb"), T.T("Förening"), T.T("Företag"), T
                    .T("Organisation"), T.T("Grupp"), T.T("Skola")));
            clubTermCombo.setInput(RegClubFormClubTerm.values());
            // Every RegClubFormClubTerm constant is offered, and the binding falls back to Club
            // when nothing is stored.
            register(combo(clubTermCombo).bindTo("clubTerm")
                    .defaultValue(RegClubFormClubTerm.Club));
        }
    }
}
