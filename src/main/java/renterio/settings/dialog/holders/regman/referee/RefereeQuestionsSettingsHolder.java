/*
 * Provides the settings page for referee questions. Questions are listed in a multi-selection,
 * orderable table with name and answer-type columns, and the editor below the table edits the
 * selected question. The editor binds a multilingual question text, an answer-type combo filled
 * with every RefereeQuestionType, and a required checkbox. When the cup uses the referee check-in
 * module, the editor also binds a check-in flag. The registration form is read from the supermodel
 * once, at construction.
 */
package renterio.settings.dialog.holders.regman.referee;

import com.google.common.base.Function;

import common.T;

import modules.cup.iface.Cup;
import modules.referee.iface.RefereeQuestion;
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
import renterio.settings.dialog.models.regman.RefereeQuestionsModel;
import renterio.settings.dialog.viewer.TableColumnManager;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsHolder.Multi
@AddRemove({ "Ny fråga", "Ta bort fråga" })
@SettingsPath("Domare/Frågor")
@SettingsTags("Frågor")
@SettingsTitle("Inställningar")
@SettingsPermission({ Cup.Resources.regman, Cup.Resources.cupAdmin })
@SettingsHolder.Orderable
@SettingsRequireModule(Cup.Modules.referee)
@RequireTemplateType(RefereeQuestionsModel.RefereeQuestionTemplate.class)
public class RefereeQuestionsSettingsHolder extends ViewerSettingsHolder<RefereeQuestionsModel.RefereeQuestionTemplate> {

    // Registration form captured from the supermodel when the holder is created; it is not re-read
    // later.
    private RegClubForm<?> form;

    public RefereeQuestionsSettingsHolder(SuperModel supermodel)
    {
        super(supermodel, supermodel.model(RefereeQuestionsModel.class));
        form = supermodel.getForm();
    }

    // Declares the table columns in display order. The first column is given no label function,
    // and the second derives its text from the question type.
    @Override
    public void addColumns(TableColumnManager<RefereeQuestionsModel.RefereeQuestionTemplate> t) {
        t.addColumn(T.T("Namn"));
        t.addColumn(T.T("Svarstyp")).
                label(new Function<RefereeQuestionsModel.RefereeQuestionTemplate,String>() {
                    @Override
                    public String apply(RefereeQuestionsModel.RefereeQuestionTemplate t) {
                        // A question with no type yet shows an empty cell instead of throwing; for
                        // example, null gives "", and a set type gives its description().
                        return t.questionType==null?"":t.questionType.description();
                    }
                });
    }

    @Override
    protected void doBuildUI(SuperModel supermodel, final InputGrid inputGrid) {
        LangTextField name = inputGrid.createInputControl(T.T("Fråga:"), LangTextField.class, SWT.BORDER);
        register(ControlRegistrationBuilder.langText(name).bindTo("name"));

        // Read-only single-selection combo, so the user can pick only one of the enum values and
        // cannot type free text.
        ComboViewer questionType = inputGrid.createInputViewer(T.T("Förväntad svarstyp:"), ComboViewer.class,
                SWT.SINGLE | SWT.READ_ONLY);
        //noinspection unchecked
        questionType.setContentProvider(new ArrayContentProvider());

        // The input is the full enum array. Every element the label provider receives is therefore
        // a RefereeQuestionType, which is why the unchecked cast below holds.
        questionType.setInput(RefereeQuestion.RefereeQuestionType.values());
        questionType.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object confl) {
                return ((RefereeQuestion.RefereeQuestionType) confl).description();
            }
        });
        // New questions default to the text answer type when no type has been chosen.
        register(ControlRegistrationBuilder.combo(questionType).bindTo("questionType").defaultValue(RefereeQuestion.RefereeQuestionType.text));

        // The empty label leaves the grid's label cell blank, and the checkbox carries its own
        // text instead. New questions default to required.
        Button required = inputGrid.createInputControl("",Button.class,SWT.CHECK);
        required.setText(T.T("Obligatorisk"));
        register(ControlRegistrationBuilder.button(required).bindTo("required").defaultValue(true));

        // The check-in checkbox and its "checkin" binding exist only when the cup uses the
        // refereeCheckin module. Otherwise the page neither shows nor binds that value.
        if (supermodel.getCup().uses(Cup.Modules.refereeCheckin)) { 
        	Button checkin = inputGrid.createInputControl("",Button.class,SWT.CHECK);
        	checkin.setText(T.T("For checkin"));
        	register(ControlRegistrationBuilder.button(checkin).bindTo("checkin").defaultValue(false));
        }
    }
}
