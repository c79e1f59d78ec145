/*
 * Models a lodging place and answers per-edition questions about it through static SQL queries:
 * its dorms, stays, meals and restaurants, its booking limit and booked teams. Stay lists are
 * built the same way in four methods: a query returns the start and end days of lodging
 * alternatives, sorted by date, and each day is paired with the next one. A pair is kept only when
 * isRealStay finds an alternative covering it. The dorm query is the base for filtering by stay,
 * name or referee status, for counting beds, for placing lodgers and for merging alike dorms in
 * joinDorms.
 */
package modules.lodging.impl;

import com.google.common.base.Predicate;

import common.FieldObject;
import common.HashListMap;
import common.Tuple;
import common.Util;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.log.Logga;
import common.name.NameableComparator;

import db.DataSet;
import db.Filter;
import db.Prepare;
import db.Query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.common.EntityTable;
import modules.common.iface.Entity;
import modules.common.iface.Location;
import modules.common.impl.LocationImpl;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Team;
import modules.lodging.iface.Dorms;
import modules.lodging.iface.Lodging;
import modules.lodging.iface.LodgingEntity;
import modules.lodging.iface.LodgingRegClub;
import modules.lodging.iface.LodgingType;
import modules.lodging.iface.Meal;
import modules.lodging.iface.Restaurant;
import modules.lodging.iface.Stay;
import modules.lodging.iface.TeamLodger;
import modules.regman.iface.LodgingAlternative;
import modules.regman.impl.LodgingAlternativeImpl;
import modules.regman.impl.forms.team.TeamSubFormImpl;

@EntityTable("lodging.lodgings")
@Cached(Taints.location)
@Taint(Taints.location)
public class LodgingImpl extends LocationImpl implements Lodging {
	private static final long serialVersionUID = -2680505231033225933L;

	@Cached(Taints.location) 
	final public static Query SQL = new Query(LodgingImpl.class, 0, "SELECT * FROM lodging.entityView_lodgings WHERE id = %d"); 
	/**
	 * Arguments must be given in the order the shouldEatAt method passes them: lodging,
	 * restaurant, alternative, meal, start time, end time, edition, day.
	 */
	@Taint(Taints.lodging)
	final private static Query shouldEatAt = new Query(LodgingImpl.class, 1, "SELECT lodging.relate_lodgingsEat(0, %d, %d, %d, %d, %d, %d, %d, %d)\n");
	/**
	 * Takes lodging, meal, edition, day and alternative, in the order removeMeal passes them.
	 */
	@Taint(Taints.lodging)
	final private static Query remove_meal = new Query(LodgingImpl.class, 4, "SELECT lodging.unrelate_lodgingsMeal(0, %d, %d, %d, %d, %d)\n");

