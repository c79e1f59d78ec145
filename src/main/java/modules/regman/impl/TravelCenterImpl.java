/*
 * Extends a location with the set of arrival methods a travel center offers, kept in a JSON
 * column. The set is read once in the constructor. setArrivalMethods replaces it as a whole,
 * writing the JSON before it updates the field.
 */
package modules.regman.impl;

import com.google.gson.reflect.TypeToken;

import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.name.Name;

import db.DataSet;

import java.util.HashSet;
import java.util.Set;

import modules.common.EntityTable;
import modules.common.iface.Location;
import modules.common.impl.LocationImpl;
import modules.regman.TravelCenter;

@EntityTable("regman.travelcenters")
@Cached(Taints.location)
@Taint(Taints.location)
public class TravelCenterImpl extends LocationImpl implements TravelCenter {

    private static final long serialVersionUID = 8496850202669696618L;

    private Set<ArrivalMethod> arrivalMethods;

    public TravelCenterImpl(DataSet rs) {
        super(rs);

        // Passes a fresh empty HashSet as the default, and a TypeToken that carries the generic
        // Set of ArrivalMethod type to Gson.
        arrivalMethods = rs.deserializeJson("arrivalMethods", new HashSet<ArrivalMethod>(), new TypeToken<Set<ArrivalMethod>>(){}.getType());
    }

    @Override
    public Set<ArrivalMethod> getArrivalMethods() {
        return arrivalMethods;
    }

    @Override
    public void setArrivalMethods(Set<ArrivalMethod> methods) {
        setJson("regman.travelCenters", "arrivalMethods", methods);
        // Copies the argument, so later changes the caller makes to its own set do not alter the
        // stored field.
        this.arrivalMethods = new HashSet<ArrivalMethod>(methods);
    }

    @Override
    public Location getLocation() {
        // Delegates to the parent's location, so the parent must exist for this to succeed.
        return getParent().getLocation();
    }

    @Override
    public Name getName() {
        return super.getName();
    }

}
