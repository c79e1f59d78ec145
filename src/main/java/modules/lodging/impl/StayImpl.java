/*
 * A lodging stay covering the edition days from one day to another at a lodging. It answers who
 * lodged there, meaning entities whose lodging alternative's day interval contains both end days.
 * It also lists the days in the range through cached SQL queries. Equality, hashing and ordering
 * depend on the lodging and on the start and end days.
 */
package modules.lodging.impl;

import common.Util;
import common.cache.Cached;
import common.cache.Taints;

import db.Query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import modules.common.iface.Entity;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.lodging.iface.Lodging;
import modules.lodging.iface.LodgingEntity;
import modules.lodging.iface.Stay;

public class StayImpl implements Stay{

	/**
	 * Placeholders run lodging, from day, to day, edition; from and to are each tested against the
	 * alternative's start and end day indexes.
	 */
	@Cached({Taints.lodging,Taints.location})
	public static final Query getLodgers = new Query(StayImpl.class,0,"SELECT DISTINCT le.* FROM lodging.entityView_lodgingEntities AS le, \n" +
			"						  lodging.rel_dormLodgings AS dl, \n" +
			"						  lodging.dorms AS d,\n" +
			"						  regman.lodgingAlternatives AS la\n" +
			"		WHERE dl.entityId = le.id \n" +
			"			AND dl.dormid = d.id \n" +
			"			AND d.lodgingId = %d\n" +
			"			AND le.lodgingAlternativeId = la.id\n" +
			"			AND (cm.in_editionDayInterval(%d,la.startDayIndex,la.endDayIndex) \n" +
			"			AND cm.in_editionDayInterval(%d,la.startDayIndex,la.endDayIndex))\n" +
			"			AND d.editionId = %d\n \n");

	/**
	 * Returns the edition days from the first argument to the second inclusive, restricted to the
	 * edition.
	 */
	public static final Query getDays = new Query(StayImpl.class,2,"SELECT * FROM cm.entityView_editionDays WHERE cm.isDaySameOrAfter(id,%d) AND cm.isDaySameOrBefore(id,%d) AND editionId = %d");
    
	private EditionDay from, to;
    private Edition edition;
    private Lodging lodging;

    public StayImpl(EditionDay from, EditionDay to,
            Edition edition, Lodging lodging) {
        this.from = from;
        this.to = to;
        this.edition = edition;
        this.lodging = lodging;
    }

    @Override
    public Date getFrom() {
        return getFromDay().getDate();
    }

    @Override
    public EditionDay getFromDay() {
        return from;
    }

    @Override
    public List<LodgingEntity<? extends Entity>> getLodgers() {
    	// The loop copies each element into a list of the wildcard type the interface demands.
    	List<LodgingEntity> lodgers =  getLodgers.getEntities(LodgingEntity.class,lodging,from,to,edition);
    	List<LodgingEntity<? extends Entity>> l = new ArrayList<LodgingEntity<? extends Entity>>();
    	for(LodgingEntity e: lodgers){
    		l.add(e);
    	}
    	return l;
    }

    @Override
    public Date getTo() {
        return getToDay().getDate();
    }

    @Override
    public EditionDay getToDay() {
        return to;
    }

    @Override
    public Lodging getLodging() {
        return lodging;
    }


	public int hashCode() {
		// A null lodging is replaced by the string "null" before hashing, so stays without a
		// lodging still hash; from also appears in equals, which keeps the two consistent.
		return Util.coalesce(new Serializable[]{lodging, "null"}).hashCode() + from.hashCode();
	}

	@Override
	public boolean equals(Object object) {
		if (object instanceof Stay) {
			Stay stay = (Stay)object;
            // Util.equals handles the lodging, and the days are compared by their dates rather
            // than as EditionDay objects.
            return Util.equals(stay.getLodging(), lodging) && stay.getTo().equals(getTo()) && stay.getFrom().equals(getFrom()) ;
		} else {
			return false;
		}
	}

	@Override
	public List<EditionDay> getDays() {
		return getDays.getEntities(EditionDay.class,from,to,edition);
	}

	/**
	 * Orders stays by end-day index only; a result of zero means the same end day even when the
	 * start days differ.
	 */
	public int compareTo(Stay o) {
        return getToDay().getIndex() - o.getToDay().getIndex();
	}
}
