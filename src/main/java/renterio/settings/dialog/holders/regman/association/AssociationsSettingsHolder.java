/*
 * Defines the association register page: a table of associations showing name, nation, region and
 * a registered-teams column, plus a form that edits the name, association ID, region and nation of
 * the selected entry. Each column and control reads or writes an AssociationsTemplate property by
 * name. The @Search keys list the same paths, including nation.name, which the nation column
 * reaches through chain. The page is gated on the association register module and the regman or
 * cupAdmin resource.
 */
package renterio.settings.dialog.holders.regman.association;

import com.google.common.base.Function;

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
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.AssociationsModel;
import renterio.settings.dialog.viewer.TableColumnManager;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsHolder.Multi
@AddRemove
@ClearAll
@Import
@SettingsPath("Anmälningar/Föreningsregister")
@SettingsTitle("Inställningar")
@SettingsRequireModule(Cup.Modules.associationRegister)
@SettingsPermission({Cup.Resources.regman, Cup.Resources.cupAdmin})
@Search({"name", "region", "associationId", "nation.name"})
public class AssociationsSettingsHolder extends ViewerSettingsHolder<AssociationsModel.AssociationsTemplate>
{
	public AssociationsSettingsHolder(SuperModel supermodel)
	{
		// Uses the AssociationsModel instance held by the super model as the viewer's data.
		super(supermodel, supermodel.model(AssociationsModel.class));
	}

	@Override
	public void addColumns(TableColumnManager<AssociationsModel.AssociationsTemplate> t)
	{
		t.addColumn(common.T.T("Namn")).reflection("name").width(180);
		// chain follows the nation property first, then reflection reads its name; this is the
		// same path as the nation.name search key.
		t.addColumn(common.T.T("Nation")).chain("nation").reflection("name").width(100);
		t.addColumn(common.T.T("Region")).reflection("region").width(180);
		// Unlike the other columns, this one uses a label function; that function is annotated
		// ColumnAsync and returns an empty string for every row.
		t.addColumn(common.T.T("Anmälda lag")).label(new Function<AssociationsModel.AssociationsTemplate, String>()
		{
			@TableColumnManager.ColumnAsync
			@Override
			public String apply(AssociationsModel.AssociationsTemplate t)
			{
				return "";
			}
		}).width(200);
	}

	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid)
	{
		Text name = inputGrid.createInputControl(common.T.T("Namn:"), Text.class, SWT.BORDER);
		register(ControlRegistrationBuilder.text(name).bindTo("name"));

		Text associationId = inputGrid.createInputControl(common.T.T("Förenings-ID:"), Text.class, SWT.BORDER);
		register(ControlRegistrationBuilder.text(associationId).bindTo("associationId"));

		Text region = inputGrid.createInputControl(common.T.T("Föreningsregion:"), Text.class, SWT.BORDER);
		register(ControlRegistrationBuilder.text(region).bindTo("region"));

		// Nation options come from NationImpl.getNationsWithDefault with "se" as argument. Each is
		// labelled through the NameableLabelProvider template "<'name'>" wrapped in
		// CheckboxComboLabelProvider, and the chosen Nation is bound to nation.
		ComboViewer nationsCombo = inputGrid.createInputViewer(common.T.T("Nation:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		nationsCombo.setContentProvider(new ListContentProvider());
		nationsCombo.setLabelProvider(new CheckboxComboLabelProvider(new NameableLabelProvider("<'name'>", nationsCombo)));
		List<Nation> nations = NationImpl.getNationsWithDefault("se");
		nationsCombo.setInput(nations);
		register(ControlRegistrationBuilder.combo(nationsCombo).bindTo("nation"));
	}
}
