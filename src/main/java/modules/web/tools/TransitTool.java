/*
 * Provides transit information for a location: nearby stations sorted by distance, departures for
 * a station as an object or JSON, and a static map image address. The map marks the location in
 * gray and the given stations in blue, numbered from 1 in list order, so passing the list from
 * getStations numbers them nearest first.
 */
package modules.web.tools;

import com.google.gson.Gson;

import common.transit.TransitManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import modules.EntityFactory;
import modules.common.iface.Location;
import modules.common.iface.Station;
import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.StationImpl;

public class TransitTool
{
	public static List<Station> getStations(Location location)
	{
		List<Station> stations = StationImpl.getByLocation(location);
		
		// Sorts the looked-up list in place, nearest station first, by the difference of the
		// integer distances.
		Collections.sort(stations, new Comparator<Station>() {
			@Override
			public int compare(Station adam, Station eve) {
				return adam.getDistanceToLocation() - eve.getDistanceToLocation(); 
			}
		});
		
		return stations;
	}
	
	public static StationImpl.Departures getDepartures(int stationId)
	{
		Station station = EntityFactory.get(stationId, StationImpl.class);
		return TransitManager.me().getDepartures(station);
	}

	public static String getDeparturesJson(int stationId)
	{
		StationImpl.Departures d =  getDepartures(stationId);
		// Returns null rather than a JSON literal when no departures are available.
		if (d == null) return null;
		return new Gson().toJson(d);
	}
	public static String getTransitMapUrl(Location location,
			List<Station> stations, int width, int height)
	{
		String url = "http://maps.googleapis.com/maps/api/staticmap?";
		// Scale 2 doubles the pixel density, so for example 300x200 yields a 600x400 image.
		url += "scale=2&size="+width+"x"+height;// retina=enabled
		url += "&visual_refresh=true";
		url += "&sensor=false";
		url += "&key=YOUR_GOOGLE_MAPS_API_KEY";
		
		EntityAddressWrapper eaw = new EntityAddressWrapper(location);
		// The location's marker uses "." as its label, so it is distinguishable from the numbered
		// station markers.
		url += getMarkerParam(".", "gray", eaw.getLatitude(), eaw.getLongitude());
		
		// Add a marker for every stations here
		int label = 1;
		for(Station station : stations){
			url += getMarkerParam(""+(label++), "blue", station.getLatitude(), station.getLongitude());
		}
		
		return url;
	}
	
	private static String getMarkerParam(String label, String color,
			double latitude, double longitude)
	{
		// "%7C" is the URL-encoded "|" that separates the style, the label and the coordinates
		// within a single markers parameter.
		return "&markers=color:" + color + "%7Clabel:" + label
				+ "%7C" + latitude + "," + longitude;
	}
}
