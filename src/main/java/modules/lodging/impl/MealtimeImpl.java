/*
 * Holds one meal sitting of a lodging entity, fixed at construction: the day, meal, restaurant and
 * start and end times, with getters only. Equality and hashing use everything except the lodging
 * entity, so two sittings for different entities at the same meal, place and time count as equal.
 */
package modules.lodging.impl;

import modules.cup.iface.EditionDay;
import modules.lodging.iface.LodgingEntity;
import modules.lodging.iface.Meal;
import modules.lodging.iface.Mealtime;
import modules.lodging.iface.Restaurant;

public class MealtimeImpl implements Mealtime {
	private EditionDay day;
	private long dinnerEndTime;
	private long dinnerTime;
	private Meal meal;
	private Restaurant restaurant;
	private LodgingEntity le;
	
	public MealtimeImpl(EditionDay day,long dinnerEndTime,long dinnerTime,
			Meal meal,Restaurant restaurant, LodgingEntity le){
		this.day = day;
		this.dinnerEndTime = dinnerEndTime;
		this.dinnerTime = dinnerTime;
		this.meal = meal;
		this.restaurant = restaurant;
		this.le = le;
	}
	
	public EditionDay getDay() {
		return day;
	}

	public long getDinnerEndTime() {
		return dinnerEndTime;
	}

	public long getDinnerTime() {
		return dinnerTime;
	}

	public Meal getMeal() {
		return meal;
	}

	public Restaurant getRestaurant() {
		return restaurant;
	}

	public LodgingEntity getLodgingEntity() {
		return le;
	}
	
	/**
	 * Equal only to another MealtimeImpl with equal day, times, meal and restaurant; the lodging
	 * entity is deliberately not compared.
	 */
	public boolean equals(Object o){
		if(o instanceof MealtimeImpl){
			MealtimeImpl mt = (MealtimeImpl)o;
			return mt.day.equals(day) && 
					mt.dinnerEndTime == dinnerEndTime &&
					mt.dinnerTime == dinnerTime &&
					mt.meal.equals(meal) &&
					mt.restaurant.equals(restaurant); 
		}
		return false;
	}
	
	/**
	 * The hash string joins the fields with no separator, so times 1 and 23 read the same as 12
	 * and 3; such collisions only cost speed, because equals still tells them apart.
	 */
	public int  hashCode (){
		return ("Mealtime:" + day.getDay() +  dinnerTime + dinnerEndTime + meal.getId() + restaurant.getId()).hashCode();
	}
}
