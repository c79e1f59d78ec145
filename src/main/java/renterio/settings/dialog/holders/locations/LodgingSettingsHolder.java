/*
 * Lists lodging templates in a table showing name, lodging type, number of rooms and number of
 * people, and offers a combo box for choosing the lodging type. The room and people columns are
 * computed from the dorm templates that the hierarchy manager returns as children of each lodging.
 * The type combo is bound to the lodgingType field and filled with every lodging type entity.
 * Search matches each lodging by the name of its parent template.
 */
package renterio.settings.dialog.holders.locations;

import com.google.common.base.Function;

import common.Util;

import java.util.List;

import modules.lodging.iface.LodgingType;
import modules.lodging.impl.LodgingTypeImpl;

import org.eclipse.jface.viewers.ComboViewer;

import org.eclipse.swt.SWT;

import renterio.InputGrid;
import renterio.providers.content.ListContentProvider;
import renterio.providers.label.NameableLabelProvider;
import renterio.settings.ITemplate;
import renterio.settings.dialog.SearchPredicate;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.TagSearchPredicate;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.locations.DormsModel;
import renterio.settings.dialog.models.locations.LocationsModel;
import renterio.settings.dialog.models.locations.LodgingsModel;
import renterio.settings.dialog.viewer.TableColumnManager;
import renterio.settings.object.ControlRegistrationBuilder;

@SettingsTitle("Typ av boende")
@SettingsPath("Platser/Boenden")
@SettingsHolder.Multi
public class LodgingSettingsHolder extends
		ViewerSettingsHolder<LodgingsModel.LodgingModelTemplate> {

	public LodgingSettingsHolder(SuperModel supermodel)
	{
		super(supermodel, supermodel.model(LodgingsModel.class));
	}

	@Override
	public void addColumns(TableColumnManager<LodgingsModel.LodgingModelTemplate> t)
	{
		// The name shown is the parent template's name, not a field of the lodging template
		// itself.
		t.addColumn(common.T.T("Namn")).label(new Function<LodgingsModel.LodgingModelTemplate, String>() {
			@Override
			public String apply(LodgingsModel.LodgingModelTemplate input)
			{
				return input.parentTemplate.name;
			}
		});
		t.addColumn(common.T.T("Typ")).label(new Function<LodgingsModel.LodgingModelTemplate, String>() {
			@Override
			public String apply(LodgingsModel.LodgingModelTemplate input)
			{
				// A lodging with no type yet shows a translated prompt to choose one in the combo
				// below, instead of failing on a null type.
				if (input.lodgingType == null)
				{
					return common.T.T("Välj boendetyp nedan");
				}
				// The display text is the entry under "name" in the type's name map.
				return input.lodgingType.getName().get("name");
			}
		});
		t.addColumn(common.T.T("Antal lokaler")).label(new Function<LodgingsModel.LodgingModelTemplate, String>() {
			@Override
			public String apply(LodgingsModel.LodgingModelTemplate input)
			{
				// Dorm templates are the hierarchy children of this lodging, and the cell text is
				// recomputed from them each time the label is asked for.
				List<DormsModel.DormsModelTemplate> dorms = Util.convertList(hierarchyManager
						.getChildren(input));
				int count = 0;
				for (DormsModel.DormsModelTemplate template : dorms)
				{
					// The room count is the sum of each dorm's count. For example, dorms with
					// counts 2 and 1 give 3 rooms.
					count += template.count;
				}
				return "" + count;
			}
		});
		t.addColumn(common.T.T("Antal personer")).label(new Function<LodgingsModel.LodgingModelTemplate, String>() {
			@Override
			public String apply(LodgingsModel.LodgingModelTemplate input)
			{
				List<DormsModel.DormsModelTemplate> dorms = Util.convertList(hierarchyManager
						.getChildren(input));
				int count = 0;
				for (DormsModel.DormsModelTemplate template : dorms)
				{
					// The people count is the sum of count times size. For example, 2 rooms of
					// size 4 plus 1 room of size 6 give 8 + 6 = 14.
					count += template.count * template.size;
				}
				return "" + count;
			}
		});
	}

	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid)
	{
		ComboViewer combo = inputGrid.createInputViewer("Boendetyp:", ComboViewer.class,
				SWT.DROP_DOWN | SWT.READ_ONLY);
		// The combo is registered before its providers and input are set, and it is bound to the
		// lodgingType field of the selected templates.
		register(ControlRegistrationBuilder.combo(combo).bindTo("lodgingType"));
		combo.setContentProvider(new ListContentProvider());
		// The label provider renders each lodging type from its 'name' entry, matching the table's
		// Typ column.
		combo.setLabelProvider(new NameableLabelProvider("<'name'>", combo));
		// The choices are loaded once, when the UI is built, from the entity lookup for every
		// LodgingType.
		combo.setInput(LodgingTypeImpl.SQLAll.getEntities(LodgingType.class));
	}

	@Override
	public SearchPredicate getSearchPredicate()
	{
		return new TagSearchPredicate() {

			@Override
			public void createTags(ITemplate t, List<String> tags)
			{
				// The cast holds because this holder's viewer only carries lodging templates.
				LodgingsModel.LodgingModelTemplate template = (LodgingsModel.LodgingModelTemplate) t;
				tags.add(template.parentTemplate.name);
			}

		};
	}

}
