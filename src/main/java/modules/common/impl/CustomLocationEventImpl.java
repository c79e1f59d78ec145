/*
 * Represents an event tied to one edition and one location, with a start and end time, loaded from
 * the custom location events view. Static finders select events by location, by edition, by both,
 * or by both within one edition day, each passing its arguments to a Query in the order of the SQL
 * placeholders. Display text comes from EntityDescriptionWrapper in title or description context,
 * and the plain name uses the description in the default language of the edition's cup. The
 * related location and edition are loaded on demand from stored ids rather than held as objects.
 */
package modules.common.impl;

import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.name.Name;
import common.name.composite.CompositeName;

import db.DataSet;
import db.Query;

import java.util.List;

import modules.EntityFactory;
import modules.common.EntityTable;
import modules.common.iface.CustomLocationEvent;
import modules.common.iface.Language;
import modules.common.iface.Location;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.impl.EditionImpl;

@Cached(Taints.general)
@Taint(Taints.general)
@EntityTable("cm.customLocationEvents")
public class CustomLocationEventImpl extends EntityImpl implements CustomLocationEvent {
	private static final long serialVersionUID = 2080727979758269009L;
	
	/**
	 * Creates a new event through EntityFactory from the given edition and location.
	 */
	public static CustomLocationEvent construct(Edition edition, Location location) {
		return EntityFactory.construct(CustomLocationEventImpl.class, edition, location);
	}
	
	private static final Query query_byLocation = new Query(CustomLocationEventImpl.class, 0, 
			"SELECT * FROM cm.entityView_customLocationEvents WHERE locationId = %d");
	public static List<CustomLocationEvent> getByLocation(Location location) {
		return query_byLocation.getEntities(CustomLocationEvent.class, location);
	}
	
	private static final Query query_byEdition = new Query(CustomLocationEventImpl.class, 1, 
			"SELECT * FROM cm.entityView_customLocationEvents WHERE editionId = %d");
	public static List<CustomLocationEvent> getByEdition(Edition edition) {
		return query_byEdition.getEntities(CustomLocationEvent.class, edition);
	}
	
	private static final Query query_byEditionLocation = new Query(CustomLocationEventImpl.class, 2, 
			"SELECT * FROM cm.entityView_customLocationEvents WHERE editionId = %d AND locationId = %d");
	public static List<CustomLocationEvent> getByEditionLocation(Edition edition, Location location) {
		return query_byEditionLocation.getEntities(CustomLocationEvent.class, edition, location);
	}
	
	private static final Query query_byEditionLocationTime = new Query(CustomLocationEventImpl.class, 3, 
			"SELECT * FROM cm.entityView_customLocationEvents WHERE editionId = %d AND locationId = %d " +
			"AND startTime >= %d AND startTime <= %d");
	/**
	 * Matches on startTime only, inclusive at both ends: an event starting inside the day's
	 * beginning and end is returned even if it ends later, while one that started the day before
	 * is not.
	 */
	public static List<CustomLocationEvent> getByEditionLocationDay(Edition edition, Location location,
            EditionDay ed) {
		long t1 = ed.getBeginningOfDay().getTimeInMillis();
		long t2 = ed.getEndOfDay().getTimeInMillis();
        return query_byEditionLocationTime.getEntities(CustomLocationEvent.class, edition, location, t1, t2);
	}
	
	private int editionId;
	private int locationId;
	private long startTime;
	private long endTime;
	
	public CustomLocationEventImpl(DataSet ds) {
		super(ds);
		this.editionId = ds.getInt("editionId");
		this.locationId = ds.getInt("locationId");
		this.startTime = ds.getLong("startTime");
		this.endTime = ds.getLong("endTime");
	}

	@Override
	public Name getName() {
		CompositeName n = new CompositeName();
		n.add("name", getNameString());
		return n;
	}

	@Override
	public String getNameString() {
		// Uses the cup's default language, so the name needs no caller-supplied language; getName
		// wraps this string under the key "name".
		return getDescription(getEdition().getCup().getDefaultLanguage());
	}

	@Override
	public String getTitle(Language lang) {
		return EntityDescriptionWrapper.describe(this, EntityDescriptionWrapper.EntityDescriptionContext.CustomLocationEventTitle).get(lang);
	}
	
	@Override
	public String getDescription(Language lang) {
		return EntityDescriptionWrapper.describe(this, EntityDescriptionWrapper.EntityDescriptionContext.CustomLocationEventDescription).get(lang);
	}

	@Override
	public Location getLocation() {
		// Both lookups use only the ids read in the constructor, and this class never reassigns
		// those fields.
		return (Location) LocationImpl.SQL.getEntity(locationId);
	}

	@Override
	public Edition getEdition() {
		return EntityFactory.get(editionId, EditionImpl.class);
	}

	@Override
	public long getStartTime() {
		return startTime;
	}

	@Override
	public void setStartTime(long t) {
		// Uses the same column name the constructor reads, "startTime"; setEndTime does likewise
		// with "endTime".
		easySet("startTime", t);
	}

	@Override
	public long getEndTime() {
		return endTime;
	}

	@Override
	public void setEndTime(long t) {
		easySet("endTime", t);		
	}

}
