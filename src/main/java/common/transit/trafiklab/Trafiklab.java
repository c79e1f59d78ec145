/*
 * Queries the ResRobot web API for stops near a coordinate and for a stop's departure board, and
 * turns each JSON reply into simple public-field classes. Each public fetch method follows the
 * same steps. It builds a URL with its own key, fetches it through Util.fetchUrl, logs the request
 * and its timing, and strips '@' characters from the body. It then parses the body with a Gson
 * instance that has a custom deserializer registered. The deserializers turn either a JSON array
 * or a single object into a list, and a failed fetch makes the method return null.
 */
package common.transit.trafiklab;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import common.PasswordManager;
import common.Tuple;
import common.Util;
import common.log.Logga;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import modules.common.iface.Station;

public class Trafiklab {
	
	/**
	 * Key for the nearby-stops request, read once at class load from the resrobot password domain
	 * under the entry reseplanerare.
	 */
	private final static String TRAFIKLAB_KEY = PasswordManager.get(PasswordManager.PasswordDomain.resrobot).getData("reseplanerare");
	
	/**
	 * Parsed nearby-stops reply; StopLocation stays null when the reply has no StopLocation member
	 * or it is neither array nor object.
	 */
	public static class StationsInZone {
	    public List<StationsInZoneLocation> StopLocation;
	}
	
	/**
	 * One stop from the reply; id, coordinates and weight are all kept as raw strings, so callers
	 * convert them as needed.
	 */
	public static class StationsInZoneLocation {
	    public String id;
	    public String lon;
	    public String lat;
	    public String name;
	    public String weight;
	}
	
	/**
	 * Normalises StopLocation: an array is deserialized as a list, a single object becomes a
	 * one-element list, and anything else leaves the list null.
	 */
	public static class StationsInZoneResultDeserializer implements JsonDeserializer<StationsInZone> {

		@Override
		public StationsInZone deserialize(JsonElement json, Type typeOfT,
				JsonDeserializationContext context) throws JsonParseException {
			StationsInZone list = new StationsInZone();
			// The cast assumes the root is a JSON object; any other root throws
			// ClassCastException.
			JsonObject obj = (JsonObject)json;
			JsonElement transport = obj.get("StopLocation");
			if (transport != null) {
				if (transport.isJsonArray()) {
					list.StopLocation = context.deserialize(transport, new TypeToken<List<StationsInZoneLocation>>(){}.getType());
				} else if (transport.isJsonObject()) {
					StationsInZoneLocation location = context.deserialize(transport, StationsInZoneLocation.class);
					list.StopLocation = new ArrayList<>();
					list.StopLocation.add(location);
				}
			}
			return list;
		}
		
	}


	/**
	 * Placeholders in order: latitude, longitude, radius as an integer, key.
	 */
	private static final String stationsInZoneUrl = "https://api.resrobot.se/location.nearbystops.json?originCoordLat=%s&originCoordLong=%s&r=%d&key=%s";
	
	public static StationsInZone getStationsInZone(double lat, double lng, int radius) {
		// The coordinates become strings by concatenation, so 57.70 appears as 57.7 in the URL.
		String urlString = String.format(stationsInZoneUrl, ""+lat, ""+lng, radius, TRAFIKLAB_KEY);
		// Logs the same URL with the key replaced by asterisks.
		Logga.Debug("TrafikLab", "Fetching stations in zone: " + String.format(stationsInZoneUrl, ""+lat, ""+lng, radius, "***"));
		StationsInZone result = null;
		long start = System.currentTimeMillis();
		
		String responseString = null;
		int responseCode = 0;
		try {
			Tuple<Integer, String> response = Util.fetchUrl(urlString, "UTF-8");
			responseCode = response.getFirst();
			responseString = response.getSecond();
			// Removes every '@' character from the body, in names and values alike, before
			// parsing.
			responseString = responseString.replace("@", "");
		} catch (IOException e) {
			// After an IOException responseString is still null, so no parsing happens and the
			// method returns null.
			Logga.Crash(e);
		} finally {
			// Runs whether or not the fetch failed; responseCode is still 0 and the body null when
			// no response arrived.
			long end = System.currentTimeMillis();
			Logga.LogRequest(urlString, start, end, responseCode, responseString, null, "ResRobot", TRAFIKLAB_KEY);
		}
		
		if (responseString != null) {
			result = parseStationsInZoneResult(responseString);
		}
		return result;
	}

