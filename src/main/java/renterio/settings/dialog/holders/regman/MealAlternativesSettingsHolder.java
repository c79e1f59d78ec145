/*
 * Manages meal alternatives for special food. A table lists each alternative's name and a booking
 * summary counted from the form's individual special-food sub-form. An editor binds a multilingual
 * name, a stop-bookings checkbox and a taller multilingual description to the selected template.
 * The holder is registered with the edition-day model in the constructor, and with the lodging
 * form settings and cup models in register(SuperModel).
 */
package renterio.settings.dialog.holders.regman;

import com.google.common.base.Function;

import common.T;

import modules.cup.iface.Cup;
import modules.regman.impl.forms.team.IndividualSpecialFoodFormImpl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;

import renterio.InputGrid;
import renterio.LangTextArea;
import renterio.LangTextField;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.AddRemove;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.MealAlternativesModel;
import renterio.settings.dialog.viewer.TableColumnManager;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsHolder.Multi(onlySelectSingle = false)
@AddRemove({"Nytt måltidsalternativ", "Ta bort måltidsalternativ"})
@SettingsTitle("Måltidsalternativ")
@SettingsTags({"Måltider", "Specialmat"})
@SettingsPath("Anmälningar/Boende & mat/Specialmat")
@SettingsPermission({Cup.Resources.regman, Cup.Resources.cupAdmin})
@SettingsHolder.Orderable
@SettingsRequireModule(Cup.Modules.lodging)
public class MealAlternativesSettingsHolder extends ViewerSettingsHolder<MealAlternativesModel.MealAlternativeTemplate> {

    public MealAlternativesSettingsHolder(SuperModel supermodel) {
        super(supermodel, supermodel.model(MealAlternativesModel.class));
        // This registration is made at construction, separately from the two made in
        // register(SuperModel), so the holder ends up tied to three models.
        supermodel.register(this, supermodel.editionDayModel());
    }

    @Override
    public void addColumns(TableColumnManager<MealAlternativesModel.MealAlternativeTemplate> t) {
        t.addColumn(T.T("Namn"));
        t.addColumn(T.T("Antal personer")).label(new Function<MealAlternativesModel.MealAlternativeTemplate, String>() {
            @Override
            @TableColumnManager.ColumnAsync(defaultValue = "")
            public String apply(MealAlternativesModel.MealAlternativeTemplate template) {
                // A template without a mealAlternative has nothing to count, so it gets an empty
                // cell.
                if (template.mealAlternative != null) {
                    IndividualSpecialFoodFormImpl.MealAlternativeBookings bookings = supermodel.getForm().getTeamSubForm().getIndividualSpecialFoodSubForm().countBookings(template.mealAlternative);
                    // The person count fills X and the distinct-team count fills Y. For example,
                    // 12 bookings spread over 3 teams reads "12 personer från 3 olika lag".
                    return T.T("X personer från Y olika lag", bookings.persons, bookings.distinctTeams);
                }
                return "";
            }
        }).width(300);
    }

    @Override
    protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
        LangTextField name = inputGrid.createInputControl(T.T("Namn:"), LangTextField.class, SWT.BORDER);
        register(ControlRegistrationBuilder.langText(name).bindTo("name"));

        Button isStopped = inputGrid.createInputControl("", Button.class, SWT.CHECK);
        isStopped.setText(T.T("Stoppa bokningar?"));
        register(ControlRegistrationBuilder.button(isStopped).bindTo("isStopped"));

        // The cast assumes createVerticalInputControl gives the control GridData layout data. A
        // heightHint of 150 makes the description a multi-line area.
        LangTextArea description = inputGrid.createVerticalInputControl(T.T("Beskrivning:"), LangTextArea.class, SWT.NONE, false);
        ((GridData) description.getLayoutData()).heightHint = 150;
        register(ControlRegistrationBuilder.langText(description).bindTo("description"));

    }

    // Adds the lodging form settings model and the cup model to the edition-day registration made
    // in the constructor.
    @Override
    public void register(SuperModel supermodel) {
        supermodel.register(this, supermodel.lodgingFormSettingsModel());
        supermodel.register(this, supermodel.cupModel());
    }
}