	/**
	 * Rows are ordered by size ascending, then by id descending, so the first dorm of a result is
	 * the smallest; lodge relies on this order.
	 */
	@Filter("lodgingId=%d")
	@Cached({Taints.location, Taints.lodging})
	final public static Query getDorms = new Query(LodgingImpl.class, 123987123, "SELECT * FROM lodging.entityView_dorms WHERE editionId = %d ORDER BY size ASC, id DESC"); 
	/**
	 * Returns the start and end days of the edition's alternatives whose lodging entities are
	 * placed in dorms of this lodging. Lodging and edition are each passed twice, once per half of
	 * the UNION. The date order lets consecutive rows form candidate stays.
	 */
	@Prepare @Cached({Taints.location, Taints.lodging, Taints.general})
	final public static Query getStays = new Query(LodgingImpl.class, 3871634, 
			"(\n\n(SELECT DISTINCT ed.* FROM lodging.rel_dormLodgings AS dl,\t\n" + 
			"\t\t\t\t\t\t\t\tlodging.lodgingEntities AS le,\n" + 
			"\t\t\t\t\t\t\t\tregman.lodgingAlternatives AS la,\t  \n" + 
			"\t\t\t\t\t\t\t\tlodging.dorms AS d, \t\t\t\t\t \t\n" + 
			"\t\t\t\t\t\t\t\tlodging.lodgings AS l, \t\t\t\t\t  \n" + 
			"\t\t\t\t\t\t\t\tcm.rel_editionLocations AS el,\t\t\t\t\t\t\t\tcm.entityView_editionDays AS ed\t\n" + 
			"\t\t\t\t\tWHERE l.id = %d AND \n" + 
			"\t\t\t\t\t\t\tel.editionId = %d AND\n" + 
			"\t\t\t\t\t\t\tel.editionId = la.editionId AND\n" + 
			"\t\t\t\t\t\t\tle.id = dl.entityId AND\t\n" + 
			"\t\t\t\t\t\t\tle.lodgingAlternativeId = la.id AND\t\n" + 
			"\t\t\t\t\t\t\tdl.dormId = d.id AND \n" + 
			"\t\t\t\t\t\t\td.lodgingId = l.id AND\t\t\n" + 
			"\t\t\t\t\t\t\tl.id = el.locationId AND\t\t\t\t\t\t\tstartDayIndex = ed.id )\n" + 
			"UNION\n\n" + 
			"(SELECT DISTINCT ed.* FROM lodging.rel_dormLodgings AS dl,\t\n" + 
			"\t\t\t\t\t\t\t\tlodging.lodgingEntities AS le,\n" + 
			"\t\t\t\t\t\t\t\tregman.lodgingAlternatives AS la,\t\t  \n" + 
			"\t\t\t\t\t\t\t\tlodging.dorms AS d, \t\t\t\t\t \t\n" + 
			"\t\t\t\t\t\t\t\tlodging.lodgings AS l, \t\t\t\t\t  \n" + 
			"\t\t\t\t\t\t\t\tcm.rel_editionLocations AS el,\t\t\t\t\t\t\t\tcm.entityView_editionDays AS ed\t\n" + 
			"\t\t\t\t\tWHERE l.id = %d AND \n" + 
			"\t\t\t\t\t\t\tel.editionId = %d AND\n" + 
			"\t\t\t\t\t\t\tel.editionId = la.editionId AND\n" + 
			"\t\t\t\t\t\t\tle.id = dl.entityId AND\t\n" + 
			"\t\t\t\t\t\t\tle.lodgingAlternativeId = la.id AND\t\t\n" + 
			"\t\t\t\t\t\t\tdl.dormId = d.id AND \n" + 
			"\t\t\t\t\t\t\td.lodgingId = l.id AND\t\t\n" + 
			"\t\t\t\t\t\t\tl.id = el.locationId AND\t\t\t\t\t\t\tendDayIndex = ed.id)) ORDER BY year,month,day\n");
	/**
	 * Arguments are edition, lodging, alternative and day; meals come sorted by their dinner time.
	 */
	@Cached({Taints.location, Taints.lodging})
	final public static Query getMeals = new Query(LodgingImpl.class, 5, 
			"SELECT m.* FROM lodging.entityView_Meals AS m,\n" +
			"\t\t\t\t\tlodging.rel_lodgingsEat AS le\n" +
			"\t\t\t\tWHERE le.editionId = %d AND le.lodgingId = %d AND le.lodgingAlternativeId = %d AND\n" +
			"\t\t\t\t\tle.mealId = m.id AND \n" +
			"\t\t\t\t\tle.dayIndex = %d ORDER BY le.dinnerTime ");
	/**
	 * Returns the restaurant row together with the meal's start and end times under the aliases dt
	 * and det, for one edition, meal, lodging, day and alternative.
	 */
	@Cached({Taints.location, Taints.lodging})
	final public static Query getMealData = new Query(LodgingImpl.class, 6,
			"\tSELECT r.*, le.dinnerTime AS dt, le.dinnerEndTime AS det FROM lodging.rel_lodgingsEat AS le,\n" + 
			"\tlodging.entityView_restaurants AS r\n" + 
			"       WHERE le.restaurantId = r.id AND\n" + 
			" \t\t\t le.editionId = %d AND\n" + 
			"            le.mealId = %d AND\n" + 
			"            le.lodgingId = %d AND" +
			"\t\t\t le.dayIndex = %d AND" +
			"\t\t\t le.lodgingAlternativeId = %d");
	/**
	 * Like getStays, but it uses every alternative whose lodging type equals this lodging's type,
	 * whether or not anyone is placed in a dorm yet.
	 */
	@Prepare @Cached({Taints.location, Taints.general})
	final public static Query getPossibleStays = new Query(LodgingImpl.class, 726354,
			"(\n\n(SELECT DISTINCT ed.* FROM regman.lodgingAlternatives AS la,\t  \n" + 
			"\t\t\t\t\t\t\t\tlodging.lodgings AS l, \t\t\t\t\t  \n" + 
			"\t\t\t\t\t\t\t\tcm.rel_editionLocations AS el,\t\t\t\t\t\t\t\tcm.entityView_editionDays AS ed\t\n" + 
			"\t\t\t\t\tWHERE l.id = %d AND \n" + 
			"\t\t\t\t\t\t\tl.lodgingType = la.lodgingTypeId AND\t\t\t\t\t\t\tel.editionId = %d AND\n" + 
			"\t\t\t\t\t\t\tel.editionId = la.editionId AND\n" + 
			"\t\t\t\t\t\t\tl.id = el.locationId AND\t\t\t\t\t\t\tstartDayIndex = ed.id )\n" + 
			"UNION\n\n" + 
			"(SELECT DISTINCT ed.* FROM regman.lodgingAlternatives AS la,\t\t  \n" + 
			"\t\t\t\t\t\t\t\tlodging.lodgings AS l, \t\t\t\t\t  \n" + 
			"\t\t\t\t\t\t\t\tcm.rel_editionLocations AS el,\t\t\t\t\t\t\t\tcm.entityView_editionDays AS ed\t\n" + 
			"\t\t\t\t\tWHERE l.id = %d AND \n" + 
			"\t\t\t\t\t\t\tl.lodgingType = la.lodgingTypeId AND " +
			"\t\t\t\t\t\t\tel.editionId = %d AND\n" + 
			"\t\t\t\t\t\t\tel.editionId = la.editionId AND\n" + 
			"\t\t\t\t\t\t\tl.id = el.locationId AND\t\t\t\t\t\t\tendDayIndex = ed.id)) ORDER BY year,month,day\n");
	/**
	 * Counts the edition's alternatives that start on or before the first day and end on or after
	 * the second. A count above zero means at least one alternative spans the whole candidate
	 * stay.
	 */
	@Cached({Taints.location, Taints.general})
	final public static Query isRealStay = new Query(LodgingImpl.class, 123765123, "SELECT count(*) FROM regman.lodgingAlternatives AS la,"
			+ "\t\t\t\t\t  cm.editionDays AS fromDay, cm.editionDays AS toDay"
			+ "\t\tWHERE fromDay.id = la.startDayIndex AND toDay.id = la.endDayIndex AND"
			+ "\t\t\tcm.isDaySameOrBefore(fromDay.id,%d) AND cm.isDaySameOrAfter(toDay.id,%d) AND la.editionId = %d");
	/**
	 * Type and edition are each passed twice, once per half of the UNION.
	 */
	@Prepare @Cached({Taints.location, Taints.lodging, Taints.general})
	final public static Query getAllPossibleStaysByLodgingType = new Query(LodgingImpl.class, 726358454,
			"(\n\n(SELECT DISTINCT ed.* FROM regman.lodgingAlternatives AS la,\t  \n" + 
			"\t\t\t\t\t\t\t\tcm.entityView_editionDays AS ed\t\n" + 
			"\t\t\t\t\tWHERE %d = la.lodgingTypeId AND\t\t\t\t\t\t\tla.editionId = %d AND\n" + 
			"\t\t\t\t\t\t\tstartDayIndex = ed.id )\n" + 
			"UNION\n\n" + 
			"(SELECT DISTINCT ed.* FROM regman.lodgingAlternatives AS la,\t\t  \n" + 
			"\t\t\t\t\t\t\t\tcm.entityView_editionDays AS ed\t\n" + 
			"\t\t\t\t\tWHERE %d = la.lodgingTypeId AND \t\t\t\t\t\t\tla.editionId = %d AND\n" + 
			"\t\t\t\t\t\t\tendDayIndex = ed.id)) ORDER BY year,month,day\n");
	@Prepare @Cached({Taints.location, Taints.lodging, Taints.general})
	final public static Query getAllPossibleStays = new Query(LodgingImpl.class, 7354,
			"((SELECT DISTINCT ed.* FROM regman.lodgingAlternatives AS la,\t  \n" + 
			"\t\t\t\t\t\t\t\tcm.entityView_editionDays AS ed\t\n" + 
			"\t\t\t\t\tWHERE la.editionId = %d AND\n" + 
			"\t\t\t\t\t\t\tstartDayIndex = ed.id )\n" + 
			"UNION\n\n" + 
			"(SELECT DISTINCT ed.* FROM regman.lodgingAlternatives AS la,\t\t  \n" + 
			"\t\t\t\t\t\t\t\tcm.entityView_editionDays AS ed\t\n" + 
			"\t\t\t\t\tWHERE la.editionId = %d AND\n" + 
			"\t\t\t\t\t\t\tendDayIndex = ed.id)) ORDER BY year,month,day\n");
	/**
	 * The extra lodgingAlternativeId column feeds the filter; the call in
	 * getLodgingAlternativeMeals passes the alternative first, then edition, lodging and day.
	 */
	@Filter("lodgingAlternativeId = %d")
	@Cached({Taints.location, Taints.lodging})
	final public static Query getMealsByLodgingAlternative = new Query(LodgingImpl.class, 51235, 
			"SELECT m.*, le.lodgingAlternativeId FROM lodging.entityView_Meals AS m,\n" +
			"\t\t\t\t\tlodging.rel_lodgingsEat AS le\n" +
			"\t\t\t\tWHERE le.editionId = %d AND le.lodgingId = %d AND" +
			"\t\t\t\t\tle.mealId = m.id AND \n" +
			"\t\t\t\t\tle.dayIndex = %d ORDER BY le.dinnerTime ");

