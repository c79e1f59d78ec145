/*
 * Provides the settings page for the questions asked about each lodging person in name lists. The
 * holder shows the question templates from LodgingPersonQuestionsModel in a table with a name
 * column and an answer-type column. It builds an editor with a multilingual name field, an
 * answer-type combo and a required checkbox, each bound by property name to the selected template.
 * The class annotations give the dialog its path, tags, add/remove button labels, ordering flag
 * and the module and permission requirements.
 */
package renterio.settings.dialog.holders.regman;

import com.google.common.base.Function;

import common.T;

import modules.cup.iface.Cup;
import modules.regman.iface.LodgingPersonQuestion;
import modules.regman.iface.RegClubForm;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;

import renterio.InputGrid;
import renterio.LangTextField;
import renterio.providers.content.ArrayContentProvider;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.AddRemove;
import renterio.settings.dialog.annotations.RequireTemplateType;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.LodgingPersonQuestionsModel;
import renterio.settings.dialog.viewer.TableColumnManager;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsHolder.Multi
@AddRemove({"Ny fråga", "Ta bort fråga"})
@SettingsPath("Anmälningar/Boende & mat/Deltagaravgifter/Frågor i namnlistor")
@SettingsTags("Frågor")
@SettingsTitle("Inställningar")
@SettingsPermission({Cup.Resources.regman, Cup.Resources.cupAdmin})
@SettingsHolder.Orderable
@SettingsRequireModule(Cup.Modules.lodgingPersons)
@RequireTemplateType(LodgingPersonQuestionsModel.LodgingPersonQuestionTemplate.class)
public class LodgingPersonQuestionsSettingsHolder extends ViewerSettingsHolder<LodgingPersonQuestionsModel.LodgingPersonQuestionTemplate> {

    private RegClubForm<?> form;

    public LodgingPersonQuestionsSettingsHolder(SuperModel supermodel) {
        // The model is looked up by class on the supermodel, and it supplies every template that
        // both the table and the editor work on.
        super(supermodel, supermodel.model(LodgingPersonQuestionsModel.class));
        this.form = supermodel.getForm();
    }

    @Override
    public void addColumns(TableColumnManager<LodgingPersonQuestionsModel.LodgingPersonQuestionTemplate> t) {
        // No label function is given here, so this column is left to the column manager's default
        // rendering of the template.
        t.addColumn(T.T("Namn"));
        t.addColumn(T.T("Svarstyp")).label(new Function<LodgingPersonQuestionsModel.LodgingPersonQuestionTemplate, String>() {
            @Override
            public String apply(LodgingPersonQuestionsModel.LodgingPersonQuestionTemplate t) {
                // A template whose questionType is still null shows an empty cell instead of
                // throwing a NullPointerException on description().
                return t.questionType == null ? "" : t.questionType.description();
            }
        });
    }

    @Override
    protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {

        LangTextField name = inputGrid.createInputControl(T.T("Fråga:"), LangTextField.class, SWT.BORDER);
        // The bind key must match the template's property name; a misspelt key would leave the
        // field unconnected to the template.
        register(ControlRegistrationBuilder.langText(name).bindTo("name"));

        ComboViewer questionType = inputGrid.createInputViewer(T.T("Förväntad svarstyp:"), ComboViewer.class, SWT.READ_ONLY | SWT.DROP_DOWN);
        questionType.setContentProvider(new ArrayContentProvider());
        // Every enum constant is supplied as input, so the combo lists all answer types in
        // declaration order.
        questionType.setInput(LodgingPersonQuestion.LodgingPersonQuestionType.values());
        questionType.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object item) {
                // The cast holds only because the input set above contains nothing but
                // LodgingPersonQuestionType constants; any other element would throw
                // ClassCastException.
                return ((LodgingPersonQuestion.LodgingPersonQuestionType) item).description();
            }
        });
        // The text type is registered as the combo's default value, so a question has an answer
        // type even when none is chosen.
        register(ControlRegistrationBuilder.combo(questionType).bindTo("questionType").defaultValue(LodgingPersonQuestion.LodgingPersonQuestionType.text));

        // The grid label is empty and the caption is set on the checkbox itself, so the text
        // appears beside the box instead of in the label column.
        Button required = inputGrid.createInputControl("", Button.class, SWT.CHECK);
        required.setText(T.T("Obligatorisk"));
        register(ControlRegistrationBuilder.button(required).bindTo("required").defaultValue(true));
    }
}
