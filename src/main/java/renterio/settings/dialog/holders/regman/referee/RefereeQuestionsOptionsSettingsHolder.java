/*
 * Provides the settings page for editing the answer options of referee questions, built on the
 * viewer-based holder over RefereeQuestionOptionsModel. Each option has only a multilingual name
 * field. Through its register(SuperModel) override, the holder attaches itself to both the cup
 * model and the referee questions model.
 */
package renterio.settings.dialog.holders.regman.referee;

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
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.RefereeQuestionOptionsModel;
import renterio.settings.dialog.models.regman.RefereeQuestionsModel;
import renterio.settings.object.ControlRegistrationBuilder;

@AddRemove({ "Nytt alternativ", "Ta bort" })
@SettingsTitle("Frågealternativ")
@SettingsPath("Domare/Frågor")
@SettingsPermission({ Cup.Resources.referee, Cup.Resources.cupAdmin })
@EmptySelectionStrategy(EmptySelectionStrategy.EmptySelectionStrategies.HIDE)
@SettingsRequireModule(Cup.Modules.referee)
@RequireTemplateType(RefereeQuestionOptionsModel.RefereeQuestionOptionTemplate.class)
public class RefereeQuestionsOptionsSettingsHolder extends
        ViewerSettingsHolder<RefereeQuestionOptionsModel.RefereeQuestionOptionTemplate> {

    // Looks up the options model from the supermodel and hands it to the viewer holder, which
    // manages the list of option templates.
    public RefereeQuestionsOptionsSettingsHolder(final SuperModel supermodel) {
        super(supermodel, supermodel.model(RefereeQuestionOptionsModel.class));
    }
    
    @Override
    protected void doBuildUI(SuperModel supermodel, final InputGrid inputGrid) {
        // Adds a labelled multilingual text field and binds it by the string key "name", so the
        // key must keep matching the template property.
        LangTextField name = inputGrid.createInputControl(T.T("Namn:"), LangTextField.class, SWT.BORDER);
        register(ControlRegistrationBuilder.langText(name).bindTo("name"));
    }

	// Registers this holder with two models, first the cup model and then the referee questions
	// model, by passing the holder itself together with each model to the supermodel.
	@Override
	public void register(SuperModel supermodel) {
		supermodel.register(this,supermodel.cupModel());
		supermodel.register(this,supermodel.model(RefereeQuestionsModel.class));
	}
}
