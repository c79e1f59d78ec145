/*
 * Lists the cup's areas as templates and deletes the location of any area marked removed when the
 * model is manifested. Location templates find their area through getTemplate, matching by
 * location equality.
 */
package renterio.settings.dialog.models.locations;

import common.ProgressListener;
import common.Util;
import common.sort.Weight;

import java.util.Set;

import modules.common.iface.Location;
import modules.common.impl.LocationImpl;
import modules.cup.iface.Cup;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class AreasModel extends ObjectTemplateModel<AreasModel.AreaModelTemplate> {

	private Cup cup;

	public static class AreaModelTemplate extends ObjectTemplate {
		public Location location;
		public String name;
		public AreaModelTemplate(Location location) {
			this.location = location;
			this.name = location.getName().get("name");
		}
		public AreaModelTemplate() { }
		@Override
		public String toString() {
			return name;
		}
		@Override
		public Weight getWeight() {
			return new Weight(this.name);
		}
	}
	
	
	public AreasModel(SuperModel superModel) {
		super(superModel, AreaModelTemplate.class, new AreaModelTemplate[0]);
		this.cup = superModel.getCup();
	}

	@Override
	protected void manifest(AreaModelTemplate template, AreaModelTemplate original, ObjectProgressListener pl) {
		// Removal deletes the area's location; nothing else is written back here.
		if(template.removed) {
			template.location.remove();
		} else if(template.location == null) {
			
		}
	}
	
	@Override
	public void doHandleManifestationChange(ProgressListener pl, Set<AreaModelTemplate> manifestedTemplates) {}
	
	

	@Override
	public void build(SuperModel supermodel) {
		for(Location area : LocationImpl.getAreas(cup))
			add(new AreaModelTemplate(area));
	}

	@Override
	public void register(SuperModel supermodel) { }
	
	/**
	 * Linear search over getCurrent(). It returns null for a null area or for an area with no
	 * template, which leaves a location's area unset.
	 */
	public AreaModelTemplate getTemplate(Location area) {
		if(area == null)
			return null;
		for(AreaModelTemplate template : getCurrent())
			if(Util.equals(template.location, area))
				return template;
		return null;
	}

}
