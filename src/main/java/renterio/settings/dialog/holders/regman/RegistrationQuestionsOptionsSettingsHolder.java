package renterio.settings.dialog.holders.regman;

import common.T;

import modules.cup.iface.Cup;

import org.eclipse.swt.SWT;

import renterio.InputGrid;
import renterio.LangTextField;
import renterio.settings.dialog.annotations.AddRemove;
import renterio.settings.dialog.annotations.EmptySelectionStrategy;
import renterio.settings.dialog.annotations.RequireTemplateType;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.RegistrationQuestionOptionsModel;
import renterio.settings.dialog.models.regman.RegistrationQuestionsModel;
import renterio.settings.object.ControlRegistrationBuilder;

@AddRemove({"Nytt alternativ", "Ta bort"})
@SettingsTitle("Frågealternativ")
@SettingsPath("Anmälningar/Anmälningsformulär/Frågor")
@SettingsPermission({ Cup.Resources.regman, Cup.Resources.cupAdmin })
@EmptySelectionStrategy(EmptySelectionStrategy.EmptySelectionStrategies.HIDE)
@RequireTemplateType(RegistrationQuestionOptionsModel.RegistrationQuestionOptionTemplate.class)
public class RegistrationQuestionsOptionsSettingsHolder
		extends ViewerSettingsHolder<RegistrationQuestionOptionsModel.RegistrationQuestionOptionTemplate> {

	// Rows are RegistrationQuestionOptionTemplate entries from RegistrationQuestionOptionsModel.
	public RegistrationQuestionsOptionsSettingsHolder(SuperModel supermodel) {
		super(supermodel,
				supermodel.model(RegistrationQuestionOptionsModel.class));
	}

	@Override
	protected void doBuildUI(SuperModel supermodel,
			InputGrid inputGrid) {
		// name
		LangTextField name = inputGrid.createInputControl(T.T("Namn:"), LangTextField.class, SWT.BORDER);
		// The option name is a language text, bound to "name".
		register(ControlRegistrationBuilder.langText(name).bindTo("name"));
	}
	
	// Overrides register without calling super. The holder is registered with the cup model and
	// then with RegistrationQuestionsModel, so it is tied to the question list as well as its own
	// options.
	@Override
	public void register(SuperModel supermodel){		
		supermodel.register(this,supermodel.cupModel());
		supermodel.register(this,supermodel.model(RegistrationQuestionsModel.class));
	}

}
