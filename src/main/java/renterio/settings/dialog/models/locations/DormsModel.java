/*
 * Builds one template per dorm group of each lodging for the edition, linked to its lodging
 * template from LodgingsModel. Each template copies the group's name, size, count and labels. It
 * also resolves the group's days through EditionDaysModel and the stays on those days through
 * StaysModel. register makes this model depend on the lodgings and stays models, and build reads
 * the lodgings model's current templates.
 */
package renterio.settings.dialog.models.locations;

import common.ProgressListener;
import common.sort.Weight;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import modules.cup.iface.Edition;
import modules.lodging.iface.Dorms;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.dialog.models.EditionDaysModel;
import renterio.settings.dialog.models.ParentTemplate;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.StaysModel;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class DormsModel extends ObjectTemplateModel<DormsModel.DormsModelTemplate> {
	
	public static class DormsModelTemplate extends ObjectTemplate {
		public Dorms dorms;
		@ParentTemplate
		public LodgingsModel.LodgingModelTemplate lodging;
		public String type;
		public int size;
		public int count;
		/**
		 * Stays found for the group's days, resolved once in the constructor.
		 */
		public Collection<StaysModel.StayTemplate> stays;
		public List<String> labels;
		private Set<EditionDaysModel.EditionDayTemplate> days;
		
		public DormsModelTemplate(LodgingsModel.LodgingModelTemplate lodging, Dorms dorms, SuperModel supermodel) {
			this.dorms = dorms;
			this.type = dorms.getName().get("name");
			this.size = dorms.getSize();
			this.count = dorms.getDorms();
			// Copied into an ArrayList so the list can be edited, which the fixed-size list from
			// Arrays.asList does not allow.
			this.labels = new ArrayList<String>(Arrays.asList(dorms.getLabels()));
			
			this.lodging = lodging;
			this.days = supermodel.model(EditionDaysModel.class).getDayTemplates(dorms.getDays());
			this.stays = supermodel.model(StaysModel.class).getDayStayTemplates(days);
		}
		
		/**
		 * Keeps count equal to the number of labels: three labels give a count of three. The list
		 * is copied, so later changes to the argument do not reach the template.
		 */
		public void setLabels(List<String> labels) {
			this.labels = new ArrayList<String>(labels);
			this.count = labels.size();
		}
		
		public DormsModelTemplate() {
			this.labels = new ArrayList<String>();
		}
		
		@Override
		public String toString() {
			return type;
		}
		@Override
		public Weight getWeight() {
			return new Weight();
		}
	}

	private Edition edition;
	public DormsModel(SuperModel superModel) {
		super(superModel, DormsModelTemplate.class, new DormsModelTemplate[0]);
		this.edition = superModel.getEdition();
	}

	@Override
	protected void manifest(DormsModelTemplate template, DormsModelTemplate original, ObjectProgressListener pl) {
		if(template.removed) {
			
		} else if(template.dorms == null) {
			
		}
	}
	
	@Override
	public void doHandleManifestationChange(ProgressListener pl, Set<DormsModelTemplate> manifestedTemplates) {
	}

	@Override
	public void build(SuperModel supermodel) {
		for(LodgingsModel.LodgingModelTemplate lmt : supermodel.model(LodgingsModel.class).getCurrent()) {
			// Lodging templates without a lodging object, such as those whose location had none
			// for the edition, contribute no dorms.
			if(lmt.lodging != null)
				for(Dorms d : lmt.lodging.getDorms(edition))
					add(new DormsModelTemplate(lmt, d, supermodel));
		}
	}

	@Override
	public void register(SuperModel supermodel) {
		supermodel.register(this, supermodel.model(LodgingsModel.class));
		supermodel.register(this, supermodel.model(StaysModel.class));
	}
}
