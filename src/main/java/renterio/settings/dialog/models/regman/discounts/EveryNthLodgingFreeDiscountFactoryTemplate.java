/*
 * Edits a discount that has a single count, nth, and a set of lodging types stored in the factory
 * as entity ids. The constructor resolves those ids into lodging types. manifest writes nth only
 * when it changed and applies just the additions and removals in the type set, and toString
 * describes the discount from nth.
 */
package renterio.settings.dialog.models.regman.discounts;

import common.Util;

import java.util.Set;

import modules.lodging.iface.LodgingType;
import modules.lodging.impl.LodgingTypeImpl;
import modules.regman.impl.economy.EveryNthLodgingFreeDiscountFactory;

import renterio.settings.dialog.models.SuperModel;

public class EveryNthLodgingFreeDiscountFactoryTemplate extends
		DiscountFactoryModel.DiscountFactoryTemplate<EveryNthLodgingFreeDiscountFactoryTemplate, EveryNthLodgingFreeDiscountFactory> {
	
	public int nth;
	public Set<LodgingType> lodgingTypes;

	public EveryNthLodgingFreeDiscountFactoryTemplate(SuperModel supermodel, EveryNthLodgingFreeDiscountFactory df) {
		super(df);
		nth = df.getNth();
		lodgingTypes = LodgingTypeImpl.getByIds(df.getEntityIds());
	}

	/**
	 * Used for a new discount: nth is 0 and lodgingTypes stays null until the dialog sets them.
	 */
	public EveryNthLodgingFreeDiscountFactoryTemplate() {
		super(EveryNthLodgingFreeDiscountFactory.class);
	}

	@Override
	public void manifest(DiscountFactoryModel model, EveryNthLodgingFreeDiscountFactoryTemplate original) {
		if(model.isChanged(this, "nth")) {
			factory.setNth(nth);
		}
		// listChanged compares the set with the original. The ids of types dropped from it are
		// removed from the factory and the ids of newly chosen types are added, so unchanged
		// entries are left alone.
		Util.ListDiff<LodgingType> diff = model.listChanged(this, "lodgingTypes");
		for(LodgingType lt : diff.deleted) {
			factory.removeEntityId(lt.getId());
		}
		for(LodgingType lt : diff.added) {
			factory.addEntityId(lt.getId());
		}
	}
	
	@Override
	public String toString() {
		return EveryNthLodgingFreeDiscountFactory.describe(nth);
	}
}
