/*
 * Exposes the sport of the sub-cup as a single editable template: build adds one template read
 * from the super model's sub-cup, and manifest writes the sport back to that same sub-cup.
 */
package renterio.settings.dialog.models;

import modules.cup.iface.Sport;
import modules.cup.iface.SubCup;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class SubCupModel extends ObjectTemplateModel<SubCupModel.SubCupTemplate> {

	private SuperModel superModel;
	public static class SubCupTemplate extends ObjectTemplate {
		public Sport sport;
		public SubCupTemplate() { }
		public SubCupTemplate(SubCup cup) {
			sport = cup.getSport();
		}
		@Override
		public String toString() {
			return sport.getNameString();
		}
	}
	
	
	public SubCupModel(SuperModel superModel) {
		super(superModel, SubCupTemplate.class, new SubCupTemplate[0]);
		this.superModel = superModel;
	}

	@Override
	public void register(SuperModel supermodel) { }

	@Override
	public void manifest(SubCupTemplate template, SubCupTemplate original, ObjectProgressListener pl) {
		// Written only when isChanged reports the sport as changed; the target comes from the
		// super model, not from the template.
		if(isChanged(template, "sport"))
			superModel.getSubCup().setSport(template.sport);
	}

	@Override
	public void build(SuperModel supermodel) {
		add(new SubCupTemplate(supermodel.getSubCup()));
	}

}
