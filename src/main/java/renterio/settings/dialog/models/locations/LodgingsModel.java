/*
 * Keeps one lodging extension template for each location template flagged isLodging. shouldBuild
 * selects the flagged locations, parentChanged adds or drops the extension as the flag changes,
 * and parentRemoved always drops it. init links an existing location to its first lodging for the
 * edition and copies that lodging's type, while a template without a location gets neither.
 */
package renterio.settings.dialog.models.locations;

import common.Util;
import common.sort.Weight;

import modules.lodging.iface.Lodging;
import modules.lodging.iface.LodgingType;
import modules.lodging.impl.LodgingImpl;

import renterio.settings.dialog.annotations.Validate;
import renterio.settings.dialog.holders.locations.LodgingSettingsHolder;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ExtendedObjectTemplate;
import renterio.settings.object.ExtendedObjectTemplateModel;

public class LodgingsModel extends ExtendedObjectTemplateModel<LodgingsModel.LodgingModelTemplate, LocationsModel.LocationModelTemplate> {

	public static class LodgingModelTemplate extends ExtendedObjectTemplate<LocationsModel.LocationModelTemplate> {
		public Lodging lodging;

		@Validate(block=true, title="Lägg till deltagaravgift", message="Du måste välja en boendetyp till din deltagaravgift.", link=LodgingSettingsHolder.class)
		public LodgingType lodgingType;
		
		public LodgingModelTemplate(LocationsModel.LocationModelTemplate parentTemplate) {
			super(parentTemplate);
		}
		
		@Override
		public void init(LocationsModel.LocationModelTemplate parentTemplate, SuperModel supermodel) {
			if(parentTemplate.location != null) {
				// Util.first picks one lodging when the location has several for the edition; with
				// none, both fields stay null.
				this.lodging = Util.first(parentTemplate.location.getChildren(LodgingImpl.class, supermodel.getEdition()));
				if(lodging != null)
					this.lodgingType = lodging.getLodgingType();
			}
		}

		@Override
		public Weight getWeight() {
			// The weight comes from the parent location's name, since the extension has no name of
			// its own.
			return new Weight(parentTemplate.name);
		}
	}
	
	public LodgingsModel(SuperModel model) {
		super(LodgingModelTemplate.class, model.model(LocationsModel.class));
	}

	@Override
	protected void parentAdded(LocationsModel.LocationModelTemplate parentTemplate, SuperModel supermodel) {}

	@Override
	protected void parentChanged(LocationsModel.LocationModelTemplate parentTemplate, SuperModel supermodel) {
		if(parentTemplate.isLodging)
			createExtensionOf(parentTemplate, supermodel);
		else
			removeExtensionOf(parentTemplate);
	}

	@Override
	protected void parentRemoved(LocationsModel.LocationModelTemplate parentTemplate, SuperModel supermodel) {
		removeExtensionOf(parentTemplate);
	}

	@Override
	public boolean shouldBuild(LocationsModel.LocationModelTemplate parentTemplate) {
		return parentTemplate.isLodging;
	}

	@Override
	public void manifest(LodgingModelTemplate template, LodgingModelTemplate original, LocationsModel.LocationModelTemplate parentTemplate) {
		if(template.removed) {
			
		} else {
			
		}
	}


}
