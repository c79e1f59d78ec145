/*
 * Edits the name and the multilingual description of the selected lodging alternatives. Two
 * language-aware text controls are bound to the "name" and "description" keys of the
 * lodging-alternative model, and the holder is marked Multi.
 */
package renterio.settings.dialog.holders.regman;

import common.T;

import modules.cup.iface.Cup.Modules;
import modules.cup.iface.Cup.Resources;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;

import renterio.InputGrid;
import renterio.LangTextArea;
import renterio.LangTextField;
import renterio.settings.dialog.SettingsHolder.Multi;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.LodgingAlternativesModel.LodgingAlternativeTemplate;
import renterio.settings.object.ControlRegistrationBuilder;

@Multi
@SettingsTitle("Beskrivning")
@SettingsTags({"Boendealternativ", "Deltagarkort", "Deltagaravgifter"})
@SettingsPath("Anmälningar/Boende & mat/Deltagaravgifter/Beskrivning")
@SettingsPermission({Resources.regman, Resources.cupAdmin})

@SettingsRequireModule(Modules.lodging)
public class LodgingAlternativesDescriptionSettingsHolder extends ViewerSettingsHolder<LodgingAlternativeTemplate> {

    public LodgingAlternativesDescriptionSettingsHolder(SuperModel supermodel) {
        super(supermodel, supermodel.lodgingAlternativeModel());
    }

    @Override
    protected void doBuildUI(final SuperModel supermodel, InputGrid inputGrid) {

        LangTextField name = inputGrid.createInputControl(T.T("Namn:"), LangTextField.class, SWT.BORDER);
        register(ControlRegistrationBuilder.langText(name).bindTo("name"));

        // The description is laid out vertically and given a 250-pixel height hint so the text
        // area is taller than the single-line name field.
        LangTextArea description = inputGrid.createVerticalInputControl(T.T("Beskrivning:"), LangTextArea.class, SWT.NONE, false);
        ((GridData)description.getLayoutData()).heightHint = 250;
        register(ControlRegistrationBuilder.langText(description).bindTo("description"));
    }
}
