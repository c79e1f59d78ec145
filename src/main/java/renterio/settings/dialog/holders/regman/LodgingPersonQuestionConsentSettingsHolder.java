/*
 * Builds the page that marks lodging person questions as personal data and records how that data
 * is used. A single table column shows which questions carry personal data. The form has a
 * needsConsent checkbox that every other control depends on. The erase-after-edition flag and the
 * usage text are bound with requireThat rules on needsConsent being true.
 */
package renterio.settings.dialog.holders.regman;

import com.google.common.base.Function;

import common.T;

import modules.cup.iface.Cup;
import modules.regman.iface.RegClubForm;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;

import renterio.InputGrid;
import renterio.LangTextArea;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.LodgingPersonQuestionsModel;
import renterio.settings.dialog.models.regman.LodgingPersonQuestionsModel.LodgingPersonQuestionTemplate;
import renterio.settings.dialog.viewer.TableColumnManager;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsPath(value = "Anmälningar/Boende & mat/Deltagaravgifter/Frågor i namnlistor")
@SettingsTags(value = {"Frågor"})
@SettingsTitle(value = "Personuppgifter")
@SettingsPermission(value = {Cup.Resources.regman, Cup.Resources.cupAdmin})
@SettingsRequireModule(value = Cup.Modules.lodgingPersons)
public class LodgingPersonQuestionConsentSettingsHolder extends ViewerSettingsHolder<LodgingPersonQuestionTemplate> {
    private RegClubForm<?> form;
    
    public LodgingPersonQuestionConsentSettingsHolder(SuperModel supermodel) {
        // The rows come from LodgingPersonQuestionsModel, fetched from the supermodel by class.
        super(supermodel, supermodel.model(LodgingPersonQuestionsModel.class));
        // Keeps the supermodel's form in a field at construction time.
        this.form = supermodel.getForm();
    }
    
    @Override
    public void addColumns(TableColumnManager<LodgingPersonQuestionTemplate> t) {
        t.addColumn(T.T("Personuppgift")).label(new Function<LodgingPersonQuestionTemplate, String>() {
            @Override
            public String apply(LodgingPersonQuestionTemplate t) {
                // Only questions with needsConsent set get a translated yes; all others show an
                // empty cell.
                return (t.needsConsent) ? T.T("Ja") : "";
            }
        });
    }

    @Override
    protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {        
        Button needsConsent = inputGrid.createInputControl("", Button.class, SWT.CHECK);
        needsConsent.setText(T.T("Innehåller personuppgift"));
        register(ControlRegistrationBuilder.button(needsConsent)
                .bindTo("needsConsent")
                .defaultValue(false));
        
        Button eraseAfterEdition = inputGrid.createInputControl("", Button.class, SWT.CHECK);
        eraseAfterEdition.setText(T.T("Ska rensas efter utgåva"));
        // Defaults to false and is tied to needsConsent through requireThat. Its stored value
        // still comes from the template even when needsConsent is false.
        register(ControlRegistrationBuilder.button(eraseAfterEdition)
                .bindTo("eraseAfterEdition")
                .defaultValue(false)
                .requireThat("needsConsent", true));
        
        LangTextArea description = inputGrid.createVerticalInputControl(T.T("Hur ska personuppgiften användas?"), LangTextArea.class, SWT.NONE, false);
        ((GridData) description.getLayoutData()).heightHint = 100;
        // The usage text is bound to consentReason and, like the erase flag, requires needsConsent
        // to be true.
        register(ControlRegistrationBuilder.langText(description)
                .bindTo("consentReason")
                .help(T.T("Här kan du skriva in hur turneringen kommer använda sig av personuppgiften.\n" +
                        "Inkludera vilka personuppgifter det gäller i texten för att det ska bli tydligt för den som anmäler sig.\n" +
                        "Exempel: Vi samlar in er Religiösa Åskådning för att kunna skapa ett så bra spelschema som möjligt"))
                .requireThat("needsConsent", true));
    }
}
