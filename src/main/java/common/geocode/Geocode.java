/*
 * Geocodes address strings through the Google geocoder, run as a local task that wraps the result
 * in an ObjectResult. Each address is lower-cased with the translation locale and trimmed, then
 * looked up in an in-memory map that keeps every result, null included, for the life of the
 * process. Only misses reach the API. Each API call is recorded in ExternalRequestsLog, and
 * statuses other than OK and ZERO_RESULTS send a mail with the full response.
 */
package common.geocode;

import com.google.code.geocoder.Geocoder;
import com.google.code.geocoder.GeocoderRequestBuilder;
import com.google.code.geocoder.model.GeocodeResponse;
import com.google.code.geocoder.model.GeocoderAddressComponent;
import com.google.code.geocoder.model.GeocoderRequest;
import com.google.code.geocoder.model.GeocoderResult;
import com.google.code.geocoder.model.GeocoderStatus;
import com.google.code.geocoder.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import common.PasswordManager;
import common.mail.Mailer;
import common.task.Local;
import common.task.ObjectResult;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;
import common.translation.TranslationManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import modules.common.impl.EntityAddressWrapper.GeocodeResult;
import modules.web.ExternalRequestsLog;

public class Geocode {
	private static Geocoder geocoder;
	private static Gson gson;

	static {
		// The key and the optional baseUrl are read once, when the class loads.
		final String apikey = PasswordManager.get(PasswordManager.PasswordDomain.googlemaps).getPassword();
		// A baseUrl in the googlemaps entry takes the place of Google's address (a stand-in).
		final String baseUrl = PasswordManager.get(PasswordManager.PasswordDomain.googlemaps).getData("baseUrl");
		geocoder = new Geocoder() {
			// Forces HTTPS and appends the API key to every request
			@Override
			protected GeocodeResponse request(Gson gson, String urlString) throws IOException {
				urlString = urlString.replace("http://", "https://");
				urlString += "&key=" + apikey;
				// This runs after the http-to-https rewrite, so the https host string it looks for
				// is already present.
				if (baseUrl != null)
					urlString = urlString.replace("https://maps.googleapis.com", baseUrl);
				return super.request(gson, urlString);
			}
		};
		gson = new GsonBuilder().setPrettyPrinting().create();
		// The field below has no initializer, so this assignment is the value it keeps.
		cache = new HashMap<>();
	}

	/**
	 * Entries are never removed, and null results are cached as well, so an address that failed
	 * once keeps returning null until restart.
	 */
	private static Map<String, GeocodeResult> cache;

	@Local
	public static class GeocodeTask extends Task {
		private static final long serialVersionUID = 5017804116655295607L;
		private String address;

		public GeocodeTask(String address) {
			this.address = address;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			GeocodeResult result = geocode(address);
			return new ObjectResult(result);
		}
	}

	/**
	 * Synchronized, so lookups and API calls are serialized and the map is only touched under the
	 * lock. For example, "  Main St " and "MAIN ST" both become "main st" and share one entry.
	 */
	private static synchronized GeocodeResult geocode(String address) throws IOException {
		address = address.toLowerCase(TranslationManager.getLocale()).trim();
		if (cache.containsKey(address))
			return cache.get(address);
		GeocodeResult result = doGeocode(address);
		cache.put(address, result);
		return result;
	}

	private static GeocodeResult doGeocode(String address) throws IOException {
		// Results are requested in English, with the region set to "mt".
		GeocoderRequest geocoderRequest = new GeocoderRequestBuilder().setRegion("mt").setAddress(address)
				.setLanguage("en").getGeocoderRequest();

		long start = System.currentTimeMillis();
		GeocodeResponse geocoderResponse = geocoder.geocode(geocoderRequest);
		// A null response returns null before anything is logged.
		if (geocoderResponse == null)
			return null;
		GeocoderStatus status = geocoderResponse.getStatus();
		// OK is logged as 200; every other status, ZERO_RESULTS included, is logged as 500.
		ExternalRequestsLog.add("Geocode " + address, start, System.currentTimeMillis(), status == GeocoderStatus.OK ? 200 : 500, "", "", "Geocode",
				"none");
		if (status == GeocoderStatus.OK) {
			// Only the first result is used.
			GeocoderResult geoResult = geocoderResponse.getResults().get(0);
			LatLng location = geoResult.getGeometry().getLocation();
			GeocodeResult result = new GeocodeResult();
			result.latitude = location.getLat().doubleValue();
			result.longitude = location.getLng().doubleValue();
			result.accuracy = geoResult.getGeometry().getLocationType();
			// If several components are postal codes, the last one wins; with none, postal stays
			// unset.
			for (GeocoderAddressComponent component : geoResult.getAddressComponents()) {
				if (component.getTypes().contains("postal_code")) {
					result.postal = component.getLongName();
				}
			}
			return result;
		}
		if (status == GeocoderStatus.ZERO_RESULTS)
			return null;

		// The response is mailed as pretty-printed JSON, and the caller still gets null.
		Mailer m = Mailer.me();
		m.sendMail("Geocoding problem: " + status,
				"Tried to geocode address: " + address + " \n\n " + "Complete response: " + gson.toJson(geocoderResponse), "developer@mail.example",
				"Developer", "noreply@mail.example", "Notifier");
		return null;
	}

	public static void main(String[] args) {
	}
}