	@Cached(Taints.location)
	final private static Query getLodgings = new Query(LodgingImpl.class, 234234, 
			"SELECT l.* FROM lodging.entityView_lodgings AS l, cm.rel_editionLocations \n\t\tWHERE editionId = %d AND\n" +
					"\t\t\tlocationId = l.id ");
	/**
	 * The type is inserted with %s inside quotes, so its string form must match the stored
	 * lodgingType value.
	 */
	@Cached(Taints.location)
	final private static Query getLodgingsByEditionAndType = new Query(LodgingImpl.class, 15, "SELECT loc.* FROM lodging.entityView_lodgings AS loc, cm.rel_editionLocations AS rel "
			+ "\tWHERE rel.editionId = %d AND rel.locationId = loc.id AND loc.lodgingType = '%s'");
	
	final private static Query query_getEditionSettings = new Query(LodgingImpl.class, 16, "SELECT * FROM lodging.rel_editionLodgingsSettings "
			+ "WHERE lodgingId = %d AND editionId = %d");

	/**
	 * Upserts the limit. It updates an existing row, and inserts one only when the update touched
	 * no row. The positional arguments 1, 2 and 3 are lodging, edition and value, and each is used
	 * twice.
	 */
	@Taint(Taints.general)
	final private static Query query_setEditionSettings = new Query(LodgingImpl.class, 17, "WITH upsert AS \t(UPDATE lodging.rel_editionLodgingsSettings "
			+ "SET bookMaxTeams = %3$d WHERE lodgingId = %1$d AND editionId = %2$d RETURNING *)"
			+ " INSERT INTO lodging.rel_editionLodgingsSettings (lodgingId, editionId, bookMaxTeams)"
			+ "\tSELECT %1$d, %2$d, %3$d WHERE NOT EXISTS (SELECT * FROM upsert)");

