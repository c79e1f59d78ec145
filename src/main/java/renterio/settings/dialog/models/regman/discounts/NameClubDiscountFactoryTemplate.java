/*
 * Edits a club discount tied to a set of named clubs, with flags for which fees it applies to and
 * an amount that may be a fraction. The factory-based constructor resolves entity ids to clubs,
 * copies the fee flags and turns a fractional amount into a whole percent. manifest writes club id
 * changes, any changed flags, and the percent converted back to a fraction.
 */
package renterio.settings.dialog.models.regman.discounts;

import common.Util.ListDiff;

import java.util.HashSet;
import java.util.Set;

import modules.cup.iface.NameClub;
import modules.cup.impl.NameClubImpl;
import modules.regman.impl.economy.NameClubDiscountFactory;

import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.discounts.DiscountFactoryModel.DiscountFactoryTemplate;

public class NameClubDiscountFactoryTemplate
		extends
			DiscountFactoryTemplate<NameClubDiscountFactoryTemplate, NameClubDiscountFactory> {
	public Set<NameClub> globalClubs;
	public boolean discountLodgingFee;
	public boolean discountRegistrationFee;
	public boolean percentual;

	public NameClubDiscountFactoryTemplate(SuperModel supermodel, NameClubDiscountFactory df) {
		super(df);
		// Copied into a new HashSet so the dialog edits a set of its own.
		globalClubs = new HashSet<>(NameClubImpl.byIds(df.getEntityIds()));
		discountLodgingFee = df.discountLodgingFee();
		discountRegistrationFee = df.discountRegistrationFee();

		// An amount of 1 or less counts as a fraction and is shown as a whole percent: 0.1 becomes
		// 10. The value is rounded to the nearest whole percent.
		percentual = df.amount() <= 1;
		if (percentual)
			amount = (int) Math.round(df.amount() * 100);
	}

	public NameClubDiscountFactoryTemplate() {
		super(NameClubDiscountFactory.class);
	}

	@Override
	public void manifest(DiscountFactoryModel model, NameClubDiscountFactoryTemplate original) {
		ListDiff<NameClub> diff = model.listChanged(this, "globalClubs");
		for (NameClub lt : diff.deleted) {
			factory.removeEntityId(lt.getId());
		}
		for (NameClub lt : diff.added) {
			factory.addEntityId(lt.getId());
		}

		if (model.isChanged(this, "discountLodgingFee")) {
			factory.setDiscountLodgingFee(discountLodgingFee);
		}
		if (model.isChanged(this, "discountRegistrationFee")) {
			factory.setDiscountRegistrationFee(discountRegistrationFee);
		}

		// Converts the percent back to a fraction, so 10 becomes 0.1. Unlike the flags above, this
		// runs on every manifest whether or not the amount changed.
		if (percentual)
			factory.setAmount(amount / 100d);
	}

	@Override
	public String toString() {
		// The description does not depend on the clubs, the flags or the amount.
		return NameClubDiscountFactory.describe();
	}
}
