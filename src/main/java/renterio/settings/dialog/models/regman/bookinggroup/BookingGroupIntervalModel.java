/*
 * Builds one template per distinct pair of start and end edition days within each booking group,
 * taken from the edition's lodging alternatives that have a lodging. Groups are resolved through
 * BookingGroupModel and days through EditionDaysModel, so both must be populated before build
 * runs; register passes both models to the supermodel with this one. Templates sort by their start
 * and end days and display as day/month ranges. manifest is empty, so edits are not written back
 * from here.
 */
package renterio.settings.dialog.models.regman.bookinggroup;

import common.HashSetMap;
import common.T;
import common.Tuple;
import common.sort.Weight;

import modules.regman.iface.LodgingAlternative;
import modules.regman.impl.LodgingAlternativeImpl;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.dialog.annotations.SettingsTemplateHidden;
import renterio.settings.dialog.models.EditionDaysModel;
import renterio.settings.dialog.models.ParentTemplate;
import renterio.settings.dialog.models.SuperModel;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class BookingGroupIntervalModel extends ObjectTemplateModel<BookingGroupIntervalModel.BookingGroupIntervalTemplate> {
	
	/**
	 * Ties a group to one stay interval given as start and end edition-day templates.
	 */
	@SettingsTemplateHidden
	public static class BookingGroupIntervalTemplate extends ObjectTemplate {
		
		@ParentTemplate
		BookingGroupModel.BookingGroupTemplate group;
		
		public EditionDaysModel.EditionDayTemplate startDay;
		public EditionDaysModel.EditionDayTemplate endDay;
		
		public BookingGroupIntervalTemplate(BookingGroupModel.BookingGroupTemplate group, EditionDaysModel.EditionDayTemplate startDay, EditionDaysModel.EditionDayTemplate endDay) {
			this.group = group;
			this.startDay = startDay;
			this.endDay = endDay;
		}
		public BookingGroupIntervalTemplate() {}
		
		@Override
		public String toString() {
			// Both days must be set. For example, start day 3 of month 7 and end day 5 of month 7
			// give "3/7 - 5/7". If either day is null, the translated "No dates" is returned.
			if (startDay != null && endDay != null)
				return String.format("%d/%d - %d/%d", startDay.day, startDay.month, endDay.day, endDay.month);
			else
				return T.T("No dates");
		}
		
		@Override
		public Weight getWeight() {
			// Passes the start day before the end day, so the weight is built from both days in
			// that order.
			return new Weight(startDay, endDay);
		}
	}
	
	public BookingGroupIntervalModel(SuperModel model) {
		super(model, BookingGroupIntervalTemplate.class, new BookingGroupIntervalTemplate[0]);
	}
	
	@Override
	public void build(SuperModel supermodel) {
		BookingGroupModel groupModel = supermodel.model(BookingGroupModel.class);
		// Each group maps to a set of day pairs. A pair repeated across alternatives is kept once
		// when Tuple compares its contents for equality.
		HashSetMap<BookingGroupModel.BookingGroupTemplate, Tuple<EditionDaysModel.EditionDayTemplate, EditionDaysModel.EditionDayTemplate>> intervals = new HashSetMap<>();
		EditionDaysModel days = supermodel.model(EditionDaysModel.class);
		for (LodgingAlternative lodgingAlternative : LodgingAlternativeImpl.get(supermodel.getEdition())) {
			if (lodgingAlternative.getForLodging() != null) {
				// The alternative's start and end days are mapped to edition-day templates, and
				// the pair is filed under the alternative's booking group.
				intervals.add(groupModel.getTemplate(lodgingAlternative.getForLodging()), Tuple.create(
						days.getEditionDayTemplate(lodgingAlternative.getStartDay()),
						days.getEditionDayTemplate(lodgingAlternative.getEndDay())));
			}
		}
		for (BookingGroupModel.BookingGroupTemplate group : intervals.keySet()) {
			for (Tuple<EditionDaysModel.EditionDayTemplate, EditionDaysModel.EditionDayTemplate> interval : intervals.get(group)) {
				add(new BookingGroupIntervalTemplate(group, interval.getFirst(), interval.getSecond()));
			}
		}
	}
	
	@Override
	public void register(SuperModel supermodel) {
		supermodel.register(this, supermodel.model(BookingGroupModel.class));
		supermodel.register(this, supermodel.model(EditionDaysModel.class));
	}
	
	@Override
	protected void manifest(BookingGroupIntervalTemplate object, BookingGroupIntervalTemplate original, ObjectProgressListener pl) {}
	
	/**
	 * Linear scan that returns the first template matching group, start day and end day by equals,
	 * or null. Unlike the dorms model, the group is compared with equals rather than equalByValue.
	 */
	public BookingGroupIntervalTemplate getTemplate(BookingGroupModel.BookingGroupTemplate group, EditionDaysModel.EditionDayTemplate startDay, EditionDaysModel.EditionDayTemplate endDay) {
		for (BookingGroupIntervalTemplate template : getCurrent()) {
			if (	template.group.equals(group) &&
					template.startDay.equals(startDay) &&
					template.endDay.equals(endDay)
			) return template;
		}
		return null;
	}
	
}