	public static List<Lodging> getAllByEdition(Edition edition) {
		return getLodgings.getEntities(Lodging.class, edition);
	}

	public static List<Lodging> getAllByEditionAndType(Edition edition, LodgingType type) {
		return getLodgingsByEditionAndType.getEntities(Lodging.class, edition, type);
	}

	/**
	 * Pairs each returned day with the next one. For sorted days D1, D3, D5 the candidates are
	 * (D1,D3) and (D3,D5), and each is kept only if isRealStay reports a covering alternative.
	 * Zero or one row yields an empty list. These stays carry no lodging.
	 */
	public static List<Stay> getAllStays(Edition edition, LodgingType type) {
		DataSet ds = getAllPossibleStaysByLodgingType.runQuery(type, edition, type, edition);

		List<Stay> stays = new ArrayList<Stay>();
		if(ds.next()) {
			EditionDay from = (EditionDay)ds.getEntity();

			while(ds.next()) {
				EditionDay to = (EditionDay)ds.getEntity();
				
				// Skips a pair of equal days, and skips spans that no alternative of the edition
				// covers.
				if(!from.equals(to) && (isRealStay.getIntValue(from, to, edition) > 0))
					stays.add(new StayImpl(from, to, edition,null));

				from = to;
			}
		}
		return stays;
	}
	
