/*
 * Looks up the time zone for a coordinate pair through the Google Time Zone web service, using a
 * Jersey client with 30-second connect and read timeouts and the googlemaps key. A local task
 * calls fetch, which reads a Guava LoadingCache keyed by the exact latitude and longitude and
 * holding up to 100,000 entries. Only a miss triggers an HTTP GET. A failed load mails the
 * developer address and returns null, and because Guava does not cache failed loads, the next call
 * for that point tries again.
 */
package common.geocode;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.DefaultClientConfig;

import common.PasswordManager;
import common.mail.Mailer;
import common.mail.Mailgun;
import common.task.Local;
import common.task.ObjectResult;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskResult;

import java.io.Serializable;
import java.util.concurrent.ExecutionException;

import com.google.common.util.concurrent.UncheckedExecutionException;

import modules.common.impl.EntityAddressWrapper.GoogleTimeZoneResult;

public class GoogleTimeZoneAPI {
	private static String apikey;
	private static Client client;

	static {
		DefaultClientConfig conf = new DefaultClientConfig(Mailgun.InternalJsonProvider.class);
		client = Client.create(conf);
		client.setConnectTimeout(30000);
		client.setReadTimeout(30000);

		apikey = PasswordManager.get(PasswordManager.PasswordDomain.googlemaps).getPassword();
	}

	/**
	 * Cache key. Equality compares the bit patterns of the doubles, so 0.0 and -0.0 are different
	 * keys while NaN equals NaN; hashCode uses the same bits, which keeps the two consistent.
	 */
	public static class LatLng implements Serializable {
		private static final long serialVersionUID = -316524099450139105L;
		public final double lat, lng;

		public LatLng(double lat, double lng) {
			this.lat = lat;
			this.lng = lng;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			long temp;
			temp = Double.doubleToLongBits(lat);
			result = prime * result + (int) (temp ^ (temp >>> 32));
			temp = Double.doubleToLongBits(lng);
			result = prime * result + (int) (temp ^ (temp >>> 32));
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			LatLng other = (LatLng) obj;
			if (Double.doubleToLongBits(lat) != Double.doubleToLongBits(other.lat))
				return false;
			if (Double.doubleToLongBits(lng) != Double.doubleToLongBits(other.lng))
				return false;
			return true;
		}
	}

	@Local
	public static class GetTimeZoneFromGoogleTask extends Task {
		private static final long serialVersionUID = 8689862348748624329L;
		private double lat, lng;

		public GetTimeZoneFromGoogleTask(double lat, double lng) {
			this.lat = lat;
			this.lng = lng;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception {
			GoogleTimeZoneResult result = fetch(lat, lng);
			return new ObjectResult(result);
		}
	}

	/**
	 * Past 100,000 entries the cache evicts older ones, which are loaded again on their next
	 * request.
	 */
	private static LoadingCache<LatLng, GoogleTimeZoneResult> cache = CacheBuilder.newBuilder().maximumSize(100_000)
			.build(new CacheLoader<LatLng, GoogleTimeZoneResult>() {
				@Override
				public GoogleTimeZoneResult load(LatLng key) throws Exception {
					WebResource webResource = client.resource("https://maps.googleapis.com/maps/api/timezone/json");
					String location = key.lat + "," + key.lng;
					// The timestamp is the current Unix time in seconds when the point is first
					// loaded; later calls get that cached answer whatever the current time is.
					String timestamp = "" + System.currentTimeMillis() / 1000;
					return webResource.queryParam("location", location).queryParam("timestamp", timestamp).queryParam("key", apikey)
							.get(GoogleTimeZoneResult.class);
				}
			});

	/**
	 * Synchronized, so only one lookup runs at a time, and any HTTP load happens inside the lock.
	 */
	private static synchronized GoogleTimeZoneResult fetch(double lat, double lng) {
		try {
			return cache.get(new LatLng(lat, lng));
		} catch (ExecutionException | UncheckedExecutionException e) {
			// The exception thrown by the loader arrives wrapped, so its cause supplies the
			// message for the mail subject.
			Throwable t = e.getCause();
			Mailer m = Mailer.me();
			m.sendMail("TimeZone problem: " + t.getMessage(), "Tried to fetch timezone for " + lat + "," + lng + " \n\n ", "developer@mail.example", "Developer",
					"noreply@mail.example", "Notifier");
			return null;
		}
	}
}
