/*
 * Tracks and runs the time-based erasure of an edition's stored data, which is split into eight
 * kinds, each with a retention period in months after the edition's last play day. Planning,
 * unplanning and recording an erasure call database functions keyed by edition and kind name, and
 * the status getters read the per-edition rows through one cached query. erase dispatches a kind
 * to its eraser class, and that class records the erasure itself when done. Static helpers scan
 * every edition of a cup for overdue, unerased data or for the next planned date.
 */
package modules.cup.editionerasure;

import common.Util;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.context.Context;

import db.DataSet;
import db.Filter;
import db.Query;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import modules.common.iface.User;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;

public class EditionErasure {
	/**
	 * The months value of a kind is how long after the last play day its data may be kept before
	 * isDataOverdue reports it.
	 */
	public static enum EditionErasureData {
		personalDataContacts(6), personalDataPlayers(6), personalDataReferees(6), contactDataContacts(30), contactDataReferees(30), contactDataLeaders(30), emails(30), statisticsPlayers(30);
		
		public final int months;
		
		private EditionErasureData(int months) {
			this.months = months; 
		}
	}

	/**
	 * This read query is cached under the regman key, which the three write queries below taint;
	 * the kind name fills the data filter.
	 */
	@Cached(Taints.regman)
	@Filter("data='%s'")
	private final static Query getErasure = new Query(EditionErasure.class, 0, "SELECT * FROM cm.rel_editionErasures WHERE editionid = %d");
	
	@Taint(Taints.regman)
	private final static Query planErasure = new Query(EditionErasure.class, 1, "SELECT cm.planEditionErasure(0,%d,%d,'%s',%d)");
	
	@Taint(Taints.regman)
	private final static Query unplanErasure = new Query(EditionErasure.class, 2, "SELECT cm.unplanEditionErasure(0,%d,'%s')");
	
	@Taint(Taints.regman)
	private final static Query registerErasure = new Query(EditionErasure.class, 3, "SELECT cm.registerEditionErasure(0,%d,'%s',%d)");
	
	private Edition edition;
	
	public EditionErasure(Edition edition) {
		this.edition = edition;
	}
	
	public void planErasure(EditionErasureData data, Date date) {
		planErasure.runQuery(Context.getContext().getUser(), edition, data.toString(), date.getTime());
	}
	
	public void unplanErasure(EditionErasureData data) {
		unplanErasure.runQuery(edition, data.toString());
	}
	
	public void registerErasure(EditionErasureData data, Date date) {
		registerErasure.runQuery(edition, data.toString(), date.getTime());
	}
	
	public void registerFailure(EditionErasureData data) {
		// A time of -1 marks a failed run; since the getters only count positive times, the kind
		// still reads as not erased and stays overdue.
		registerErasure.runQuery(edition, data.toString(), -1);
	}
	
	public boolean isDataErased(EditionErasureData data) {
		DataSet ds = getErasure.runQuery(data.toString(), edition);
		// Only the first row for the kind is consulted; no row means not erased.
		if (ds.next()) {
			long erasedAt = ds.getLong("erasedAt");
			if (erasedAt > 0) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isDataPlanned(EditionErasureData data) {
		DataSet ds = getErasure.runQuery(data.toString(), edition);
		if (ds.next()) {
			long plannedAt = ds.getLong("plannedAt");
			if (plannedAt > 0) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isDataOverdue(EditionErasureData data) {
		// An edition without play days has no last day, so nothing in it is ever overdue.
		EditionDay day = Util.last(edition.getPlayDays());
		if (day != null) {
			Calendar lastDay = day.getBeginningOfDay();
			Calendar today = Util.createFromDate(new Date());
			// Example: for personalDataPlayers (6 months) and a last play day in month M, the data
			// turns overdue once today is later than the start of that day moved to month M+6.
			lastDay.add(Calendar.MONTH, data.months);
			
			if (lastDay.before(today)) {
				return true;
			}
		}
		return false;
	}
	
	public Date getErasureDate(EditionErasureData data) {
		DataSet ds = getErasure.runQuery(data.toString(), edition);
		if (ds.next()) {
			long erasedAt = ds.getLong("erasedAt");
			if (erasedAt > 0) {
				return new Date(erasedAt);		
			}
		}
		return null;
	}
	
	public Date getPlannedDate(EditionErasureData data) {
		DataSet ds = getErasure.runQuery(data.toString(), edition);
		if (ds.next()) {
			long plannedAt = ds.getLong("plannedAt");
			if (plannedAt > 0) {
				return new Date(plannedAt);
			}
		}
		return null;
	}
	
	public void erase(EditionErasureData data, User user) {
		// Each of the eight kinds has a case; every eraser records its own erasure, so no
		// bookkeeping happens here.
		switch (data) {
		case personalDataContacts:
			ErasePersonalDataContacts.erase(user, edition);
			break;
			
		case personalDataReferees:
			ErasePersonalDataReferees.erase(user, edition);
			break;
			
		case personalDataPlayers:
			ErasePersonalDataPlayers.erase(user, edition);
			break;
			
		case contactDataContacts:
			EraseContactDataContacts.erase(user, edition);
			break;
			
		case contactDataLeaders:
			EraseContactDataLeaders.erase(user, edition);
			break;
			
		case contactDataReferees:
			EraseContactDataReferees.erase(user, edition);
			break;
			
		case statisticsPlayers:
			EraseStatisticsPlayers.erase(user, edition);
			break;
			
		case emails:
			EraseEmails.erase(user, edition);
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Checks only the retention period, not whether the kind was already erased.
	 */
	public List<EditionErasureData> getOverdueData() {
		List<EditionErasureData> datas = new ArrayList<EditionErasureData>();
		for (EditionErasureData data : EditionErasureData.values()) {
			if (isDataOverdue(data)) {
				datas.add(data);
			}
		}
		return datas;
	}
	
	public static List<EditionErasure> getOverdueEditions(Cup cup) {
		List<EditionErasure> editions = new ArrayList<EditionErasure>();
		for (Edition e : cup.getEditions()) {
			EditionErasure ee = new EditionErasure(e);
			for (EditionErasureData data : EditionErasureData.values()) {
				// An edition is added once, on its first kind that is past retention and not yet
				// erased.
				if (ee.isDataOverdue(data) && !ee.isDataErased(data)) {
					editions.add(ee);
					break;
				}
			}
		}

		return editions;
	}
	
	public static boolean hasOverdueEditions(Cup cup) {
		return !getOverdueEditions(cup).isEmpty();
	}
	
	public static Date getNextPlannedErasure(Cup cup) {
		Date next = null;
		for (Edition e : cup.getEditions()) {
			EditionErasure ee = new EditionErasure(e);
			for (EditionErasureData data : EditionErasureData.values()) {
				// Keeps the earliest planned date strictly in the future across all editions and
				// kinds; the result stays null when there is none.
				if (ee.isDataPlanned(data) && ee.getPlannedDate(data).after(new Date()) && (next == null || ee.getPlannedDate(data).before(next))) {
					next = ee.getPlannedDate(data);
				}
			}
		}
		return next;
	}
}