	/**
	 * Groups the lodgings of the edition by their area.
	 */
	public static HashListMap<Location, Lodging> getLodgingAreas(Edition edition) {
		// Each lodging is added under the area it reports, so lodgings that share an area end up
		// in the same list.
		List<Lodging> lodgings = getAllByEdition(edition);
		HashListMap<Location, Lodging> areas = new HashListMap<Location, Lodging>();
		
		for(Lodging lodging : lodgings) {
			Location area = lodging.getArea(); 
			areas.add(area,lodging);
		}
		List<Location> keys = new ArrayList<Location>(areas.keySet());
		Collections.sort(keys, new NameableComparator("<'name'>"));

		return areas;
	}
	
	/**
	 * Same pairing as the type-based overload, but over every alternative of the edition.
	 */
	public static List<Stay> getAllStays(Edition edition) {
		DataSet ds = getAllPossibleStays.runQuery(edition, edition);

		List<Stay> stays = new ArrayList<Stay>();
		if(ds.next()) {
			EditionDay from = (EditionDay)ds.getEntity();

			while(ds.next()) {
				EditionDay to = (EditionDay)ds.getEntity();
				
				if(!from.equals(to) && (isRealStay.getIntValue(from, to, edition) > 0))
					stays.add(new StayImpl(from, to, edition,null));

				from = to;
			}
		}
		return stays;
	}

	/**
	 * Only the id is held. getLodgingType resolves it through the type query on each call.
	 */
	private int lodgingTypeId;
	
	public LodgingImpl(DataSet rs) {
		super(rs);

		lodgingTypeId = rs.getInt("lodgingType");
	}

	@Override
	public LodgingType getLodgingType() {
		return (LodgingType)LodgingTypeImpl.SQL.getEntity(lodgingTypeId);
	}


	@Override
	public void setLodgingType(LodgingType type) {
		// The field and the stored column are both updated; a null type fails on getId before
		// anything is written.
		lodgingTypeId = type.getId();
		set("lodging.lodgings", "lodgingType", type.getId());
	}

	@Override
	public void shouldEatAt(Restaurant restaurant, LodgingAlternative la, 
			Meal meal, long dinnerTime, long dinnerEndTime, Edition edition, EditionDay day) {
		// Only add new meal if the lodging type match the one in the lodging alternative
		if(Util.equals(la.getLodgingType(), getLodgingType()))
			shouldEatAt.runQuery(this, restaurant, la, meal, dinnerTime, dinnerEndTime, edition, day);
	}

	@Override
	public List<Meal> getMeals(Edition edition, EditionDay day, LodgingAlternative la) {
		return getMeals.getEntities(Meal.class, edition, this, la, day);
	}
	
	@Override
	public long getDinnerTime(Edition edition, Meal meal, EditionDay day, LodgingAlternative la) {
		// Both time getters run the same meal query on their own, and each reads only the first
		// row.
		DataSet ds = getMealData.runQuery(edition, meal, this, day, la);
		ds.next();
		return ds.getLong("dt");
	}
	
	@Override
	public long getDinnerEndTime(Edition edition, Meal meal, EditionDay day, LodgingAlternative la) {
		DataSet ds = getMealData.runQuery(edition, meal, this, day, la);
		ds.next();
		return ds.getLong("det");
	}

	@Override
	public Restaurant getRestaurant(Edition edition, Meal meal, EditionDay day, LodgingAlternative la) {
		// The restaurant is built from the joined row, which also carries the dt and det columns.
		return (Restaurant)getMealData.getEntity(edition, meal, this, day, la);
	}

	@Override
	public List<Dorms> getDorms(Edition edition) {
		return getDorms.getEntities(Dorms.class, this, edition);
	}

	@Override
	public List<Dorms> getLodgingDorms(Edition edition) {
		// Referee dorms are left out, so only dorms for other lodgers remain.
		List<Dorms> dorms = getDorms(edition);

		dorms = Util.filter(dorms, new Predicate<Dorms>() {
			@Override
			public boolean apply(Dorms dorms) {
				return !dorms.isRefereeDorms();
			}
		});

		return dorms;
	}

	@Override
	public List<Dorms> getDorms(Edition edition, Stay stay) {
		List<Dorms> allDorms = getDorms(edition);
		// The loop walks a copy, so removing unavailable dorms from allDorms does not disturb the
		// iteration.
		for(Dorms d : new ArrayList<Dorms>(allDorms))
			if(!d.isAvailable(stay))
				allDorms.remove(d);
		return allDorms;
	}

