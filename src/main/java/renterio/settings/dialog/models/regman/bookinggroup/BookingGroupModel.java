/*
 * Derives one booking group template per distinct lodging among the edition's lodging
 * alternatives. Each template copies the lodging type, category templates, bookkeeping account and
 * player, leader and person-collection flags from the first alternative seen for that lodging. The
 * dorms and interval models in this package find groups through getTemplate. Category templates
 * come from the supermodel's categories model, which register passes with this one. manifest is
 * empty.
 */
package renterio.settings.dialog.models.regman.bookinggroup;

import common.T;

import java.util.Set;

import modules.lodging.iface.Lodging;
import modules.lodging.iface.LodgingType;
import modules.regman.iface.LodgingAlternative;
import modules.regman.impl.LodgingAlternativeImpl;
import modules.regman.impl.economy.BookkeepingAccount;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.dialog.models.OrderableRank;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.models.regman.CategoriesModel;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class BookingGroupModel extends ObjectTemplateModel<BookingGroupModel.BookingGroupTemplate> {
	
	/**
	 * Identified by forLodging: getTemplate matches on it, and build creates at most one template
	 * per lodging.
	 */
	public static class BookingGroupTemplate extends ObjectTemplate {
		public Lodging forLodging;
		public Set<CategoriesModel.CategoryModelTemplate> categories;
		public LodgingType type;
		public BookkeepingAccount bookkeepingAccount;
		public boolean isPlayerAlternative;
		public boolean isLeaderAlternative;
		public boolean shouldCollectLodgingPersons;
		
		/**
		 * Not set by either constructor, so it starts at 0.
		 */
		@OrderableRank
		public int rank;
		
		public BookingGroupTemplate(LodgingAlternative lodgingAlternative, SuperModel supermodel) {
			this.forLodging = lodgingAlternative.getForLodging();
			this.type = lodgingAlternative.getLodgingType();
			// Converts the alternative's categories into category templates through the categories
			// model.
			this.categories = supermodel.categoriesModel().getCategoryTemplates(lodgingAlternative.getCategories());
			this.bookkeepingAccount = lodgingAlternative.getBookkeepingAccount();
			this.isPlayerAlternative = lodgingAlternative.isPlayerAlternative();
			this.isLeaderAlternative = lodgingAlternative.isLeaderAlternative();
			this.shouldCollectLodgingPersons = lodgingAlternative.shouldCollectLodgingPersons();
		}
		public BookingGroupTemplate() {}
		
		@Override
		public String toString() {
			// Without a lodging it asks the user to choose one. Otherwise it shows the entry
			// stored under "name" in the lodging's name map.
			if (forLodging == null)
				return T.T("Please choose a lodging");
			else return forLodging.getName().get("name");
		}
	}
	
	public BookingGroupModel(SuperModel model) {
		super(model, BookingGroupTemplate.class, new BookingGroupTemplate[0]);
	}
	
	@Override
	public void build(SuperModel supermodel) {
		for (LodgingAlternative lodgingAlternative : LodgingAlternativeImpl.get(supermodel.getEdition())) {
			// The getTemplate check means that later alternatives for a lodging already seen are
			// skipped, so the first one supplies the template's values.
			if (lodgingAlternative.getForLodging() != null && getTemplate(lodgingAlternative.getForLodging()) == null) {
				add(new BookingGroupTemplate(lodgingAlternative, supermodel));
			}
		}
	}
	
	@Override
	public void register(SuperModel supermodel) {
		supermodel.register(this, supermodel.categoriesModel());
	}
	
	@Override
	protected void manifest(BookingGroupTemplate object, BookingGroupTemplate original, ObjectProgressListener pl) {}
	
	/**
	 * Linear scan comparing lodgings with equals. Returns null when no template has that lodging.
	 */
	public BookingGroupTemplate getTemplate(Lodging forLodging) {
		for (BookingGroupTemplate t : getCurrent()) if (t.forLodging.equals(forLodging)) return t;
		return null;
	}
	
}
