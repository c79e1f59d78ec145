/*
 * Builds a settings page over referee question templates that records whether each question
 * collects personal data needing consent. The table gets one extra column that shows a marker only
 * for questions whose needsConsent is set. The form binds a needsConsent check box, an
 * eraseAfterEdition check box and a multilingual consentReason text. The last two carry
 * requireThat("needsConsent", true), which ties them to the first box.
 */
package renterio.settings.dialog.holders.regman;

import com.google.common.base.Function;

import common.T;

import modules.cup.iface.Cup.Resources;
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
import renterio.settings.dialog.models.regman.RefereeQuestionsModel;
import renterio.settings.dialog.models.regman.RefereeQuestionsModel.RefereeQuestionTemplate;
import renterio.settings.dialog.viewer.TableColumnManager;
import renterio.settings.object.ControlRegistrationBuilder;

/**
 * Controlling whether the information that we require from applicants contains sensitive information
 * that the applicant must consent to having.
 * @see modules.regman.iface.RegClubForm
 *
 */
@SettingsPath("Domare/Frågor")
@SettingsTags("Frågor")
@SettingsTitle("Personuppgifter")
@SettingsPermission({Resources.regman, Resources.cupAdmin})
public class RefereeQuestionConsentSettingsHolder extends ViewerSettingsHolder<RefereeQuestionTemplate> {

	private RegClubForm<?> form;


	public RefereeQuestionConsentSettingsHolder(SuperModel supermodel) {
		super(supermodel, supermodel.model(RefereeQuestionsModel.class));
		form = supermodel.getForm();
	}
	
	@Override
	public void addColumns(TableColumnManager<RefereeQuestionTemplate> t) {
		
		// The Function is typed, so t arrives as a RegClubFormSettingsTemplate's sibling
		// RefereeQuestionTemplate. Questions without needsConsent get an empty cell rather than a
		// negative label.
		t.addColumn(T.T("Personuppgift")).label(new Function<RefereeQuestionTemplate, String>() {
			@Override
			public String apply(RefereeQuestionTemplate t) {
				if(t.needsConsent) return T.T("Ja");
				return "";
			}
		});
	}

	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {

		// Button to mark question as including sensitive data
		Button needsConsent = inputGrid.createInputControl("", Button.class, SWT.CHECK);
		needsConsent.setText(T.T("Innehåller personuppgift"));

		// The grid label is empty, and the caption is set as the check box's own text just above.
		register(ControlRegistrationBuilder.button(needsConsent)
				.bindTo("needsConsent")
				.defaultValue(false));



		// Button to mark question as cleared after the edition
		Button eraseAfterEdition = inputGrid.createInputControl("", Button.class, SWT.CHECK);
		eraseAfterEdition.setText(T.T("Ska rensas efter utgåva"));

		// requireThat links this box to the needsConsent property registered above, with true as
		// the value it needs.
		register(ControlRegistrationBuilder.button(eraseAfterEdition)
				.bindTo("eraseAfterEdition")
				.defaultValue(false)
				.requireThat("needsConsent", true));
		


		
		// Text explaining the reason for collecting the data

		LangTextArea description = inputGrid.createVerticalInputControl(T.T("Hur ska personuppgiften användas?"), LangTextArea.class, SWT.NONE, false);
		((GridData) description.getLayoutData()).heightHint = 100;

		// The help text is three translated lines joined with newline characters. The field
		// carries the same needsConsent requirement as the erase box.
		register(ControlRegistrationBuilder.langText(description).bindTo("consentReason")
				.help(T.T("Här kan du skriva in hur turneringen kommer använda sig av personuppgiften.\n"+
						"Inkludera vilka personuppgifter det gäller i texten för att det ska bli tydligt för den som anmäler sig.\n"+
						"Exempel: Vi samlar in er Religiösa Åskådning för att kunna skapa ett så bra spelschema som möjligt"))
				.requireThat("needsConsent", true));


	}
	

}