	private static StationsInZone parseStationsInZoneResult(String response) {
		GsonBuilder builder = new GsonBuilder();
		// Only the top-level object goes through the custom deserializer; the stop objects inside
		// use Gson's default field mapping.
		builder.registerTypeAdapter(StationsInZone.class, new StationsInZoneResultDeserializer());
		Gson gson = builder.create();
		StationsInZone result = gson.fromJson(response, StationsInZone.class);
		return result;
	}
	
	public static class GetDepartures {
		
	    public List<Departure> Departure;

	}
	
	public static class Product {
	    public String operatorCode;
	}

	public static class Departure {
	    public String transportNumber;
	    public String direction;
	    public String transportCategory;
	    public String time;
	    public String date;
	    public String rtTime;
	    public String rtDate;
		public Product Product;
		
		public String toString() {
			return "dir: " + direction;
		}

		public Station.Transport getTransport() {
			return Station.Transport.fromResRobot(transportCategory);
		}

		/**
		 * Joins date and time with a space and parses them as yyyy-MM-dd HH:mm:ss in the default
		 * time zone; a time without seconds makes parsing fail, which is rethrown unchecked.
		 */
		public Date getDate() {
			try {
				return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date + " " + time);
			} catch (ParseException e) {
				throw new RuntimeException("Could not parse date and time: " + date + " " + time);
			}
		}
	}
	
	/**
	 * Same normalisation as the stops deserializer, applied to the Departure member.
	 */
	public static class GetDeparturesResultDeserializer implements JsonDeserializer<GetDepartures> {

		@Override
		public GetDepartures deserialize(JsonElement json, Type typeOfT,
				JsonDeserializationContext context) throws JsonParseException {
			GetDepartures list = new GetDepartures();
			JsonObject obj = (JsonObject)json;
			JsonElement segments = obj.get("Departure");
			if (segments != null) {
				if (segments.isJsonArray()) {
					list.Departure = context.deserialize(segments, new TypeToken<List<Departure>>(){}.getType());
				} else if (segments.isJsonObject()) {
					Departure departure= context.deserialize(segments, Departure.class);
					list.Departure = new ArrayList<Departure>();
					list.Departure.add(departure);
				}
			} 
			return list;
		}
		
	}


	/**
	 * Separate key for the departure board, from the same password domain under the entry
	 * stolptidstabeller.
	 */
	private static final String TRAFIKLAB_STOLP_KEY = PasswordManager.get(PasswordManager.PasswordDomain.resrobot).getData("stolptidstabeller");
	private static final String tidtabellUrl = "https://api.resrobot.se/departureBoard.json?id=%d&key=%s";
	
	/**
	 * Same fetch, log, strip and parse sequence as getStationsInZone, using the stop id and the
	 * departure-board key.
	 */
	public static GetDepartures getDepartures(int resRobotId) {
		String urlString = String.format(tidtabellUrl, resRobotId, TRAFIKLAB_STOLP_KEY);
		Logga.Debug("TrafikLab", "Fetching departures: " + String.format(tidtabellUrl, resRobotId, "***"));
		GetDepartures result = null;
		long start = System.currentTimeMillis();
		
		String responseString = null;
		int responseCode = 0;
		try {
			Tuple<Integer, String> response = Util.fetchUrl(urlString, "UTF-8");
			responseCode = response.getFirst();
			responseString = response.getSecond();
			responseString = responseString.replace("@", "");
		} catch (IOException e) {
			Logga.Crash(e);
		} finally {
			long end = System.currentTimeMillis();
			Logga.LogRequest(urlString, start, end, responseCode, responseString, null, "ResRobot", TRAFIKLAB_STOLP_KEY);
		}
		
		if (responseString != null) {
			result = parseGetDeparturesResult(responseString);
		}
		return result;
	}

	private static GetDepartures parseGetDeparturesResult(String response) {
		GsonBuilder builder = new GsonBuilder();
		builder.registerTypeAdapter(GetDepartures.class, new GetDeparturesResultDeserializer());
		Gson gson = builder.create();
		GetDepartures result = gson.fromJson(response, GetDepartures.class);
		return result;
	}

	/**
	 * Fetches stops within radius 2000 of 57.70, 11.98, then the departures of the first stop,
	 * whose string id is converted with Util.toInt.
	 */
	public static void main(String[] args) {
		StationsInZone res = getStationsInZone(57.70, 11.98, 2000);
		getDepartures(Util.toInt(res.StopLocation.get(0).id));
	}
}
