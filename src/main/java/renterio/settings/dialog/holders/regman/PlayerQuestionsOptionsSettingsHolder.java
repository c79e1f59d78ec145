/*
 * Edits the answer options of player questions, where each PlayerQuestionOptionTemplate has a
 * single multilingual name. The annotations give the page add and remove buttons, a hide strategy
 * for an empty selection, and a required template type. Unlike the plain form holders, it
 * registers itself with both the cup model and the PlayerQuestionsModel.
 */
package renterio.settings.dialog.holders.regman;

import common.T;

import modules.cup.iface.Cup;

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
import renterio.settings.dialog.models.regman.PlayerQuestionOptionsModel;
import renterio.settings.dialog.models.regman.PlayerQuestionsModel;
import renterio.settings.object.ControlRegistrationBuilder;

/**
 * The AddRemove texts label the buttons for a new option and for removal. The page shares the
 * questions path and lists regman and cupAdmin as permissions.
 */
@AddRemove({"Nytt alternativ", "Ta bort"})
@SettingsTitle("Frågealternativ")
@SettingsPath("Anmälningar/Spelare/Frågor")
@SettingsPermission({Cup.Resources.regman, Cup.Resources.cupAdmin})
@EmptySelectionStrategy(EmptySelectionStrategy.EmptySelectionStrategies.HIDE)
@SettingsRequireModule(Cup.Modules.players)
@RequireTemplateType(PlayerQuestionOptionsModel.PlayerQuestionOptionTemplate.class)
public class PlayerQuestionsOptionsSettingsHolder extends ViewerSettingsHolder<PlayerQuestionOptionsModel.PlayerQuestionOptionTemplate> {

    public PlayerQuestionsOptionsSettingsHolder(SuperModel supermodel) {
        super(supermodel, supermodel.model(PlayerQuestionOptionsModel.class));
    }

    @Override
    protected void doBuildUI(final SuperModel supermodel, InputGrid inputGrid) {

        // The option's multilingual name is the only property this holder lets the user edit.
        LangTextField name = inputGrid.createInputControl(T.T("Namn:"), LangTextField.class, 2048);
        register(ControlRegistrationBuilder.langText(name).bindTo("name"));
    }

    @Override
    public void register(SuperModel supermodel) {
        // Registered with the cup model first and then also with the PlayerQuestionsModel, so both
        // models have this holder.
        supermodel.register(this, supermodel.cupModel());
        supermodel.register(this, supermodel.model(PlayerQuestionsModel.class));
    }
}
