/*
 * Edits the calendar days of one edition as templates, each holding an EditionDay with its date,
 * index and play-day flag. build loads one template per existing day. manifest then writes each
 * template back: it removes the day, creates a missing one on the edition, or updates the play-day
 * flag. When a save manifests any template, doHandleManifestationChange refreshes the edition's
 * match cache, may mark the dates verified and notifies Intercom. The other methods look up
 * templates and step through them in date order.
 */
package renterio.settings.dialog.models;

import common.ProgressListener;
import common.Util;
import common.cache.Taint;
import common.intercom.IntercomManager;
import common.privileges.HierarchyGuard;
import common.sort.Weight;

import db.Query;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;

import renterio.settings.dialog.ObjectProgressListener;
import renterio.settings.object.ObjectTemplate;
import renterio.settings.object.ObjectTemplateModel;

public class EditionDaysModel extends ObjectTemplateModel<EditionDaysModel.EditionDayTemplate> {

	/**
	 * Runs cash.update_schedule_matchCache once for each match row of the edition; the %d is
	 * filled from the edition passed to runQuery in doHandleManifestationChange.
	 */
	@Taint
	private static final Query update_matches = new Query(EditionDaysModel.class, 0, "SELECT cash.update_schedule_matchCache(matchId) FROM cash.matches WHERE editionId = %d\n");
	
	/**
	 * Taken once in the constructor; manifest and doHandleManifestationChange use it, while build
	 * reads the edition from its own parameter.
	 */
	private Edition edition;
	private SuperModel supermodel;

	/**
	 * Editable copy of one EditionDay; a template made with the no-arg constructor has a null
	 * editionDay until manifest creates the day on the edition.
	 */
	public static class EditionDayTemplate extends ObjectTemplate {

		public EditionDay	editionDay;
		public boolean		isPlayDay;

		/** YYYY-MM-DD */
		public int			year	= 2015;
		/**
		 * Month is 1-based (1 = January), unlike Calendar.MONTH; getCalendar and setCalendar
		 * convert by one in each direction.
		 */
		public int			month	= 1;
		public int			day		= 1;
		public int			index;

		public EditionDayTemplate(EditionDay e) {
			super();
			this.editionDay = e;
			isPlayDay = e.isPlayday();
			year = e.getYear();
			month = e.getMonth();
			day = e.getDay();
			index = e.getIndex();
		}
		
		public EditionDayTemplate() {
			super();
		}

		@Override
		public String toString() {
			// Abbreviated weekday name in the default locale, then "Dag", the index and the date.
			return new SimpleDateFormat("EE").format(getDate()) + " Dag " + index + ": " + year + "-" + Util.pad(month, "0", 2) + "-" + Util.pad(day, "0", 2);
		}
		
		@Override
		public Weight getWeight(){
			return new Weight(year, month, day);
		}
		
		public Date getDate() {
			return getCalendar().getTime();
		}
		
		/**
		 * Orders by year, then month, then day, so sorting is chronological: 2015-03-09 comes
		 * before 2015-10-01 because 3 < 10. Index and play-day flag are ignored, so two templates
		 * on the same date compare as 0. Any other template type falls back to the base
		 * comparison.
		 */
		@Override
		public int compareTo(ObjectTemplate ot) {
		    if (ot instanceof EditionDayTemplate) {
		    	EditionDayTemplate edt = (EditionDayTemplate) ot;
	            if (year == edt.year) {
	                if (month == edt.month) {
	                	if (day == edt.day)
	                		return 0;
	                	return new Integer(day).compareTo(edt.day);
	                	
	                }
	            	return new Integer(month).compareTo(edt.month);
	            } else {
		            return new Integer(year).compareTo(edt.year);	            	
	            }
		    }
		    return super.compareTo(ot);
		}

		/**
		 * Starts from the current time, passes it through Util.cleanSmallTimes, then overwrites
		 * day, year and month; month 1 is set as Calendar.MONTH 0.
		 */
		public Calendar getCalendar() {
			Calendar cal = Calendar.getInstance();
			Util.cleanSmallTimes(cal);
			cal.set(Calendar.DAY_OF_MONTH, day);
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, month - 1);
			return cal;
		}
		
