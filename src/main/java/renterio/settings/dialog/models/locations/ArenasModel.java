/*
 * Keeps one arena extension template for each location template flagged isArena. shouldBuild picks
 * the flagged locations at build time, and parentChanged creates or drops the extension as the
 * flag changes. parentRemoved always drops it, and adding a location creates nothing until that
 * location changes.
 */
package renterio.settings.dialog.models.locations;

import renterio.settings.dialog.models.ParentTemplate;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ExtendedObjectTemplate;
import renterio.settings.object.ExtendedObjectTemplateModel;

public class ArenasModel extends ExtendedObjectTemplateModel<ArenasModel.ArenaModelTemplate, LocationsModel.LocationModelTemplate> {

	public static class ArenaModelTemplate extends ExtendedObjectTemplate<LocationsModel.LocationModelTemplate> {
		
		@ParentTemplate
		private ArenaModelTemplate parent;
		
		public ArenaModelTemplate(LocationsModel.LocationModelTemplate parentTemplate) {
			super(parentTemplate);
		}
		
		@Override
		public void init(LocationsModel.LocationModelTemplate parentTemplate, SuperModel supermodel) {
			if(parentTemplate.location != null) {
				
				
			}
		}
	}
	
	public ArenasModel(SuperModel model) {
		// The locations model is the parent whose templates this model extends.
		super(ArenaModelTemplate.class, model.model(LocationsModel.class));
	}

	@Override
	protected void parentAdded(LocationsModel.LocationModelTemplate parentTemplate, SuperModel supermodel) {}

	@Override
	protected void parentChanged(LocationsModel.LocationModelTemplate parentTemplate, SuperModel supermodel) {
		// Extensions follow the isArena flag, so clearing it on a location drops that location's
		// arena extension.
		if(parentTemplate.isArena)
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
		return parentTemplate.isArena;
	}

	@Override
	public void manifest(ArenaModelTemplate template, ArenaModelTemplate original, LocationsModel.LocationModelTemplate parentTemplate) {
		if(template.removed) {
			
		} else {
			
		}
	}


}
