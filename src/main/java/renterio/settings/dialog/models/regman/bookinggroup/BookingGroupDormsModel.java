/*
 * Turns the edition's lodging alternatives into one editable template per booking group and
 * distinct name map. build first gathers, for each group, the set of names and the alternative
 * last seen under each name, then adds one template per group/name pair, copying persons, room
 * size and minimum bookings from that alternative. Groups are looked up through BookingGroupModel,
 * so its templates must already exist when build runs; register passes that model to the
 * supermodel with this one. manifest is empty, so edits are not written back from here.
 */
package renterio.settings.dialog.models.regman.bookinggroup;

import common.HashSetMap;
import common.T;

import java.util.HashMap;
import java.util.Map;

import modules.common.iface.Language;
import modules.common.impl.EntityDescriptionWrapper;
import modules.regman.iface.LodgingAlternative;
import modules.regman.impl.LodgingAlternativeImpl;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.dialog.annotations.SettingsTemplateHidden;
import renterio.settings.dialog.annotations.Validate;
import renterio.settings.dialog.models.ParentTemplate;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.dialog.predicates.HasDefaultLanguagePredicate;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class BookingGroupDormsModel extends ObjectTemplateModel<BookingGroupDormsModel.BookingGroupDormsTemplate> {
	
	/**
	 * Holds one group/name pair and its three counts. The no-argument constructor leaves the name
	 * map empty and each count at 1.
	 */
	@SettingsTemplateHidden
	public static class BookingGroupDormsTemplate extends ObjectTemplate {
		
		@ParentTemplate
		public BookingGroupModel.BookingGroupTemplate group;
		
		/**
		 * The name map is also the key that build and getTemplate match on, so replacing its
		 * contents changes which template a lookup finds.
		 */
		@Validate(message = "Deltagaravgifter måste ha ett namn på cupens standardspråk", predicate = HasDefaultLanguagePredicate.class)
		public Map<Language, String> name = new HashMap<>();
		
		public int persons = 1;
		
		public int roomSize = 1;
		
		public int minBookings = 1;
		
		/**
		 * example must be non-null because its counts are read at once. The name map is stored as
		 * passed in, not copied.
		 */
		public BookingGroupDormsTemplate(BookingGroupModel.BookingGroupTemplate group,
				Map<Language, String> name,
				LodgingAlternative example) {
			this.group = group;
			this.name = name;
			this.persons = example.getPersons();
			this.roomSize = example.getRoomSize();
			this.minBookings = example.getMinBookings();
		}
		
		public BookingGroupDormsTemplate() {}
		
		@Override
		public String toString() {
			// An empty map gives the translated placeholder. Otherwise this is the first value the
			// map's iterator yields, so with several languages the one shown depends on the map's
			// order.
			if (name.isEmpty()) return T.T("Name missing");
			else return name.values().iterator().next();
		}
	}
	
	public BookingGroupDormsModel(SuperModel model) {
		super(model, BookingGroupDormsTemplate.class, new BookingGroupDormsTemplate[0]);
	}
	
	@Override
	public void build(SuperModel supermodel) {
		BookingGroupModel groupModel = supermodel.model(BookingGroupModel.class);
		// Keyed by group and then by the name map, so when two alternatives in one group share a
		// name, the later one overwrites the earlier and supplies the counts for that template.
		Map<BookingGroupModel.BookingGroupTemplate, Map<Map<Language, String>, LodgingAlternative>> las = new HashMap<>();
		// Collects the distinct name maps per group. Two alternatives with equal name maps in one
		// group yield a single template.
		HashSetMap<BookingGroupModel.BookingGroupTemplate, Map<Language, String>> groups = new HashSetMap<>();
		for (LodgingAlternative lodgingAlternative : LodgingAlternativeImpl.get(supermodel.getEdition())) {
			// Alternatives without a lodging have no booking group and are skipped.
			if (lodgingAlternative.getForLodging() != null) {
				Map<Language, String> name = new EntityDescriptionWrapper(lodgingAlternative).getDescriptions(EntityDescriptionWrapper.EntityDescriptionContext.LodgingAlternativeName);
				BookingGroupModel.BookingGroupTemplate group = groupModel.getTemplate(lodgingAlternative.getForLodging());
				groups.add(group, name);
				Map<Map<Language, String>, LodgingAlternative> byName = las.get(group);
				if (byName == null) {
					byName = new HashMap<>();
					las.put(group, byName);
				}
				byName.put(name, lodgingAlternative);
			}
		}
		// las.get(group).get(name) cannot miss here, because each pair added to groups was also
		// put into las in the same loop pass.
		for (BookingGroupModel.BookingGroupTemplate group : groups.keySet()) {
			for (Map<Language, String> name : groups.get(group)) {
				add(new BookingGroupDormsTemplate(group, name, las.get(group).get(name)));
			}
		}
	}
	
	@Override
	public void register(SuperModel supermodel) {
		supermodel.register(this, supermodel.model(BookingGroupModel.class));
	}
	
	@Override
	protected void manifest(BookingGroupDormsTemplate object, BookingGroupDormsTemplate original, ObjectProgressListener pl) {}
	
	/**
	 * Scans the current templates in order and returns the first whose group is equal by value and
	 * whose name map is equal, or null when none matches.
	 */
	public BookingGroupDormsTemplate getTemplate(BookingGroupModel.BookingGroupTemplate group, Map<Language, String> name) {
		for (BookingGroupDormsTemplate template : getCurrent()) {
			if (template.group.equalByValue(group) && template.name.equals(name))
				return template;
		}
		return null;
	}
	
}