	@Override
	public List<Dorms> getDorms(Edition edition, String name) {
		List<Dorms> allDorms = getDorms(edition);
		// Iterates over a copy for the same reason as the stay filter above.
		for(Dorms d : new ArrayList<Dorms>(allDorms))
			if(!Util.equals(name, d.getName()))
				allDorms.remove(d);
		return allDorms;
	}

	@Override
	public List<Stay> getStays(Edition edition) {
		// Pairs consecutive days as in the static getAllStays, but these stays are tied to this
		// lodging.
		DataSet ds = getStays.runQuery(this,edition, this, edition);

		List<Stay> stays = new ArrayList<Stay>();
		if(ds.next()) {
			EditionDay from = (EditionDay)ds.getEntity();

			while(ds.next()) {
				EditionDay to = (EditionDay)ds.getEntity();

				if(!from.equals(to) && (isRealStay.getIntValue(from, to, edition) > 0))
					stays.add(new StayImpl(from, to, edition, this));

				from = to;
			}
		}
		return stays;
	}

	@Override
	public List<Stay> getPossibleStays(Edition edition) {
		// Pairs consecutive days the same way; the days come from getPossibleStays.
		DataSet ds = getPossibleStays.runQuery(this,edition, this, edition);
	
		List<Stay> stays = new ArrayList<Stay>();
		if(ds.next()) {
			EditionDay from = (EditionDay)ds.getEntity();
	
			while(ds.next()) {
				EditionDay to = (EditionDay)ds.getEntity();
				
				if(!from.equals(to) && (isRealStay.getIntValue(from, to, edition) > 0))
					stays.add(new StayImpl(from, to, edition, this));
	
				from = to;
			}
		}
		return stays;
	}

	@Override
	public void lodge(Edition edition, LodgingEntity<? extends Entity> e) {
		List<Dorms> dorms = getDorms(edition);
		
		e.getPersons();
		
		// The whole entity goes into room 0 of the first dorm, which is the smallest by size. When
		// the edition has no dorms here, nothing happens.
		if(!dorms.isEmpty())
			dorms.get(0).lodge(e, 0);
	}

	@Override
	public void removeMeal(Meal meal, Edition edition, EditionDay day, LodgingAlternative la) {
		remove_meal.runQuery(this, meal, edition, day, la);
	}

	@Override
	public Location getLocation() {
		// The location is taken from the parent, not from this lodging.
		return getParent().getLocation();
	}
	
	@Override
	public int getBeds(Edition edition, LodgingEntity<? extends Entity> entity) {
		int beds = 0;
		// Sums the beds each dorm reports for the entity; with no dorms the result is 0.
		for(Dorms dorm : getDorms(edition))
			beds += dorm.getBeds(entity);
		return beds;
	}

	@Override
	public HashListMap<LodgingAlternative, Meal> getLodgingAlternativeMeals(Edition edition, EditionDay day) {
		HashListMap<LodgingAlternative, Meal> meals = new HashListMap<>();
		
		// Runs one meal query per alternative of the edition, always for this lodging and the
		// given day.
		for(LodgingAlternative la : LodgingAlternativeImpl.getByEdition.getEntities(LodgingAlternative.class, edition)) {
			meals.addAll(la, getMealsByLodgingAlternative.getEntities(Meal.class, la, edition, this, day));
		}		

		return meals;
	}
	
	@Override
	public int getBookMaxTeams(Edition edition) {
		// Returns 0 when the lodging has no settings row for the edition.
		DataSet ds = query_getEditionSettings.runQuery(this, edition);

		if(ds.next()) {
			int v = ds.getInt("bookMaxTeams");
			Logga.Debug("LodgingImpl", "Getting bookmaxteams from " + edition + ". Value = " + v);
			return v;
		}
		Logga.Debug("LodgingImpl", "Getting bookmaxteams from " + edition + ". NO VALUE! ");
		return 0;
	}

	@Override
	public void setBookMaxTeams(Edition edition, int selection) {
		Logga.Debug("LodgingImpl", "Setting bookmaxteams from " + edition + " to " + selection);
		query_setEditionSettings.executeQuery(this, edition, selection);
	}
	
