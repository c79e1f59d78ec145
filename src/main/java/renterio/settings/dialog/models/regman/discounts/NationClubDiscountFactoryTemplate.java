/*
 * Edits a nation-based club discount made of a set of nations, flags for the lodging and
 * registration fees, and an amount that may be stored as a fraction. The factory-based constructor
 * takes the nation set from the factory and turns a fractional amount into a whole percent.
 * manifest writes nation id changes, any changed flags, and the percent back as a fraction. A new
 * template starts with no nations and with the registration fee discounted.
 */
package renterio.settings.dialog.models.regman.discounts;

import common.Util.ListDiff;

import java.util.HashSet;
import java.util.Set;

import modules.common.iface.Nation;
import modules.regman.impl.economy.NationClubDiscountFactory;

import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.AssociationsModel.AssociationsTemplate;
import renterio.settings.dialog.models.regman.discounts.DiscountFactoryModel.DiscountFactoryTemplate;

public class NationClubDiscountFactoryTemplate
		extends
			DiscountFactoryTemplate<NationClubDiscountFactoryTemplate, NationClubDiscountFactory> {
	public Set<Nation> nations;
	public boolean discountLodgingFee;
	public boolean discountRegistrationFee;
	public boolean percentual;

	public NationClubDiscountFactoryTemplate(SuperModel supermodel, NationClubDiscountFactory df) {
		super(df);
		nations = df.getNations();
		discountLodgingFee = df.discountLodgingFee();
		discountRegistrationFee = df.discountRegistrationFee();

		// Same scale rule as the named-club template: 0.5 loads as 50, while an amount of 2 leaves
		// percentual false and amount as the base class set it.
		percentual = df.amount() <= 1;
		if (percentual)
			amount = (int) Math.round(df.amount() * 100);
	}

	public NationClubDiscountFactoryTemplate() {
		super(NationClubDiscountFactory.class);
		// Gives a new template an empty set to add nations to, and discounts the registration fee
		// by default while the lodging-fee flag stays false.
		nations = new HashSet<>();
		discountRegistrationFee = true;
	}

	@Override
	public void manifest(DiscountFactoryModel model, NationClubDiscountFactoryTemplate original) {
		ListDiff<Nation> nationDiff = model.listChanged(this, "nations");
		for (Nation n : nationDiff.deleted) {
			factory.removeEntityId(n.getId());
		}
		for (Nation n : nationDiff.added) {
			factory.addEntityId(n.getId());
		}

		if (model.isChanged(this, "discountLodgingFee")) {
			factory.setDiscountLodgingFee(discountLodgingFee);
		}
		if (model.isChanged(this, "discountRegistrationFee")) {
			factory.setDiscountRegistrationFee(discountRegistrationFee);
		}

		// 50 is written back as 0.5; this is skipped entirely for non-percentual amounts.
		if (percentual)
			factory.setAmount(amount / 100d);
	}

	@Override
	public String toString() {
		return NationClubDiscountFactory.describe();
	}

	@Override
	public boolean removedAssociation(SuperModel supermodel, AssociationsTemplate template) {
		return false;
	}
}