		/**
		 * Inverse of getCalendar: Calendar.MONTH 11 is stored as month 12; index, editionDay and
		 * isPlayDay are left unchanged.
		 */
		public void setCalendar(Calendar cal) {
			year = cal.get(Calendar.YEAR);
			month = cal.get(Calendar.MONTH) + 1;
			day = cal.get(Calendar.DAY_OF_MONTH);
		}

	}

	/**
	 * Shows all existing dates for an Edition.
	 */
	@SuppressWarnings("unchecked")
	public EditionDaysModel(SuperModel supermodel) {
		super(supermodel, EditionDayTemplate.class, new EditionDayTemplate[0]);
		this.edition = supermodel.getEdition();
		this.supermodel = supermodel;
	}

	/**
	 * A removed template deletes its backing day. Otherwise, a template without a backing day
	 * first gets one created from its day, month and year. The play-day flag is written only when
	 * isChanged reports it changed.
	 */
	@Override
	protected void manifest(EditionDayTemplate o, EditionDayTemplate original, ObjectProgressListener pl) {
		if (o.removed)
			o.editionDay.remove();
		else {
			if (o.editionDay == null)
				o.editionDay = edition.addEditionDay(o.day, o.month, o.year);
			if (isChanged(o, "isPlayDay"))
				o.editionDay.setPlayday(o.isPlayDay);
		}
	}

	@Override
	public void doHandleManifestationChange(ProgressListener pl, Set<EditionDayTemplate> manifestedTemplates) {
		// An empty set means nothing was saved, so the cache refresh, verification and Intercom
		// call are all skipped.
		if (manifestedTemplates.size() > 0) {
			update_matches.runQuery(edition);
			// The dates are marked verified unless HierarchyGuard.isGod() holds for the current
			// context.
			if(! HierarchyGuard.isGod())
				edition.setDatesVerified(true);
			IntercomManager.me().onEditionDaysChanged(edition);
		}
	}

	@Override
	public void build(SuperModel supermodel) {
		// One template per day the edition already has, each with editionDay set.
		for (EditionDay d : supermodel.getEdition().getEditionDays()) {
			add(new EditionDayTemplate(d));
		}
	}

	@Override
	public void register(SuperModel supermodel) {
		
	}

	/**
	 * Matches on the backing day through Util.equals over the inherited current list; a null
	 * argument or an unsaved template never matches.
	 */
	public EditionDayTemplate getEditionDayTemplate(EditionDay ed) {
		if(ed == null)
			return null;
		for(EditionDayTemplate et : current)
			if(Util.equals(et.editionDay, ed))
				return et;
		return null;
	}
	
	public Set<EditionDayTemplate> getDayTemplates(Collection<? extends EditionDay> dayCollection){
		Set<EditionDayTemplate> dayTemplates = new HashSet<>();
		// Only templates with a backing day can match, so days not yet manifested are left out.
		for(EditionDayTemplate dayTemplate : getCurrent(true))
			if (dayTemplate.editionDay != null && dayCollection.contains(dayTemplate.editionDay))
				dayTemplates.add(dayTemplate);
		return dayTemplates;
	}
	
	public EditionDayTemplate first(){
		// First in the order getCurrent(true) returns, not necessarily the earliest date.
		return Util.first(getCurrent(true));
	}
	
	public EditionDayTemplate last(){
		return Util.last(getCurrent(true));
	}

	/**
	 * Works on a sorted copy and returns the first template strictly later than t. With days on
	 * the 3rd, 5th and 7th and t on the 5th, it returns the 7th. If t is the last day it returns
	 * null, and a template on the same date as t is skipped.
	 */
	public EditionDayTemplate next(EditionDayTemplate t){
		List<EditionDayTemplate> list = new ArrayList<>(getCurrent(true));
		Collections.sort(list);
		for (EditionDayTemplate et : list)
			if(et.compareTo(t) > 0)
				return et;
		return null;
	}

	/**
	 * Same as next on the reversed sorted copy: returns the closest template strictly earlier than
	 * t, or null.
	 */
	public EditionDayTemplate previous(EditionDayTemplate t){
		List<EditionDayTemplate> list = new ArrayList<>(getCurrent(true));
		Collections.sort(list);
		Collections.reverse(list);
		for (EditionDayTemplate et : list)
			if(et.compareTo(t) < 0)
				return et;
		return null;
	}
	
	public EditionDayTemplate getEditionDayTemplate(Calendar cal){
		final int year = cal.get(Calendar.YEAR);
		// Calendar.MONTH is 0-based, so March (2) becomes 3 to match the template's month.
		final int month = cal.get(Calendar.MONTH) + 1;
		final int day = cal.get(Calendar.DAY_OF_MONTH);
		
		for(EditionDayTemplate et : getCurrent(true))
			if(et.year == year && et.month == month && et.day == day)
				return et;
		return null;
	}

	public int size() {
		return getCurrent(true).size();
	}

	public EditionDayTemplate findEditionDayTemplate(Integer day, Integer month, Integer year) {
		// Scans getCurrent() rather than getCurrent(true), unlike the lookups above, and compares
		// the unboxed arguments field by field.
		for(EditionDayTemplate et : getCurrent())
			if(et.day == day && et.month == month && et.year == year)
				return et;
		return null;
	}

	public EditionDayTemplate getFirstPlayDay() {
		// Returns the first play day in getCurrent() order, or null if no template is marked as a
		// play day.
		for(EditionDayTemplate t : getCurrent())
			if(t.isPlayDay)
				return t;
		return null;
	}
}
