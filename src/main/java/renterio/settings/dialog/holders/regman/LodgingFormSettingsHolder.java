/*
 * Builds the settings page that controls how teams book participant fees. It offers a
 * participant-count strategy, two information texts, a fee naming strategy and optional custom
 * texts for the team account. All controls are bound by field name to the single
 * LodgingSettingsTemplate of the lodging form settings model. The text that asks teams to apply is
 * only allowed when at least one lodging alternative has mustApply set. It reads that directly
 * from the lodging-alternative model. The title and button texts depend on the
 * hasCustomLodgingTaskTexts checkbox.
 */
package renterio.settings.dialog.holders.regman;

import java.util.List;

import common.T;

import modules.cup.iface.Cup;
import modules.regman.impl.forms.team.LodgingSubFormImpl.ParticipantFeeNameStrategy;
import modules.regman.util.ParticipantCalculationStrategy;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;

import renterio.InputGrid;
import renterio.LangTextArea;
import renterio.LangTextField;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.label.EnumLabelProvider;
import renterio.settings.ITemplate;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.LodgingAlternativesModel.LodgingAlternativeTemplate;
import renterio.settings.dialog.models.regman.LodgingFormSettingsModel.LodgingSettingsTemplate;
import renterio.settings.object.ControlRegistrationBuilder;
import renterio.settings.object.RequireControllerWrapper;

/**
 * Settings holder for configuring how teams book participant fees
 */
@SettingsPath(value = "Anmälningar/Boende & mat")
@SettingsTags(value = {"Boende", "Deltagare"})
@SettingsTitle(value = "Bokning av deltagaravgifter")
@SettingsPermission(value = {Cup.Resources.regman, Cup.Resources.cupAdmin})
@SettingsRequireModule(value = Cup.Modules.lodging)
public class LodgingFormSettingsHolder extends ViewerSettingsHolder<LodgingSettingsTemplate> {
    public LodgingFormSettingsHolder(final SuperModel supermodel) {
        // The page edits the lodging form settings model, the same model
        // LodgingAlternativesSettingsHolder registers itself with.
        super(supermodel, supermodel.lodgingFormSettingsModel());
    }
    
    @Override
    public void register(SuperModel supermodel) {
    }

    @Override
    protected void doBuildUI(final SuperModel supermodel, InputGrid inputGrid) {
        ComboViewer participantCombo = inputGrid.createInputViewer(T.T("Hur ska programmet räkna ut antalet deltagare?"), ComboViewer.class, SWT.READ_ONLY | SWT.DROP_DOWN);
        register(ControlRegistrationBuilder.combo(participantCombo)
                .bindTo("participantCalculationStrategy")
                .defaultValue(ParticipantCalculationStrategy.PlayersLeaders));
        
        participantCombo.setContentProvider(new ArrayContentProvider());
        // Four labels are supplied for the ParticipantCalculationStrategy constants set as input
        // below. The default bound above is PlayersLeaders.
        participantCombo.setLabelProvider(new EnumLabelProvider(
                T.T("Spelare"), 
                T.T("Spelare & Lagledare"), 
                T.T("Spelare, lagledare och föräldrar"), 
                T.T("Spelare, lagledare och föräldrar plus en")));
        participantCombo.setInput(ParticipantCalculationStrategy.values());
        
        LangTextArea mustApplyInformation = inputGrid.createVerticalInputControl(
                T.T("Uppmaning till lag som ska ansöka om deltagaravgifter"),
                LangTextArea.class, SWT.NONE, false);
        ((GridData) mustApplyInformation.getLayoutData()).heightHint = 200;
        register(ControlRegistrationBuilder.langText(mustApplyInformation)
                .bindTo("mustApplyInformation")
                .require(new RequireControllerWrapper.Require<ITemplate>() {
                    @Override
                    public boolean allow(ITemplate ts) {
                        // Scans the current lodging alternatives and stops at the first one with
                        // mustApply set. An empty list, or one where no alternative has the flag,
                        // returns false. For example, flags false then true return true after two
                        // iterations.
                        List<LodgingAlternativeTemplate> alts = supermodel.lodgingAlternativeModel().getCurrent(true);
                        boolean anyMustApply = false;
                        for (LodgingAlternativeTemplate alt : alts) {
                            if (alt.mustApply) {
                                anyMustApply = true;
                                break;
                            }
                        }
                        return anyMustApply;
                    }
                })
                .help(T.T("Den här texten kommer att synas för lag som har deltagaravgifter som lagen inte själv kan boka, utan "
                        + "måste ansöka om. "
                        + "Texten bör innehålla information om hur lagens ska gå tillväga för att göra en ansökan.\n"
                        + "T.ex:\nFör att boka Hotell, kontakta Kim (kim@cup.example) och beskriv vilka önskemål ni har angående "
                        + "vilket Hotell ni vill bo och vad det får kosta. Vi kommer tillgodose era önskemål efter den tillgång på rum som finns.")));
        
        LangTextArea lodgingTaskText = inputGrid.createVerticalInputControl(
                T.T("Information för bokning av deltagaravgifter"), 
                LangTextArea.class, SWT.NONE, false);
        ((GridData) lodgingTaskText.getLayoutData()).heightHint = 200;
        register(ControlRegistrationBuilder.langText(lodgingTaskText)
                .bindTo("lodgingTaskText")
                .help(T.T("Den här texten kommer att synas för lag som ska boka deltagaravgifter")));    
        
        ComboViewer participantFeeNameStrategy = inputGrid.createInputViewer(
                T.T("Hur ska programmet\ndöpa deltagaravgifter?"), 
                ComboViewer.class, SWT.READ_ONLY | SWT.DROP_DOWN);
        // Registration happens here, but the content provider, label provider and input for this
        // combo are set at the end of the method.
        register(ControlRegistrationBuilder.combo(participantFeeNameStrategy)
                .bindTo("participantFeeNameStrategy")
                .defaultValue(ParticipantFeeNameStrategy.ParticpantFee));    
 
        Button b = inputGrid.createInputControl("", Button.class, SWT.CHECK);
        b.setText(T.T("Välj egna texter i lagkontot"));
        // This checkbox value is what the requireThat rules on the title and button fields below
        // test.
        register(ControlRegistrationBuilder.button(b).bindTo("hasCustomLodgingTaskTexts"));
        
        LangTextField title = inputGrid.createInputControl(T.T("Titel i lagkontot:"), 
                LangTextField.class, SWT.BORDER);
        
        // Bound to lodgingTaskTitle with a requireThat rule that needs hasCustomLodgingTaskTexts
        // to be true, and the same holds for the button text below.
        register(ControlRegistrationBuilder.langText(title)
                .bindTo("lodgingTaskTitle")
                .requireThat("hasCustomLodgingTaskTexts", true));

        LangTextField button = inputGrid.createInputControl(T.T("Text på knapp:"), 
                LangTextField.class, SWT.BORDER);       
        register(ControlRegistrationBuilder.langText(button)
                .bindTo("lodgingTaskButton")
                .requireThat("hasCustomLodgingTaskTexts", true));
   
        participantFeeNameStrategy.setContentProvider(new ArrayContentProvider());
        // Two labels are supplied for the ParticipantFeeNameStrategy constants used as input. The
        // default bound earlier is ParticpantFee.
        participantFeeNameStrategy.setLabelProvider(new EnumLabelProvider(
                T.T("Deltagaravgifter"),
                T.T("Deltagarkort")));
        participantFeeNameStrategy.setInput(ParticipantFeeNameStrategy.values());
    }
}
