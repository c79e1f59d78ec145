/*
 * Edits the list of player questions, where each PlayerQuestionTemplate has a question text, an
 * expected answer type and a required flag. The Multi, Orderable and AddRemove annotations mark
 * the list as one whose entries can be added, removed and reordered. addColumns defines the
 * table's name and answer-type columns. doBuildUI builds the controls bound to those same template
 * properties.
 */
package renterio.settings.dialog.holders.regman;

import com.google.common.base.Function;

import common.T;

import modules.cup.iface.Cup;
import modules.regman.iface.PlayerQuestion;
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
import renterio.settings.dialog.models.regman.PlayerQuestionsModel;
import renterio.settings.dialog.viewer.TableColumnManager;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsHolder.Multi
@AddRemove({"Ny fråga", "Ta bort fråga"})
@SettingsPath("Anmälningar/Spelare/Frågor")
@SettingsTags({"Frågor"})
@SettingsTitle("Inställningar")
@SettingsPermission({Cup.Resources.regman, Cup.Resources.cupAdmin})
@SettingsHolder.Orderable
@SettingsRequireModule(Cup.Modules.players)
@RequireTemplateType(PlayerQuestionsModel.PlayerQuestionTemplate.class)
public class PlayerQuestionsSettingsHolder extends ViewerSettingsHolder<PlayerQuestionsModel.PlayerQuestionTemplate> {

    // Form taken from the super model when the holder is constructed.
    private RegClubForm<?> form;

    public PlayerQuestionsSettingsHolder(SuperModel supermodel) {
        super(supermodel, supermodel.model(PlayerQuestionsModel.class));
        form = supermodel.getForm();
    }

    @Override
    public void addColumns(TableColumnManager<PlayerQuestionsModel.PlayerQuestionTemplate> t) {
        // The name column is added without its own label function, unlike the answer-type column.
        t.addColumn(T.T("Namn"));
        t.addColumn(T.T("Svarstyp")).label(new Function<PlayerQuestionsModel.PlayerQuestionTemplate, String>() {
            @Override
            public String apply(PlayerQuestionsModel.PlayerQuestionTemplate t) {
                // A question whose type is still null shows an empty cell instead of throwing.
                // Otherwise the cell shows the type's description().
                return t.questionType == null ? "" : t.questionType.description();
            }
        });
    }

    @Override
    protected void doBuildUI(final SuperModel supermodel, InputGrid inputGrid) {

        LangTextField name = inputGrid.createInputControl(T.T("Fråga:"), LangTextField.class, 2048);
        register(ControlRegistrationBuilder.langText(name).bindTo("name"));

        // Read-only drop-down offering every PlayerQuestionType in declaration order, labelled
        // with the same description() text the table column uses.
        ComboViewer questionType = inputGrid.createInputViewer(T.T("Förväntad svarstyp:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
        questionType.setContentProvider(new ArrayContentProvider());
        questionType.setInput(PlayerQuestion.PlayerQuestionType.values());
        questionType.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object element) {
                return ((PlayerQuestion.PlayerQuestionType) element).description();
            }
        });
        // New questions default to the text answer type.
        register(ControlRegistrationBuilder.combo(questionType)
                .bindTo("questionType")
                .defaultValue(PlayerQuestion.PlayerQuestionType.text)
        );

        Button required = inputGrid.createInputControl("", Button.class, SWT.CHECK);
        required.setText(T.T("Obligatorisk"));
        // Checked by default, so a new question is mandatory until a user unticks it.
        register(ControlRegistrationBuilder.button(required).bindTo("required").defaultValue(true));
    }
}
