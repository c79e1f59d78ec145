/*
 * Provides the settings page for the referee register: a searchable, importable, clearable table
 * of referee entries with an editor for the selected entry. The table shows referee number, full
 * name, nation name and district name. The editor binds plain text fields for personal and contact
 * data, plus two combos. The district combo takes its entries from DistrictsModel. The nation
 * combo takes its entries from the list NationImpl returns for the argument "se". The @Search
 * annotation names the properties searched, including the nested paths district.name and
 * nation.name, which match the chained table columns.
 */
package renterio.settings.dialog.holders.regman.referee;

import com.google.common.base.Function;

import common.T;

import java.util.List;

import modules.common.iface.Nation;
import modules.common.impl.NationImpl;
import modules.cup.iface.Cup;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.CheckboxComboLabelProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.settings.SettingsModelLabelProvider;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.AddRemove;
import renterio.settings.dialog.annotations.ClearAll;
import renterio.settings.dialog.annotations.Import;
import renterio.settings.dialog.annotations.Search;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.DistrictsModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.RefereeRegisterModel;
import renterio.settings.dialog.viewer.TableColumnManager;
import renterio.settings.dialog.viewer.TemplateContentProvider;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsHolder.Multi
@AddRemove
@ClearAll
@Import
@SettingsPath("Domare/Domarregister")
@SettingsTitle("Inställningar")
@SettingsRequireModule(Cup.Modules.refereeRegister)
@SettingsPermission({Cup.Resources.referee, Cup.Resources.cupAdmin})
@Search({"firstName", "lastName", "district.name", "refereeNr", "nation.name"})
public class RefereeRegisterSettingsHolder extends ViewerSettingsHolder<RefereeRegisterModel.RefereeRegisterEntryTemplate>
{
    // Passes the register model, fetched by class from the supermodel, to the viewer holder that
    // owns the entry list.
    public RefereeRegisterSettingsHolder(SuperModel supermodel)
    {
        super(supermodel, supermodel.<RefereeRegisterModel>model(RefereeRegisterModel.class));
    }

    @Override
    public void addColumns(TableColumnManager<RefereeRegisterModel.RefereeRegisterEntryTemplate> t) {
        // Reads refereeNr reflectively and fixes the column width at 70.
        t.addColumn(T.T("Domarnr")).reflection("refereeNr").width(70);
        // Builds the display name by joining first and last name with one space. For example,
        // "Anna" and "Berg" give "Anna Berg". By Java string concatenation, a null part appears as
        // the text "null".
        t.addColumn(T.T("Namn")).label(new Function<RefereeRegisterModel.RefereeRegisterEntryTemplate, String>() {
            @Override
            public String apply(RefereeRegisterModel.RefereeRegisterEntryTemplate input) {
                return input.firstName + " " + input.lastName;
            }
        }).width(180);
        // Follows the entry's nation reference and shows its name. The district column below does
        // the same through the district reference.
        t.addColumn(T.T("Nation")).chain("nation").reflection("name").width(90);
        t.addColumn(T.T("Region")).chain("district").reflection("name").width(180);
    }

    @Override
    protected void doBuildUI(final SuperModel supermodel, final InputGrid inputGrid) {
        // Each text field is bound by a string key that must match a property of the entry
        // template. The field values are passed through as text without any parsing here.
        Text firstName = inputGrid.createInputControl(T.T("Förnamn:"), Text.class, SWT.BORDER);
        register(ControlRegistrationBuilder.text(firstName).bindTo("firstName"));

        Text lastName = inputGrid.createInputControl(T.T("Efternamn:"), Text.class, SWT.BORDER);
        register(ControlRegistrationBuilder.text(lastName).bindTo("lastName"));

        Text refereeNr = inputGrid.createInputControl(T.T("Domarnummer:"), Text.class, SWT.BORDER);
        register(ControlRegistrationBuilder.text(refereeNr).bindTo("refereeNr"));

        // Read-only single-selection combo over the districts model. TemplateContentProvider
        // supplies its elements from the model passed as input.
        ComboViewer district = inputGrid.createInputViewer(T.T("Distrikt:"), ComboViewer.class,
                SWT.SINGLE | SWT.READ_ONLY);
        district.setContentProvider(new TemplateContentProvider());
        // The label provider is given the same DistrictsModel as the input, plus the texts used
        // for the all-districts and no-districts cases.
        district.setLabelProvider(new SettingsModelLabelProvider<>(supermodel.model(DistrictsModel.class),
                district, T.T("Alla distrikt"), T.T("Inga distrikt")));
        district.setInput(supermodel.model(DistrictsModel.class));
        register(ControlRegistrationBuilder.combo(district).bindTo("district"));

        Text club = inputGrid.createInputControl(T.T("Domarklubb:"), Text.class, SWT.BORDER);
        register(ControlRegistrationBuilder.text(club).bindTo("club"));

        ComboViewer nationsCombo = inputGrid.createInputViewer(T.T("Nation:"),ComboViewer.class,
                SWT.SINGLE | SWT.READ_ONLY);
        // The nation combo gets a plain list content provider. Its labels come from
        // NameableLabelProvider with the pattern "<'name'>", wrapped in the checkbox-combo label
        // provider.
        nationsCombo.setContentProvider(new ListContentProvider<Nation>());
        nationsCombo.setLabelProvider(new CheckboxComboLabelProvider(new NameableLabelProvider("<'name'>",
                nationsCombo)));
        // The nation list is fetched once, while the UI is built, and set as the combo's fixed
        // input.
        List<Nation> nations = NationImpl.getNationsWithDefault("se");
        nationsCombo.setInput(nations);
        register(ControlRegistrationBuilder.combo(nationsCombo).bindTo("nation"));

        // Birth date is a free-text field; this code applies no date format or validation.
        Text birthDate = inputGrid.createInputControl(T.T("Födelsedatum:"), Text.class, SWT.BORDER);
        register(ControlRegistrationBuilder.text(birthDate).bindTo("birthDate"));

        Text street = inputGrid.createInputControl(T.T("Adress:"), Text.class, SWT.BORDER);
        register(ControlRegistrationBuilder.text(street).bindTo("street"));

        Text postal = inputGrid.createInputControl(T.T("Postkod:"), Text.class, SWT.BORDER);
        register(ControlRegistrationBuilder.text(postal).bindTo("postal"));

        Text city = inputGrid.createInputControl(T.T("Stad:"), Text.class, SWT.BORDER);
        register(ControlRegistrationBuilder.text(city).bindTo("city"));

        Text phone = inputGrid.createInputControl(T.T("Telefon:"), Text.class, SWT.BORDER);
        register(ControlRegistrationBuilder.text(phone).bindTo("phone"));

        Text email = inputGrid.createInputControl(T.T("E-post:"), Text.class, SWT.BORDER);
        register(ControlRegistrationBuilder.text(email).bindTo("email"));
    }
}
