/*
 * Edits the list of special foods offered by the team special-food sub-form of the super model's
 * form. build creates a single template holding a copy of the form's available foods. manifest,
 * when the foods field has changed, replaces the contents of the form's list with the template's
 * list and marks the sub-form as approved.
 */
package renterio.settings.dialog.models.regman;

import java.util.ArrayList;
import java.util.List;

import modules.regman.iface.Revision;
import modules.regman.impl.forms.team.SpecialFoodFormImpl;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class SpecialFoodModel extends ObjectTemplateModel<SpecialFoodModel.SpecialFoodTemplate>
{
	private SuperModel supermodel;
	
	public static class SpecialFoodTemplate extends ObjectTemplate
	{
		public List<SpecialFoodFormImpl.SpecialFoods> foods = new ArrayList<SpecialFoodFormImpl.SpecialFoods>();

		public SpecialFoodTemplate()
		{
			
		}

		public SpecialFoodTemplate(SpecialFoodFormImpl subForm)
		{
			// Copying into a new ArrayList keeps dialog edits away from the form's own list until
			// manifest writes them back.
			foods = new ArrayList<SpecialFoodFormImpl.SpecialFoods>(subForm.getAvailableFoods());
		}
	}
	
	public SpecialFoodModel(SuperModel superModel)
	{
		super(superModel, SpecialFoodTemplate.class, new SpecialFoodTemplate[] {});
		this.supermodel = superModel;
	}

	@Override
	public void manifest(SpecialFoodTemplate object, SpecialFoodTemplate original, ObjectProgressListener pl)
	{
		SpecialFoodFormImpl form = supermodel.getForm().getTeamSubForm().getSpecialFoodSubForm();
		if (isChanged(object, "foods"))
		{
			// Clearing and refilling keeps the form's existing list object instead of replacing
			// it.
			form.getAvailableFoods().clear();			
			form.getAvailableFoods().addAll(object.foods);
			// The approved status is set only when the foods actually changed.
			form.setStatus(Revision.Status.APPROVED);
		}
	}

	@Override
	public void build(SuperModel supermodel)
	{
		SpecialFoodFormImpl form = supermodel.getForm().getTeamSubForm().getSpecialFoodSubForm();
		this.add(new SpecialFoodTemplate(form));
	}

	@Override
	public void register(SuperModel supermodel)
	{
	}
}
