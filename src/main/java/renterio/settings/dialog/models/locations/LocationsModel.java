/*
 * Lists the cup's locations as editable templates and keeps them consistent when areas are
 * removed. build walks the cup's children of the earth location and descends one level into any
 * that supports the Area feature. The area itself is then not listed, but its children are. Each
 * template reads name, descriptions, address, coordinates, area template and four role flags from
 * its location. The lodging and arena extension models use those flags to decide which locations
 * they extend, and register clears the area of any location whose area is removed.
 */
package renterio.settings.dialog.models.locations;

import common.ProgressListener;
import common.Tuple;
import common.sort.Weight;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import modules.common.iface.Capability;
import modules.common.iface.Language;
import modules.common.iface.Location;
import modules.common.iface.Nation;
import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.LocationImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.SubCup;
import modules.lodging.impl.LodgingImpl;
import modules.lodging.impl.RestaurantImpl;
import modules.regman.impl.TravelCenterImpl;
import modules.schedule.impl.ArenaImpl;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.dialog.models.ModelChangeAdapter;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class LocationsModel extends ObjectTemplateModel<LocationsModel.LocationModelTemplate> {
	
	public static class LocationModelTemplate extends ObjectTemplate {
		public Location location;
		public String name;
		public AreasModel.AreaModelTemplate area;
		/**
		 * Starts empty so a new template has a map to fill; the location constructor replaces it
		 * with the LocationInfo descriptions.
		 */
		public Map<Language,String> description = new HashMap<Language, String>();
		public String street, city, postal;
		public Nation nation;
		public boolean isNew;
		public Tuple<Double,Double> latlng;
		public boolean isArena, isLodging, isRestaurant, isTravelCenter;
		public LocationModelTemplate(Location location, SuperModel supermodel) {
			this.location = location;
			this.name = location.getName().get("name");
			
			EntityDescriptionWrapper edw = new EntityDescriptionWrapper(location);
			description = edw.getDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.LocationInfo);
			
			
			
			EntityAddressWrapper eaw = new EntityAddressWrapper(location);
			street = eaw.getStreet();
			city = eaw.getCity();
			postal = eaw.getPostal();
			nation = eaw.getNation();
			
			// Latitude and longitude as one pair, latitude first.
			latlng = Tuple.create(eaw.getLatitude(), eaw.getLongitude());
			
			// If AreasModel has no template for this area, the area stays null.
			area = supermodel.model(AreasModel.class).getTemplate(location.getArea());
			
			// Each role flag needs both the feature on the location and at least one child of the
			// matching type for this edition. A location that supports lodging but has no lodging
			// in this edition is not flagged isLodging.
			isArena = location.supportsFeature(Capability.Feature.Arena) && !location.getChildren(ArenaImpl.class, supermodel.getEdition()).isEmpty();
			isTravelCenter = location.supportsFeature(Capability.Feature.TravelCenter) && !location.getChildren(TravelCenterImpl.class, supermodel.getEdition()).isEmpty();
			isLodging = location.supportsFeature(Capability.Feature.Lodging) && !location.getChildren(LodgingImpl.class, supermodel.getEdition()).isEmpty();
			isRestaurant = location.supportsFeature(Capability.Feature.Restaurant) && !location.getChildren(RestaurantImpl.class, supermodel.getEdition()).isEmpty();
		}
		public LocationModelTemplate() {
			this.isNew = true;
		}
		@Override
		public String toString() {
			return "";
		}
		@Override
		public Weight getWeight() {
			return new Weight(name);
		}
	}
	
	private Cup cup;
	private Edition edition;
	private SubCup subCup;
	private SuperModel supermodel;
	private AreasModel areasModel;
	
	public LocationsModel(SuperModel superModel) {
		super(superModel, LocationModelTemplate.class, new LocationModelTemplate[0]);
		this.supermodel = superModel;
		this.cup = superModel.getCup();
		this.edition = superModel.getEdition();
		this.subCup = superModel.getSubCup();
		this.areasModel = supermodel.model(AreasModel.class);
	}

	@Override
	protected void manifest(LocationModelTemplate template, LocationModelTemplate original, ObjectProgressListener pl) {
		if(template.removed) {
			
		} else if(template.location == null) {
			
		}
	}
	
	@Override
	public void doHandleManifestationChange(ProgressListener pl, Set<LocationModelTemplate> manifestedTemplates) {}
	

	@Override
	public void build(SuperModel supermodel) {
		// Example: an area under earth contributes each of its own child locations, while a
		// location directly under earth is added itself; deeper levels are not walked.
		for(Location earth : LocationImpl.getEarth().getChildren(cup)) {
			if(earth.supportsFeature(Capability.Feature.Area)) {
				for(Location l : earth.getChildren())
					add(new LocationModelTemplate(l, supermodel));
			} else {
				add(new LocationModelTemplate(earth, supermodel));
			}
		}
		
	}
	
	

	@Override
	public void register(SuperModel supermodel) {
		supermodel.register(this, supermodel.model(AreasModel.class), new ModelChangeAdapter<AreasModel.AreaModelTemplate>() {
			@Override
			public void removed(final AreasModel.AreaModelTemplate object) {
				for(LocationModelTemplate template : getCurrent(true)) {
					// Areas are matched by id, and each affected location is reported through
					// handleSingleChange so that dependent models see the cleared area.
					if(template.area != null && template.area.id == object.id) {
						template.area = null;
						handleSingleChange(template);
					}
				}
			}
		});
	}

	
	
}
