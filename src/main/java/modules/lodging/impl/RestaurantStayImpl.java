/*
 * A single restaurant stay: a range of edition days on which one set of lodging entities eats one
 * meal at one restaurant at fixed times, as built by RestaurantImpl.getStays. Its fields are set
 * once in the constructor. The eaters are fetched lazily through a cached query for the first day.
 * Two static helpers count the eating rows on a day.
 */
package modules.lodging.impl;

import common.Util;
import common.cache.Cached;
import common.cache.Taints;

import db.Query;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import modules.common.iface.Entity;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.lodging.iface.LodgingEntity;
import modules.lodging.iface.Meal;
import modules.lodging.iface.Restaurant;
import modules.lodging.iface.RestaurantStay;

public class RestaurantStayImpl implements RestaurantStay{

	/**
	 * Same SQL and placeholder order as RestaurantImpl.getLodgers: restaurant, meal, day index,
	 * edition, start time, end time.
	 */
	@Cached({Taints.lodging,Taints.location})
	public static final Query getLodgers = new Query(RestaurantStayImpl.class,0,"SELECT DISTINCT le.* FROM lodging.entityView_lodgingEntities AS le, \n" +
            "						  lodging.rel_lodgingEntitiesEat AS lee, \n" +
            "						  lodging.dorms AS d\n" +
            "		WHERE lee.entityId = le.id \n" +
            "			AND lee.restaurantId = %d" +
            "			AND lee.mealId = %d \n" +
            "			AND lee.dayIndex = %d " +
            "			AND d.editionId = %d" +
            "			AND lee.dinnerTime = %d AND lee.dinnerEndTime = %d" +
            "\n \n");
	@Cached(Taints.lodging)
	public static final Query existsLodgers = new Query(RestaurantStayImpl.class,1,"SELECT count(*) FROM lodging.rel_lodgingEntitiesEat WHERE dayIndex = %d");
	@Cached(Taints.lodging)
	public static final Query existsLodgings = new Query(RestaurantStayImpl.class,2,"SELECT count(*) FROM lodging.rel_lodgingsEat WHERE dayIndex = %d");

    private EditionDay fromDay, toDay;
    private long dinnerTime, dinnerEndTime;
    private Edition edition;
    private Restaurant restaurant;
    private Meal meal;
    
    
    /**
     * True when at least one lodging entity has an eating row on the given day; existsLodgings
     * does the same for whole lodgings.
     */
    public static boolean existsLodgers(EditionDay day){
    	return existsLodgers.getIntValue(day)>0;
    }
    public static boolean existsLodgings(EditionDay day){
    	return existsLodgings.getIntValue(day)>0;
    }
    

    public RestaurantStayImpl(EditionDay fromDay, EditionDay toDay,
            Edition edition, Restaurant restaurant, Meal meal, long dinnerTime, long dinnerEndTime) {
        this.fromDay = fromDay;
        this.toDay = toDay;
        this.edition = edition;
        this.restaurant = restaurant;
        this.meal = meal;
        this.dinnerTime = dinnerTime;
        this.dinnerEndTime = dinnerEndTime;
    }

    @Override
    public Date getFrom() {
        return getFromDay().getDate();
    }

    @Override
    public EditionDay getFromDay() {
        return fromDay;
    }

    /**
     * Queries only fromDay. getStays merges days only while the eater set stays equal, so the
     * first day stands for the whole range. The result is sorted by the "name" entry of each
     * entity's name map.
     */
    @Override
    public List<LodgingEntity<? extends Entity>> getEaters() {
    	List<LodgingEntity> lodgers =  getLodgers.getEntities(LodgingEntity.class,restaurant, meal, fromDay,edition, dinnerTime, dinnerEndTime);
    	Collections.sort(lodgers, new Comparator<LodgingEntity>(){
			public int compare(LodgingEntity o1, LodgingEntity o2) {
				return o1.getName().get("name").compareTo(o2.getName().get("name"));
			}
    	});
    	return Util.convertList(lodgers);
    }

    @Override
    public Date getTo() {
        return getToDay().getDate();
    }

    @Override
    public EditionDay getToDay() {
        return toDay;
    }

    @Override
    public Restaurant getRestaurant() {
        return restaurant;
    }


	/**
	 * Uses only restaurant and fromDay, a subset of what equals compares, so stays that are equal
	 * always hash alike.
	 */
	public int hashCode() {
		return restaurant.hashCode() + fromDay.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof RestaurantStay ) {
			RestaurantStay stay = (RestaurantStay)o;
			return stay.getRestaurant().equals(restaurant) && stay.getFromDay().equals(getFromDay()) && stay.getToDay().equals(getToDay()) && stay.getMeal().equals(meal) && stay.getDinnerTime()==dinnerTime && stay.getDinnerEndTime()==dinnerEndTime;
		} else {
			return false;
		}
	}

	@Override
	public Meal getMeal() {
		return meal;
	}
	public long getDinnerEndTime() {
		return dinnerEndTime;
	};

	@Override
	public long getDinnerTime() {
		return dinnerTime;
	}
	
	public boolean isSingleDay() {
		return fromDay.equals(toDay);
	}

	

  

}
