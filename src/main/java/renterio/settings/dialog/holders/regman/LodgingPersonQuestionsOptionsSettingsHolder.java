/*
 * Builds the page for the answer options of a lodging person question. Each option has a single
 * editable name field. Options can be added and removed from the list. The page is hidden when
 * nothing is selected. register ties the holder to the cup model and the person questions model,
 * along with its own options model.
 */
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
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.LodgingPersonQuestionOptionsModel;
import renterio.settings.dialog.models.regman.LodgingPersonQuestionOptionsModel.LodgingPersonQuestionOptionTemplate;
import renterio.settings.dialog.models.regman.LodgingPersonQuestionsModel;
import renterio.settings.object.ControlRegistrationBuilder;

@AddRemove(value = {"Nytt alternativ", "Ta bort"})
@SettingsTitle(value = "Frågealternativ")
@RequireTemplateType(value = LodgingPersonQuestionOptionTemplate.class)
@SettingsPath(value = "Anmälningar/Boende & mat/Deltagaravgifter/Frågor i namnlistor")
@SettingsPermission(value = {Cup.Resources.regman, Cup.Resources.cupAdmin})
@EmptySelectionStrategy(value = EmptySelectionStrategy.EmptySelectionStrategies.HIDE)
@SettingsRequireModule(value = Cup.Modules.lodgingPersons)
public class LodgingPersonQuestionsOptionsSettingsHolder extends ViewerSettingsHolder<LodgingPersonQuestionOptionTemplate> {
    public LodgingPersonQuestionsOptionsSettingsHolder(SuperModel supermodel) {
        // The options list comes from LodgingPersonQuestionOptionsModel, fetched from the
        // supermodel by class.
        super(supermodel, supermodel.model(LodgingPersonQuestionOptionsModel.class));        
    }
    
    @Override
    protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
        LangTextField name = inputGrid.createInputControl(T.T("Namn:"), LangTextField.class, SWT.BORDER);
        // The only control is the option name, bound to the template's "name" field.
        register(ControlRegistrationBuilder.langText(name).bindTo("name"));
    }

    @Override
    public void register(SuperModel supermodel) {
        // Registers this holder with the cup model and the person questions model, in addition to
        // the options model passed to super.
        supermodel.register(this, supermodel.cupModel());
        supermodel.register(this, supermodel.model(LodgingPersonQuestionsModel.class));
    }
}
