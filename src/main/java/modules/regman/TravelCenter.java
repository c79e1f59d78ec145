/*
 * A location that also holds a readable and replaceable set of arrival methods.
 */
package modules.regman;

import java.util.Set;

import modules.common.iface.Location;
import modules.regman.impl.ArrivalMethod;

public interface TravelCenter extends Location
{
    public Set<ArrivalMethod> getArrivalMethods();

    public void setArrivalMethods(Set<ArrivalMethod> arrivalMethods);
}
