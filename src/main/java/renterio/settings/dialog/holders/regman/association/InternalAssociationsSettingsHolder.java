/*
 * Edits a list of internal associations. The table shows name, nation and region, and the form
 * binds name, association ID, region, nation and a street, city and postal address to
 * InternalAssociationsTemplate properties by name. The first four form fields and the columns
 * match AssociationsSettingsHolder; the address fields are extra and are not among the @Search
 * keys.
 */
package renterio.settings.dialog.holders.regman.association;

import java.util.List;

import modules.common.iface.Nation;
import modules.common.impl.NationImpl;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Text;

import renterio.InputGrid;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.CheckboxComboLabelProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.annotations.AddRemove;
import renterio.settings.dialog.annotations.Import;
import renterio.settings.dialog.annotations.Search;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.InternalAssociationsModel;
import renterio.settings.dialog.viewer.TableColumnManager;
import renterio.settings.object.ControlRegistrationBuilder;

/**
 * Unlike AssociationsSettingsHolder, this holder declares no path, permission, module requirement
 * or ClearAll annotation.
 */
@SettingsHolder.Multi
@AddRemove
@Import
@SettingsTitle("Inställningar")
@Search({"name", "region", "associationId", "nation.name"})
public class InternalAssociationsSettingsHolder extends ViewerSettingsHolder<InternalAssociationsModel.InternalAssociationsTemplate>
{
	public InternalAssociationsSettingsHolder(SuperModel supermodel)
	{
		// Uses the InternalAssociationsModel instance from the super model as the viewer's data.
		super(supermodel, supermodel.model(InternalAssociationsModel.class));
	}

	@Override
	public void addColumns(TableColumnManager<InternalAssociationsModel.InternalAssociationsTemplate> t)
	{
		t.addColumn(common.T.T("Namn")).reflection("name").width(180);
		// The nation column reads nation and then its name, matching the nation.name search key.
		t.addColumn(common.T.T("Nation")).chain("nation").reflection("name").width(100);
		t.addColumn(common.T.T("Region")).reflection("region").width(180);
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

		ComboViewer nationsCombo = inputGrid.createInputViewer(common.T.T("Nation:"), ComboViewer.class, SWT.DROP_DOWN | SWT.READ_ONLY);
		nationsCombo.setContentProvider(new ListContentProvider());
		nationsCombo.setLabelProvider(new CheckboxComboLabelProvider(new NameableLabelProvider("<'name'>", nationsCombo)));
		// Uses the same nation list and labelling as the association register, with "se" passed to
		// getNationsWithDefault; the selected Nation is bound to nation.
		List<Nation> nations = NationImpl.getNationsWithDefault("se");
		nationsCombo.setInput(nations);
		register(ControlRegistrationBuilder.combo(nationsCombo).bindTo("nation"));

		// The address fields are plain text controls bound to street, city and postal; none of
		// them is listed in @Search.
		Text street = inputGrid.createInputControl(common.T.T("Gatuadress:"), Text.class, SWT.BORDER);
		register(ControlRegistrationBuilder.text(street).bindTo("street"));

		Text city = inputGrid.createInputControl(common.T.T("Stad:"), Text.class, SWT.BORDER);
		register(ControlRegistrationBuilder.text(city).bindTo("city"));

		Text postal = inputGrid.createInputControl(common.T.T("Postkod:"), Text.class, SWT.BORDER);
		register(ControlRegistrationBuilder.text(postal).bindTo("postal"));
	}
}
