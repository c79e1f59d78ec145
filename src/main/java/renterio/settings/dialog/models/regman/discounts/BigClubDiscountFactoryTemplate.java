/*
 * Editable form of a big-club discount factory: a count plus a set of lodging types. manifest
 * writes the count only when it changed, and keeps the factory's entity ids in step with the
 * lodging types by applying the model's list diff.
 */
package renterio.settings.dialog.models.regman.discounts;

import common.Util;

import java.util.Set;

import modules.lodging.iface.LodgingType;
import modules.lodging.impl.LodgingTypeImpl;
import modules.regman.impl.economy.BigClubDiscountFactory;

import renterio.settings.dialog.models.SuperModel;

public class BigClubDiscountFactoryTemplate extends DiscountFactoryModel.DiscountFactoryTemplate<BigClubDiscountFactoryTemplate, BigClubDiscountFactory> {
	
	public int count;
	
	public Set<LodgingType> lodgingTypes;

	public BigClubDiscountFactoryTemplate(SuperModel supermodel, BigClubDiscountFactory df) {
		super(df);
		count = df.getCount();
		// Turns the factory's stored entity ids back into lodging type objects.
		lodgingTypes = LodgingTypeImpl.getByIds(df.getEntityIds());
		
	}
	
	public BigClubDiscountFactoryTemplate() {
		super(BigClubDiscountFactory.class);
	}
	
	@Override
	public void manifest(DiscountFactoryModel model, BigClubDiscountFactoryTemplate original) {
		if (model.isChanged(this, "count")) factory.setCount(count);
		
		// Removes the ids of deleted types before adding the ids of new ones.
		Util.ListDiff<LodgingType> diff = model.listChanged(this, "lodgingTypes");
		for (LodgingType lt : diff.deleted) factory.removeEntityId(lt.getId());
		for (LodgingType lt : diff.added) factory.addEntityId(lt.getId());
	}
	
	@Override
	public String toString() {
		// The description is built from the current count and amount, so it reflects unsaved
		// edits.
		return BigClubDiscountFactory.describe(count, amount);
	}
}
