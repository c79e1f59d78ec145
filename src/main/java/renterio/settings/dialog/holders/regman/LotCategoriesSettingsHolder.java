/*
 * Edits a category template from the supermodel's categories model. The editor has a name, a short
 * name with help text, a gender combo and an age spinner, and each control is bound by property
 * name. The overridden register subscribes the holder to the cup, edition and edition-day models.
 */
package renterio.settings.dialog.holders.regman;

import common.T;

import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.regman.iface.RegClubForm;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.providers.content.ArrayContentProvider;
import renterio.providers.label.EnumLabelProvider;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsTags;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsTags({"Åldersklasser","Anmälningsavgifter","Max antal lag","Åldrar","Grupper"})
@SettingsTitle("Settings for the merged category")
@SettingsPermission({Cup.Resources.planning, Cup.Resources.cupAdmin})
public class LotCategoriesSettingsHolder extends ViewerSettingsHolder<CategoriesModel.CategoryModelTemplate> {

    private RegClubForm<?> form;

    public LotCategoriesSettingsHolder(SuperModel supermodel) {
        // The categories model comes from its dedicated accessor on the supermodel, not from the
        // generic model(Class) lookup that the other holders use.
        super(supermodel, supermodel.categoriesModel());
        this.form = supermodel.getForm();
    }

    @Override
    protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid) {
        Text categoryName = inputGrid.createInputControl(T.T("Namn:"), Text.class,SWT.BORDER);
        register(ControlRegistrationBuilder.text(categoryName).bindTo("name"));

        Text categoryShortName = inputGrid.createInputControl(T.T("Förkortning:"), Text.class, SWT.BORDER);
        // The help text explains that the short name is shown where space is tight, so it is
        // attached to this field alone.
        register(ControlRegistrationBuilder.text(categoryShortName).bindTo("shortName").help(T.T("Tänk på att fylla i en bra förkortning. Vi visar den på ställen där det inte finns så mycket plats")));

        ComboViewer categoryGender = inputGrid.createInputViewer(T.T("Kön:"), ComboViewer.class, SWT.READ_ONLY | SWT.DROP_DOWN);
        categoryGender.setContentProvider(new ArrayContentProvider());
        // The four labels name the Gender choices, ending with the one for mixed, so the list has
        // to change whenever Gender's constants are added or reordered.
        categoryGender.setLabelProvider(new EnumLabelProvider(T.T("Inget/irrelevant"), T.T("Pojkar"), T.T("Flickor"), T.T("Mixed")));
        categoryGender.setInput(Category.Gender.values());
        // Mixed is the registered default, so a category with no gender chosen falls back to the
        // mixed choice rather than the irrelevant one.
        register(ControlRegistrationBuilder.combo(categoryGender).bindTo("gender").defaultValue(Category.Gender.mixed));

        Spinner categoryAge = inputGrid.createInputControl(T.T("Ålder"), Spinner.class, SWT.BORDER);
        // No range is set, so the SWT Spinner defaults apply: minimum 0, maximum 100, step 1, no
        // decimals.
        register(ControlRegistrationBuilder.spinner(categoryAge).bindTo("age"));
    }

    // Registers with the cup, edition and edition-day models through the supermodel.
    // super.register is not called, so this list replaces whatever the base class would register.
    @Override
    public void register(SuperModel supermodel) {
        supermodel.register(this, supermodel.cupModel());
        supermodel.register(this, supermodel.editionModel());
        supermodel.register(this, supermodel.editionDayModel());

    }
}
