/*
 * Mirrors a free-lodging discount factory as editable dialog state and writes edits back to it.
 * The constructor that takes a factory loads lodging types, lodging alternatives and the
 * date-limit settings from it, and both entity sets are resolved from the same entity-id list.
 * manifest then pushes into the inherited factory only what the model reports as changed. The
 * lodging-alternative callbacks keep that set in step as alternatives are added or removed
 * elsewhere in the dialog.
 */
package renterio.settings.dialog.models.regman.discounts;

import common.Util.ListDiff;

import java.util.Date;
import java.util.Set;

import modules.lodging.iface.LodgingType;
import modules.lodging.impl.LodgingTypeImpl;
import modules.regman.impl.economy.FreeLodgingDiscountFactory;

import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.LodgingAlternativesModel.LodgingAlternativeTemplate;
import renterio.settings.dialog.models.regman.discounts.DiscountFactoryModel.DiscountFactoryTemplate;

public class FreeLodgingDiscountFactoryTemplate extends
		DiscountFactoryTemplate<FreeLodgingDiscountFactoryTemplate, FreeLodgingDiscountFactory> {
	public Set<LodgingType> lodgingTypes;
	public Set<LodgingAlternativeTemplate> lodgingAlternatives;
	/**
	 * Off by default, so a new template carries no date restriction until the user turns it on.
	 */
	public boolean limitDate = false;
	public boolean beforeDate;
	public Date date = new Date();
	public Date paymentDate = new Date();

	public FreeLodgingDiscountFactoryTemplate(SuperModel supermodel, FreeLodgingDiscountFactory df) {
		super(df);
		// This lookup and the next one both read the same entity-id list from the factory.
		lodgingTypes = LodgingTypeImpl.getByIds(df.getEntityIds());
		lodgingAlternatives = supermodel.lodgingAlternativeModel().getLodgingAlternativeTemplatesByIds(df.getEntityIds());
		limitDate = df.limitDate();
		date = df.getDateLimit();
		paymentDate = df.getPaymentDateLimit();
		beforeDate = df.limitBeforeDate();
	}

	public FreeLodgingDiscountFactoryTemplate() {
		super(FreeLodgingDiscountFactory.class);
	}

	@Override
	public void manifest(DiscountFactoryModel model, FreeLodgingDiscountFactoryTemplate original) {
		// Removals are applied before additions, one id at a time. The string passed here matches
		// the field name, so renaming the field means changing this key as well.
		ListDiff<LodgingType> ltdiff = model.listChanged(this, "lodgingTypes");
		for (LodgingType lt : ltdiff.deleted) {
			factory.removeEntityId(lt.getId());
		}
		for (LodgingType lt : ltdiff.added) {
			factory.addEntityId(lt.getId());
		}

		ListDiff<LodgingAlternativeTemplate> ladiff = model.listChanged(this, "lodgingAlternatives");
		for (LodgingAlternativeTemplate la : ladiff.deleted) {
			factory.removeEntityId(la.lodgingAlternative.getId());
		}
		for (LodgingAlternativeTemplate la : ladiff.added) {
			factory.addEntityId(la.lodgingAlternative.getId());
		}

		// Each scalar is written only if the model reports it changed, so untouched settings on
		// the factory are left as they were.
		if (model.isChanged(this, "limitDate")) {
			factory.setLimitDate(limitDate);
		}
		if (model.isChanged(this, "date")) {
			factory.setDate(date);
		}
		if (model.isChanged(this, "paymentDate")) {
			factory.setPaymentDate(paymentDate);
		}
		if (model.isChanged(this, "beforeDate")) {
			factory.setLimitBeforeDate(beforeDate);
		}
	}

	@Override
	public String toString() {
		return FreeLodgingDiscountFactory.describe();
	}

	@Override
	public boolean addedLodgingAlternative(SuperModel supermodel, LodgingAlternativeTemplate template) {
		return addToTemplateCollectionIfAll(lodgingAlternatives, template, supermodel.lodgingAlternativeModel()
				.getCurrent(true));
	}

	@Override
	public boolean removedLodgingAlternative(SuperModel supermodel, LodgingAlternativeTemplate template) {
		return lodgingAlternatives.remove(template);
	}
}