	/**
	 * Counts the form's posts whose latest values chose this lodging, whose latest revision is not
	 * a removal, and none of whose ancestors is removed.
	 */
	@Prepare @Cached({Taints.location, Taints.post})
	final private static Query query_getBookingCount = new Query(LodgingImpl.class, 18,				
			"SELECT count(*) FROM regman.posts AS p"
			+ " WHERE p.formId = %d AND p.lastValues->'ChosenLodgingId' = %d::text"
			+ " AND (SELECT action FROM regman.revisions WHERE id=lastRevisionId) != 'REMOVE'"
			+ " AND regman.isAncestorRemoved(p.id) = 0");
	
	@Override
	public int getBookedTeams(TeamSubFormImpl form) {		
		return query_getBookingCount.getIntValue(form, this);
	}
	
	/**
	 * Key of name, size and day list; joinDorms treats dorms as alike when their keys match as
	 * HashMap keys.
	 */
	private static class DormsKey extends FieldObject {
		public String name;
		public int size;
		public List<EditionDay> days;
		
		public DormsKey(Dorms dorm) {
			this.name = dorm.getName().get("name");
			this.size = dorm.getSize();
			this.days = dorm.getDays();
		}
	};
	
	/**
	 * Sorting by labels decides which of several alike dorms is kept: the first one in label
	 * order. Each later alike dorm is merged into it. Room counts are added, labels are appended,
	 * lodgers are placed again, and then the duplicate is removed.
	 */
	public void joinDorms(Edition edition) {
		/**
		 * Sort dorms by their labels
		 */
		List<Dorms> dorms = getDorms(edition);
		Collections.sort(dorms, new Comparator<Dorms>() {
			@Override
			public int compare(Dorms o1, Dorms o2) {
				// Null labels count as empty strings, so unlabeled dorms sort first.
				return Util.coalesce(o1.getLabelsString(),"").compareTo(Util.coalesce(o2.getLabelsString(),""));
			}
		});
		/**
		 * Find dorms that are alike by name, size and days, and merge them into the first one
		 */
		HashMap<DormsKey, Dorms> firstDorms = new HashMap<>();
		for(Dorms d : dorms) {
			DormsKey key = new DormsKey(d);
			
			if(firstDorms.containsKey(key)) {
				Dorms firstDorm = firstDorms.get(key);
				firstDorm.setDorms(firstDorm.getDorms() + d.getDorms());
				
				// A duplicate without labels adds no extra comma to the kept dorm's labels.
				if(!Util.isNullOrEmpty(d.getLabelsString()))
					firstDorm.setLabels(firstDorm.getLabelsString() + "," + d.getLabelsString());
				
				// Room k of the duplicate becomes room k after the kept dorm's own rooms, the room
				// that its label now belongs to.
				int keptRooms = firstDorm.getDorms() - d.getDorms();
				// Example: the kept dorm had 2 rooms and the duplicate has 3. After the sum the
				// kept dorm has 5, so keptRooms is 2, and duplicate room 0 maps to room 2 and room
				// 2 maps to room 4.
				Iterator<Map.Entry<Integer, List<Tuple<? extends LodgingEntity<? extends Entity>, ? extends Entity>>>> i = d.getLodgers().entrySet().iterator();
				while(i.hasNext()) {
					Map.Entry<Integer, List<Tuple<? extends LodgingEntity<? extends Entity>, ? extends Entity>>> room = i.next();
					for(Tuple<? extends LodgingEntity<? extends Entity>, ? extends Entity> lodger : room.getValue())
						firstDorm.lodge(lodger.getFirst(), lodger.getSecond(), keptRooms + room.getKey());
				}
				// The duplicate is removed only after all of its lodgers have been placed in the
				// kept dorm.
				d.remove();
			} else {
				firstDorms.put(key, d);
			}
		}
	}

	@Override
	public List<Team> getTeams(Edition edition) {
		// A set drops a team reached through several stays or lodgers; the order of the returned
		// list follows the HashSet.
		Set<Team> teams = new HashSet<Team>();
		
		for(Stay stay : getStays(edition)) {
			for(LodgingEntity<?> e : stay.getLodgers()) {
				// Only club registrations carry teams; other lodgers are skipped.
				if(e instanceof LodgingRegClub) {
					LodgingRegClub lrc = (LodgingRegClub)e;
					for(TeamLodger tl : lrc.getTeams())
						teams.add((Team)tl.getEntity());
				}
			}
		}

		return new ArrayList<Team>(teams);
	}
}
