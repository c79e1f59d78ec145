/*
 * Provides the settings page for referee districts, a list of DistrictTemplate rows that can be
 * added and removed. Each row is edited through a small form bound to the template fields name,
 * code, nation and isPrivate. addColumns sets up the table: name and code are read by property
 * name through reflection, while nation and the private flag are turned into text by label
 * functions. The form controls in doBuildUI are tied to the same fields through bindTo strings.
 * Renaming a template field therefore means updating both the reflection names and the bindTo
 * strings.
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
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.CheckboxComboLabelProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.AddRemove;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsPermission;
import renterio.settings.dialog.annotations.SettingsRequireModule;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.DistrictsModel;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.viewer.TableColumnManager;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsHolder.Multi
@AddRemove
@SettingsPath("Domare/Domarregister/Distrikt")
@SettingsTitle("Inställningar")
@SettingsRequireModule(Cup.Modules.refereeRegister)
@SettingsPermission({Cup.Resources.referee, Cup.Resources.cupAdmin})
public class DistrictsSettingsHolder extends ViewerSettingsHolder<DistrictsModel.DistrictTemplate>
{
    // Passes the DistrictsModel obtained from the super model to the base class, which supplies
    // the rows that the table and form edit.
    public DistrictsSettingsHolder(SuperModel supermodel)
    {
	super(supermodel, supermodel.model(DistrictsModel.class));
    }

    @Override
    public void addColumns(TableColumnManager<DistrictsModel.DistrictTemplate> t)
    {
	// reflection("name") reads the template property by its string name, so the string must match
	// the field exactly.
	t.addColumn(T.T("Namn"))
	 .reflection("name")
	 .width(200);
	t.addColumn(T.T("Kod"))
	 .reflection("code")
	 .width(70);
	t.addColumn(T.T("Land"))
	 .label(new Function<DistrictsModel.DistrictTemplate, String>() {
	    @Override
	    public String apply(DistrictsModel.DistrictTemplate input)
	    {
		// A row without a nation gets a null cell label; otherwise the nation's name string is
		// shown.
		return input.nation == null ? null : input.nation.getNameString();
	    }
	})
	 .width(100);
	t.addColumn(T.T("Privat"))
	 .label(new Function<DistrictsModel.DistrictTemplate, String>() {
	     @Override
	     public String apply(DistrictsModel.DistrictTemplate input)
	     {
		 // Private rows are marked with "X" and all other rows are left blank, so the column reads
		 // like a checkbox.
		 return input.isPrivate ? "X" : "";
	     }
	 })
	 .width(100);
    }

    @Override
    protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid)
    {
	ComboViewer nationsCombo = inputGrid.createInputViewer(T.T("Nation:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
	nationsCombo.setContentProvider(new ListContentProvider());
	nationsCombo.setLabelProvider(new CheckboxComboLabelProvider(new NameableLabelProvider("<'name'>", nationsCombo)));
	// The nation list comes from getNationsWithDefault with the code "se"; the selection is bound
	// to the template's nation field, which the Land column displays.
	List<Nation> nations = NationImpl.getNationsWithDefault("se");
	nationsCombo.setInput(nations);
	register(ControlRegistrationBuilder.combo(nationsCombo)
					   .bindTo("nation"));

	Text code = inputGrid.createInputControl(T.T("Kod:"), Text.class, SWT.BORDER);
	register(ControlRegistrationBuilder.text(code)
					   .bindTo("code"));

	Text name = inputGrid.createInputControl(T.T("Namn:"), Text.class, SWT.BORDER);
	register(ControlRegistrationBuilder.text(name)
					   .bindTo("name"));

	// The label is left empty and the caption is set on the checkbox itself, so the text appears
	// beside the box.
	Button isPrivate = inputGrid.createInputControl("", Button.class, SWT.CHECK);
	isPrivate.setText(T.T("Internt (ej synligt utåt)"));
	// Bound to isPrivate, the same field that puts the "X" in the Privat column; the help text
	// goes with the registration.
	register(ControlRegistrationBuilder.button(isPrivate)
					   .bindTo("isPrivate")
					   .help(T.T("Är rutan iklickad kommer detta distrikt inte att visas utåt")));
    }
}
