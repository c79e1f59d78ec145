/*
 * Lists restaurant templates in a table with a single name column, taken from each template's
 * parent template. It offers no input controls of its own. Search matches a restaurant by that
 * same parent name.
 */
package renterio.settings.dialog.holders.locations;

import com.google.common.base.Function;

import java.util.List;

import renterio.InputGrid;
import renterio.settings.ITemplate;
import renterio.settings.dialog.SearchPredicate;
import renterio.settings.dialog.SettingsHolder;
import renterio.settings.dialog.TagSearchPredicate;
import renterio.settings.dialog.annotations.SettingsPath;
import renterio.settings.dialog.annotations.SettingsTitle;
import renterio.settings.dialog.holders.ViewerSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.locations.LocationsModel;
import renterio.settings.dialog.models.locations.RestaurantsModel;
import renterio.settings.dialog.viewer.TableColumnManager;

@SettingsTitle("Namn")
@SettingsPath("Platser/Matplatser")
@SettingsHolder.Multi
@SettingsHolder.SelectAll
public class RestaurantSettingsHolder
		extends ViewerSettingsHolder<RestaurantsModel.RestaurantModelTemplate> {

	public RestaurantSettingsHolder(SuperModel supermodel)
	{
		// The holder edits the restaurants model that the supermodel supplies.
		super(supermodel, supermodel.model(RestaurantsModel.class));
	}

	@Override
	public void addColumns(TableColumnManager<RestaurantsModel.RestaurantModelTemplate> t)
	{
		t.addColumn(common.T.T("Namn")).label(
				new Function<RestaurantsModel.RestaurantModelTemplate, String>() {
					@Override
					public String apply(RestaurantsModel.RestaurantModelTemplate input)
					{
						// The column shows the parent template's name, because a restaurant
						// template carries no name of its own here.
						return input.parentTemplate.name;
					}
				});
	}

	/**
	 * No input controls are built, so this page only lists and selects restaurants.
	 */
	@Override
	protected void doBuildUI(SuperModel supermodel, InputGrid inputGrid)
	{

	}

	@Override
	public SearchPredicate getSearchPredicate()
	{
		return new TagSearchPredicate() {

			@Override
			public void createTags(ITemplate t, List<String> tags)
			{
				// The cast holds because this holder's viewer only carries restaurant templates.
				RestaurantsModel.RestaurantModelTemplate template = (RestaurantsModel.RestaurantModelTemplate) t;
				tags.add(template.parentTemplate.name);
			}

		};
	}

}
