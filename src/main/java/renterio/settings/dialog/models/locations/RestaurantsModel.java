/*
 * Keeps one restaurant extension template for each location template in LocationsModel whose
 * isRestaurant flag is set. The base model builds extensions for parents that pass shouldBuild.
 * parentChanged and parentRemoved keep the set in step as the flag flips or the location goes, and
 * init fills each template with the location's existing restaurant.
 */
package renterio.settings.dialog.models.locations;

import common.Util;

import modules.lodging.iface.Restaurant;
import modules.lodging.impl.RestaurantImpl;

import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ExtendedObjectTemplate;
import renterio.settings.object.ExtendedObjectTemplateModel;

public class RestaurantsModel extends ExtendedObjectTemplateModel<RestaurantsModel.RestaurantModelTemplate, LocationsModel.LocationModelTemplate>
{
	public static class RestaurantModelTemplate extends ExtendedObjectTemplate<LocationsModel.LocationModelTemplate>
	{
		/**
		 * Null when the location is new or has no restaurant child in the current edition.
		 */
		public Restaurant restaurant;


		public RestaurantModelTemplate(LocationsModel.LocationModelTemplate parentTemplate)
		{
			super(parentTemplate);
		}


		@Override
		public void init(LocationsModel.LocationModelTemplate parentTemplate, SuperModel supermodel)
		{
			// A location not stored yet has no children, so the lookup is skipped and restaurant
			// stays null; otherwise the first RestaurantImpl child for the edition is taken.
			if (parentTemplate.location != null)
				this.restaurant = Util.first(parentTemplate.location.getChildren(RestaurantImpl.class, supermodel.getEdition()));
		}
	}
	
	
	public RestaurantsModel(SuperModel model)
	{
		super(RestaurantModelTemplate.class, model.model(LocationsModel.class));
	}


	@Override
	protected void parentAdded(LocationsModel.LocationModelTemplate parentTemplate, SuperModel supermodel)
	{
	}


	@Override
	protected void parentChanged(LocationsModel.LocationModelTemplate parentTemplate, SuperModel supermodel)
	{
		// Clearing the flag drops the extension and setting it creates one, so extensions track
		// the flag.
		if (parentTemplate.isRestaurant)
			createExtensionOf(parentTemplate, supermodel);
		else
			removeExtensionOf(parentTemplate);
	}


	@Override
	protected void parentRemoved(LocationsModel.LocationModelTemplate parentTemplate, SuperModel supermodel)
	{
		removeExtensionOf(parentTemplate);
	}


	@Override
	public boolean shouldBuild(LocationsModel.LocationModelTemplate parentTemplate)
	{
		return parentTemplate.isRestaurant;
	}


	@Override
	public void manifest(RestaurantModelTemplate t, RestaurantModelTemplate original, LocationsModel.LocationModelTemplate parentTemplate)
	{
		if (t.removed){}
	}
}
