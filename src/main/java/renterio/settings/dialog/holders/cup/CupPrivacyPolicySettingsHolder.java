/*
 * Builds the cup's privacy policy page, visible only with cup admin permission. It lets the admin
 * pick how the privacy policy is provided and, for the custom choice, enter its address. A
 * read-only combo is bound to the strategy property, and a hyperlink beside it opens the
 * prewritten policy in the system browser. A per-language URL field is registered with a
 * requirement on the strategy being Custom, which ties it to the combo's value.
 */
package renterio.settings.dialog.holders.cup;

import common.T;

import modules.cup.iface.Cup;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.program.Program;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

import renterio.ColumnGrid;
import renterio.InputGrid;
import renterio.LangTextField;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.label.EnumLabelProvider;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.CupModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ControlRegistrationBuilder;
import renterio.util.GUI;

@SettingsPath("Cup")
@SettingsTags({ "GDPR", "Privacy policy", "Integritetspolicy" })
@SettingsTitle("Privacy policy")
@SettingsPermission(Cup.Resources.cupAdmin)
public class CupPrivacyPolicySettingsHolder extends ViewerSettingsHolder<CupModel.CupTemplate> {

    public CupPrivacyPolicySettingsHolder(SuperModel supermodel) {
        super(supermodel, supermodel.cupModel());
    }

    @Override
    protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {

        // A nested ColumnGrid with no margins or spacing lets the combo and the link share one
        // labelled row and line up with the other inputs.
        ColumnGrid cg = inputGrid.createInputControl(T.T("Your privacy policy:"), ColumnGrid.class, SWT.NONE);
        cg.removeMargins();
        cg.removeSpacing();
        
        // READ_ONLY stops free text, so only the listed strategy values can be selected.
        ComboViewer privacyPolicyStrategy = cg.createViewer(ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY, false);
        privacyPolicyStrategy.setContentProvider(new ArrayContentProvider());
        // The captions are passed as a fixed list rather than read from the enum, so they have to
        // be kept in step with Cup.PrivacyPolicyStrategy by hand.
        privacyPolicyStrategy.setLabelProvider(new EnumLabelProvider(
                T.T("None (not recommended)"),
                T.T("Use Cup Manager's (only in swedish and norwegian)"),
                T.T("Use your own")));
        // The combo offers every constant of the enum, in declaration order.
        privacyPolicyStrategy.setInput(Cup.PrivacyPolicyStrategy.values());
        register(ControlRegistrationBuilder.combo(privacyPolicyStrategy).bindTo("privacyPolicyStrategy"));
        
        Hyperlink cmPolicyLink = cg.createControl(Hyperlink.class, SWT.NONE, false);
        GUI.makeLinky(cmPolicyLink);
        cmPolicyLink.setText(T.T("See how Cup Manager's pre-written privacy policy looks for you"));
        cmPolicyLink.addHyperlinkListener(new HyperlinkAdapter() {
            
            @Override
            public void linkActivated(HyperlinkEvent e) {
                // The URL is fetched each time the link is clicked, for the cup's default language
                // rather than the interface language, so it reflects the cup as it is now.
                String url = supermodel.getCup().getCupManagerPrivacyPolicyUrl(supermodel.getCup().getDefaultLanguage());
                // Program.launch hands the URL to whatever program the operating system associates
                // with it, usually the default browser.
                Program.launch(url);
            }
        });
        
        LangTextField privacyPolicyUrl = inputGrid.createInputControl(T.T("Address to your privacy policy:"), LangTextField.class, SWT.BORDER);
        // requireThat makes the address field depend on privacyPolicyStrategy being Custom, so the
        // URL only matters when the admin supplies their own policy.
        register(ControlRegistrationBuilder.langText(privacyPolicyUrl)
                .bindTo("privacyPolicyUrl")
                .requireThat("privacyPolicyStrategy", Cup.PrivacyPolicyStrategy.Custom));
    }

}
