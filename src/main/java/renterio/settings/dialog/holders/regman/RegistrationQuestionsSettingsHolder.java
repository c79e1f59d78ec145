/*
 * Builds the main page for registration questions. It has a table listing each question with its
 * answer type, and a form for the question text, the expected answer type, whether an answer is
 * required, and a special decorator that appears only when HierarchyGuard.isGod returns true. The
 * annotations mark the holder as Multi and Orderable and give it add and remove actions. The
 * constructor takes the question model and the form from the SuperModel, and each control is bound
 * by name to a RegistrationQuestionTemplate property.
 */
package renterio.settings.dialog.holders.regman;

import com.google.common.base.Function;

import common.T;
import common.privileges.HierarchyGuard;

import modules.cup.iface.Cup;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.RegistrationQuestion;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.LangTextField;
import renterio.providers.content.ArrayContentProvider;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.AddRemove;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.RegistrationQuestionsModel;
import renterio.settings.dialog.viewer.TableColumnManager;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsHolder.Multi
@AddRemove({"Ny fråga", "Ta bort fråga"})
@SettingsPath("Anmälningar/Anmälningsformulär/Frågor")
@SettingsTags({ "Frågor" })
@SettingsTitle("Inställningar")
@SettingsPermission({ Cup.Resources.regman, Cup.Resources.cupAdmin })
@SettingsHolder.Orderable
public class RegistrationQuestionsSettingsHolder
		extends ViewerSettingsHolder<RegistrationQuestionsModel.RegistrationQuestionTemplate> {
	private RegClubForm<?> form;

	public RegistrationQuestionsSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel
				.model(RegistrationQuestionsModel.class));
		form = supermodel.getForm();
	}

	@Override
	public void addColumns(TableColumnManager<RegistrationQuestionsModel.RegistrationQuestionTemplate> t) {
		// The name column is added without a label function, unlike the answer-type column below.
		t.addColumn(T.T("Namn"));
		t.addColumn(T.T("Svarstyp")).label( new Function<RegistrationQuestionsModel.RegistrationQuestionTemplate,String>(){
			@Override
			public String apply(RegistrationQuestionsModel.RegistrationQuestionTemplate t) {
				// A question with no type yet shows an empty cell instead of failing on a null
				// questionType.
				return t.questionType == null ? "" : t.questionType.description();
			}
		});
	}

	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
		// question
		LangTextField name = inputGrid.createInputControl(T.T("Fråga:"),
				LangTextField.class, SWT.BORDER);
		register(ControlRegistrationBuilder.langText(name).bindTo("name"));

		ComboViewer questionType = inputGrid.createInputViewer(
				T.T("Förväntad svarstyp:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		questionType.setContentProvider(new ArrayContentProvider());
		// The input is every RegistrationQuestionType value, so the label provider below only
		// receives that type and its cast holds.
		questionType.setInput(RegistrationQuestion.RegistrationQuestionType.values());
		questionType.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				return ((RegistrationQuestion.RegistrationQuestionType) element).description();
			}
		});
		// A new question starts as type text unless another type is chosen.
		register(ControlRegistrationBuilder.combo(questionType)
				.bindTo("questionType")
				.defaultValue(RegistrationQuestion.RegistrationQuestionType.text));

		Button required = inputGrid.createInputControl("", Button.class,
				SWT.CHECK);
		required.setText(T.T("Obligatorisk"));
		// Required defaults to true, so new questions are mandatory until the box is unchecked.
		this.register(ControlRegistrationBuilder.button(required)
				.bindTo("required").defaultValue(true));

		// The special decorator field exists only when isGod returns true; otherwise nothing on
		// this page is bound to specialDecorator.
		if(HierarchyGuard.isGod()){
			Text specialDecorator = inputGrid.createInputControl(T.T("SpecialDecorator [GUD]:"), Text.class, SWT.BORDER);
			register(ControlRegistrationBuilder.text(specialDecorator).bindTo("specialDecorator"));
		}
	}

}
