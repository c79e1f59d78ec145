/*
 * Builds the personal-data side of a registration question. It adds a table column that flags
 * questions needing consent, and a form that marks a question as personal data, sets whether it is
 * erased after the edition, and records why it is collected. The holder works on
 * RegistrationQuestionTemplate from RegistrationQuestionsModel, the same model class that
 * RegistrationQuestionsSettingsHolder edits on the same settings path. Both the erase check box
 * and the reason text depend on needsConsent being true.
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
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.RegistrationQuestionsModel;
import renterio.settings.dialog.viewer.TableColumnManager;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsPath("Anmälningar/Anmälningsformulär/Frågor")
@SettingsTags({ "Frågor" })
@SettingsTitle("Personuppgifter")
@SettingsPermission({ Cup.Resources.regman, Cup.Resources.cupAdmin })
public class RegistrationQuestionConsentSettingsHolder
		extends ViewerSettingsHolder<RegistrationQuestionsModel.RegistrationQuestionTemplate> {
	@SuppressWarnings("unused")
	private RegClubForm<?> form;

	public RegistrationQuestionConsentSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel
				.model(RegistrationQuestionsModel.class));
		 form = supermodel.getForm();
	}

	@Override
	public void addColumns(TableColumnManager<RegistrationQuestionsModel.RegistrationQuestionTemplate> t) {
		// The column shows the translated "Ja" for a question with needsConsent set and an empty
		// string otherwise, so unflagged rows stay blank instead of showing a no.
		t.addColumn(T.T("Personuppgift")).label(	new Function<RegistrationQuestionsModel.RegistrationQuestionTemplate,String>(){
					@Override
					public String apply(RegistrationQuestionsModel.RegistrationQuestionTemplate t) {
						return t.needsConsent ? T.T("Ja") : "";
					}
				});
	}

	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {

		Button needsConsent = inputGrid.createInputControl(
				"",
				Button.class, SWT.CHECK);
		needsConsent.setText(T
		        .T("Innehåller personuppgift"));
		// This defaults to false, so a new question is not treated as personal data until the box
		// is checked.
		register(ControlRegistrationBuilder
		        .button(needsConsent)
		        .bindTo("needsConsent")
		        .defaultValue(false));

		Button eraseAfterEdition = inputGrid.createInputControl(
				"",
				Button.class, SWT.CHECK);
		eraseAfterEdition.setText(T
		        .T("Ska rensas efter utgåva"));
		// This also defaults to false and depends on needsConsent being true, so erasure is only
		// offered for questions marked as personal data.
		register(ControlRegistrationBuilder
		        .button(eraseAfterEdition)
		        .bindTo("eraseAfterEdition")
		        .defaultValue(false)
		        .requireThat("needsConsent",true));

		// The cast on the next statement assumes the grid gave the text area GridData layout data,
		// and any other layout data type would throw ClassCastException. The height hint of 100
		// gives the multi-line reason text a taller box.
		LangTextArea description = inputGrid.createVerticalInputControl(
		        T.T("Hur ska personuppgiften användas?"),
		        LangTextArea.class,
		        SWT.NONE,false);		
		((GridData)description.getLayoutData()).heightHint=100;
		register(ControlRegistrationBuilder
		        .langText(description)
		        .bindTo("consentReason")
		        .help(T.T("Här kan du skriva in hur turneringen kommer använda sig av personuppgiften.\nInkludera vilka personuppgifter det gäller i texten för att det ska bli tydligt för den som anmäler sig.\nExempel: Vi samlar in er Religiösa Åsk\u00E5dning för att kunna skapa ett så bra spelschema som möjligt"))
		        .requireThat("needsConsent",true));
	}

}
