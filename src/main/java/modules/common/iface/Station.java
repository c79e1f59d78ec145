/*
 * Declares a transit station with a name, coordinates and a ResRobot id. It also holds the
 * Location it serves, its distance and bearing from that location, its transport kinds and its
 * departures. isStale reports on those departures, and setDeparturesLastUpdated marks when they
 * were updated.
 */
package modules.common.iface;

import common.log.Logga;
import common.name.Name;

import java.util.List;

import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.StationImpl;

/**
 * Transit-stations, such as 'Lundbygatan' or 'Korsvägen'
 *
 */
public interface Station extends Entity {
	public Name getName();
	public String getNameString();

	public void setName(String name);

	public Location getLocation();

	public int getResRobotId();

	public double getLatitude();
	public double getLongitude();

	public int getDistanceToLocation();
	/**
	 * Unlike getDistanceToLocation, this measures an int distance to any EntityAddressWrapper.
	 */
	public int getDistance(EntityAddressWrapper entityAddressWrapper);
	
	public EntityAddressWrapper.Bearing getBearingToLocation();

	public List<Transport> getTransports();

	public StationImpl.Departures getDepartures();

	public void setDeparturesLastUpdated();
	public void setDepartures(StationImpl.Departures departures); 

	public boolean isStale();

	public static enum Transport {
		Bus,
		Tram,
		Train,
		Ferry,
		Subway,
		Other,
		;

		/**
		 * Maps a ResRobot transport code to a Transport by exact, case-sensitive string match. For
		 * example, "JRE" gives Train and "SLT" gives Tram. A null code or any code not listed is
		 * logged at debug level and gives Other, so the method never returns null.
		 */
		public static Transport fromResRobot(String transportType) {
			if("BLT".equals(transportType) || "BXB".equals(transportType)){
				return Bus;
			}
			if("SLT".equals(transportType)){
				return Tram;
			}
			// Six codes map to Train; adding a new rail code means extending this list.
			if("JAX".equals(transportType) || "JLT".equals(transportType) || "JRE".equals(transportType) || "JIC".equals(transportType) || "JPT".equals(transportType) || "JEX".equals(transportType)){
				return Train;
			}
			if("FLT".equals(transportType) || "FUT".equals(transportType)){
				return Ferry;
			}
			if("ULT".equals(transportType)){
				return Subway;
			}
			Logga.Debug("Transit", "Could not understand transportType: " + transportType);
			return Transport.Other;
		}
	}
}
