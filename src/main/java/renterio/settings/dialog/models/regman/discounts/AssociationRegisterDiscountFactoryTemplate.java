package renterio.settings.dialog.models.regman.discounts;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.regman.impl.economy.AssociationRegisterDiscountFactory;

import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.AssociationsModel;

public class AssociationRegisterDiscountFactoryTemplate extends DiscountFactoryModel.DiscountFactoryTemplate<AssociationRegisterDiscountFactoryTemplate, AssociationRegisterDiscountFactory> {
	
	public Set<AssociationRegisterDiscountFactory.AssociationRegisterDiscountFactoryEntry> associations;
	public boolean discountLodgingFee;
	public boolean discountRegistrationFee;
	public boolean percentual;
	
	public AssociationRegisterDiscountFactoryTemplate(SuperModel supermodel, AssociationRegisterDiscountFactory df) {
		super(df);
		associations = new HashSet<>(df.getEntries());
		discountLodgingFee = df.discountLodgingFee();
		discountRegistrationFee = df.discountRegistrationFee();
		// An amount of at most 1.0 is read as a fraction and shown as a whole percent. Larger
		// amounts keep the value set by the superclass.
		percentual = df.amount() <= 1.0;
		// Rounds to the nearest whole percent, so 0.29 becomes 29.
		if (percentual) amount = (int)Math.round(df.amount() * 100.0);
	}
	
	public AssociationRegisterDiscountFactoryTemplate() {
		super(AssociationRegisterDiscountFactory.class);
		associations = new HashSet<>();
		// New factories discount the registration fee by default.
		discountRegistrationFee = true;
	}
	
	@Override
	public void manifest(DiscountFactoryModel model, AssociationRegisterDiscountFactoryTemplate original) {
		List<AssociationRegisterDiscountFactory.AssociationRegisterDiscountFactoryEntry> entries = new ArrayList<>();
		// Entries are always replaced as a whole, while the fee flags are written only when they
		// changed.
		for (AssociationRegisterDiscountFactory.AssociationRegisterDiscountFactoryEntry t : associations) entries.add(t);
		factory.setEntries(entries);
		
		if (model.isChanged(this, "discountLodgingFee")) factory.setDiscountLodgingFee(discountLodgingFee);
		
		if (model.isChanged(this, "discountRegistrationFee")) factory.setDiscountRegistrationFee(discountRegistrationFee);
		
		// Turns the percent back into a fraction, so 15 becomes 0.15. Non-percentual amounts are
		// not written here.
		if (percentual) factory.setAmount((double)amount / 100.0);
	}
	
	@Override
	public String toString() {
		return AssociationRegisterDiscountFactory.describe();
	}

	@Override
	public boolean removedAssociation(SuperModel supermodel, AssociationsModel.AssociationsTemplate template) {
		// Returns true only if the association was in the set, matched by its nation and name.
		return associations.remove(new AssociationRegisterDiscountFactory.AssociationRegisterDiscountFactoryEntry(template.nation.getId(), template.name));
	}
}
