/*
 * Edits one flag, whether an allergy may be chosen, on the individual special-food subform reached
 * through the team subform of the super model's form. build stores that subform in a field and
 * adds one template holding the flag's current value. manifest writes the flag back and marks the
 * subform approved only when the flag changed. manifest needs build to have run first, because the
 * subform field is set only there.
 */
package renterio.settings.dialog.models.regman;

import modules.regman.iface.Revision;
import modules.regman.impl.forms.team.IndividualSpecialFoodFormImpl;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class IndividualSpecialFoodModel extends ObjectTemplateModel<IndividualSpecialFoodModel.IndividualSpecialFoodFormTemplate> {
	private IndividualSpecialFoodFormImpl form;
	
	public static class IndividualSpecialFoodFormTemplate extends ObjectTemplate {
		public boolean mayChooseAllergy;
		
		public IndividualSpecialFoodFormTemplate() {
		}
		
		public IndividualSpecialFoodFormTemplate(IndividualSpecialFoodFormImpl form) {
			this.mayChooseAllergy = form.mayChooseAllergy().isTrue();
		}
	}
	
	public IndividualSpecialFoodModel(SuperModel superModel) {
		super(superModel, IndividualSpecialFoodFormTemplate.class, new IndividualSpecialFoodFormTemplate[0]);
	}

	@Override
	public void manifest(IndividualSpecialFoodFormTemplate template, IndividualSpecialFoodFormTemplate original, ObjectProgressListener pl) {
		if (isChanged(template, "mayChooseAllergy")) {
			form.mayChooseAllergy().set(template.mayChooseAllergy);
			form.setStatus(Revision.Status.APPROVED);
		}
	}

	@Override
	public void build(SuperModel supermodel) {
		form = supermodel.getForm().getTeamSubForm().getIndividualSpecialFoodSubForm();
		super.add(new IndividualSpecialFoodFormTemplate(form));
	}

    @Override
    public void register(SuperModel supermodel) {
    }
}
