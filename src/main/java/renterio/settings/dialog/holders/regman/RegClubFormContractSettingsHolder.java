/*
 * Builds the settings page where the registration form can demand that registrants accept a
 * contract, bound to the shared RegClubFormSettingsModel template. A checkbox switches the
 * requirement on. A multi-language text area below it holds the contract text and is registered as
 * depending on that checkbox. The page needs the jreg module and the regman or cupAdmin resource.
 */
package renterio.settings.dialog.holders.regman;

import static renterio.settings.object.ControlRegistrationBuilder.button;
import static renterio.settings.object.ControlRegistrationBuilder.langText;

import common.T;

import modules.cup.iface.Cup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;

import renterio.InputGrid;
import renterio.LangTextArea;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.RegClubFormSettingsModel;
import renterio.settings.dialog.models.regman.RegClubFormSettingsModel.RegClubFormSettingsTemplate;

@SettingsPath("Anmälningar/Anmälningsformulär")
@SettingsTitle("Avtal")
@SettingsPermission({ Cup.Resources.regman, Cup.Resources.cupAdmin })
@SettingsRequireModule(Cup.Modules.jreg)
public class RegClubFormContractSettingsHolder extends
        ViewerSettingsHolder<RegClubFormSettingsTemplate> {

    public RegClubFormContractSettingsHolder(SuperModel supermodel) {
        super(supermodel, supermodel.model(RegClubFormSettingsModel.class));
    }

    @Override
    protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
        Button shouldRequireContract = inputGrid.createInputControl("",
                Button.class, SWT.CHECK);
        shouldRequireContract.setText(T
                .T("Kräv att de som anmäler sig godkänner följande avtal:"));
        // Per the help text, when checked the contract is shown during registration with a yes/no
        // question, and only 'Yes' lets the registration continue.
        register(button(shouldRequireContract).bindTo("shouldRequireContract")
                .help(T.T("Om denna rutan är ikryssad kommer avtalet nedan "
                        + "att visas vid anmälan tillsammans med en fråga om man "
                        + "accepterar det. Där måste man välja 'Ja' för att kunna "
                        + "fortsätta genomföra anmälan")));
        // The cast of getLayoutData to GridData assumes createVerticalInputControl gives the
        // control GridData layout data. The 200-pixel height hint leaves room for a full contract
        // text.
        LangTextArea registrationContract = inputGrid.createVerticalInputControl(
                "NO LABEL", LangTextArea.class, SWT.NONE, true);
        ((GridData) registrationContract.getLayoutData()).heightHint = 200;
        // The contract text is tied to "shouldRequireContract" being true and gets an empty help
        // string.
        register(langText(registrationContract).bindTo("registrationContract")
                .requireThat("shouldRequireContract", true).help(""));
    }

}
