/*
 * Groups one location variable and one time variable under a shared name. Exactly one of the
 * create methods must run first, because setDuration and setResources forward to these fields and
 * fail on null.
 */
package algorithm.jacop.cupman;

import algorithm.jacop.core.IntervalDomain;
import algorithm.jacop.core.Store;

import common.ProgressListener;

import java.util.Map;

import modules.schedule.iface.Arena;

public class ScheduleVariables
{
    public LocationVariable locationVariable;
    public TimeVariable timeVariable;
    
    public String name;
    
    public ScheduleVariables(String name)
    {
        this.name = name;
    }

    /**
     * Free location values run from 0 to locationDomainSize - 1, e.g. a size of 4 allows 0..3,
     * which must be keys in arenas.
     */
    public void createFreeVariables(Store store, int locationDomainSize, Map<Integer, Arena> arenas)
    {
        locationVariable = new LocationVariable(this, arenas, store, name, new IntervalDomain(0, locationDomainSize - 1));
        timeVariable = new TimeVariable(this, store, name);
    }
    
    /**
     * Both bounds equal the given value, so each variable starts as a single value and search
     * cannot move it.
     */
    public void createFixedVariables(Store store, int fixedTime, int fixedLocation, Map<Integer, Arena> arenas)
    {
        locationVariable = new LocationVariable(this, arenas, store, name, new IntervalDomain(fixedLocation, fixedLocation));
        timeVariable = new TimeVariable(this, store, name, fixedTime);
    }
    
    public void setDuration(int duration)
    {
        timeVariable.setDuration(duration);
    }
    
    /**
     * No-op in the base group; MatchVariables overrides it to write solved values back.
     */
    public void manifest(ProgressListener progressListener)
    {
    }

    public void setResources(int resources)
    {
        locationVariable.setResources(resources);
    }

}
