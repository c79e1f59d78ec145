/*
 * Edits the personal-data settings of a player question: whether the question collects personal
 * data, whether its answers are cleared after the edition, and why the data is collected. The
 * holder works on the PlayerQuestionsModel, the same model the question list holder uses. It adds
 * one table column flagging personal-data questions. doBuildUI builds three controls, and the last
 * two are tied through requireThat to the first checkbox, needsConsent.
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
import renterio.settings.dialog.models.regman.PlayerQuestionsModel;
import renterio.settings.dialog.viewer.TableColumnManager;
import renterio.settings.object.ControlRegistrationBuilder;

/**
 * Placed under the player questions path with the title "Personuppgifter". Both the regman and
 * cupAdmin resources are listed as permissions.
 */
@SettingsPath("Anmälningar/Spelare/Frågor")
@SettingsTags({"Frågor"})
@SettingsTitle("Personuppgifter")
@SettingsPermission({Cup.Resources.regman, Cup.Resources.cupAdmin})
public class PlayerQuestionConsentSettingsHolder extends ViewerSettingsHolder<PlayerQuestionsModel.PlayerQuestionTemplate> {

    // Form taken from the super model when the holder is constructed.
    private RegClubForm<?> form;

    public PlayerQuestionConsentSettingsHolder(SuperModel supermodel) {
        super(supermodel, supermodel.model(PlayerQuestionsModel.class));
        form = supermodel.getForm();
    }

    @Override
    public void addColumns(TableColumnManager<PlayerQuestionsModel.PlayerQuestionTemplate> t) {
        // The cell shows "Ja" when needsConsent is true and stays blank when it is false.
        t.addColumn(T.T("Personuppgift")).label(new Function<PlayerQuestionsModel.PlayerQuestionTemplate, String>() {
            @Override
            public String apply(PlayerQuestionsModel.PlayerQuestionTemplate t) {
                return t.needsConsent ? T.T("Ja") : "";
            }
        });
    }

    @Override
    protected void doBuildUI(final SuperModel supermodel, InputGrid inputGrid) {

        Button needsConsent = inputGrid.createInputControl("", Button.class, SWT.CHECK);
        needsConsent.setText(T.T("Innehåller personuppgift"));
        // Unchecked by default, so a new question is not marked as personal data until a user
        // ticks this box.
        register(ControlRegistrationBuilder.button(needsConsent)
                .bindTo("needsConsent")
                .defaultValue(false)
        );

        Button eraseAfterEdition = inputGrid.createInputControl("", Button.class, SWT.CHECK);
        eraseAfterEdition.setText(T.T("Ska rensas efter utgåva"));
        // Defaults to false, and requireThat makes this setting depend on needsConsent being true.
        register(ControlRegistrationBuilder.button(eraseAfterEdition)
                        .bindTo("eraseAfterEdition")
                        .defaultValue(false)
                        .requireThat("needsConsent", true)
        );

        // The cast below assumes GridData layout data. The height hint gives the text area a
        // preferred height of 100 pixels.
        LangTextArea description = inputGrid.createVerticalInputControl(
                T.T("Hur ska personuppgiften användas?"),
                LangTextArea.class,
                0,
                false);
        ((GridData) description.getLayoutData()).heightHint = 100;
        // Bound to consentReason and, like eraseAfterEdition, dependent on needsConsent. The help
        // text asks users to name the personal data in the text and gives an example.
        register(ControlRegistrationBuilder.langText(description)
                .bindTo("consentReason")
                .help(T.T("Här kan du skriva in hur turneringen kommer använda sig av personuppgiften.\nInkludera vilka personuppgifter det gäller i texten för att det ska bli tydligt för den som anmäler sig.\nExempel: Vi samlar in er Religiösa Åskådning för att kunna skapa ett så bra spelschema som möjligt"))
                .requireThat("needsConsent", true)
        );
    }
}
