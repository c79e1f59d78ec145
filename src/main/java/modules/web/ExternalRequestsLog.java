package modules.web;

import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.filter.ClientFilter;

import common.Util;
import common.cache.NoCache;

import db.Query;
import db.q.NoSync;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Logs calls to outside services in public.externalRequestsLog, as RequestsLog does for the own
 * pages. Logga's DatabaseLoggaHandler writes through here, so nothing here logs through Logga:
 * failures go to stderr only.
 */
public class ExternalRequestsLog {

	@NoCache
	@NoSync
	private static final Query query_add = new Query(ExternalRequestsLog.class, 1, "INSERT INTO public.externalRequestsLog"
			+ " (url, requestDate, responseDate, responseStatus, responseSnippet, payload, tag, apikey)"
			+ " VALUES ('%s', %d, %d, %d, '%s', '%s', '%s', '%s')");

	public static void add(String url, long requestDate, long responseDate, int status, String responseSnippet, String payload, String tag, String apikey) {
		try {
			query_add.executeQuery(Util.coalesce(url, ""), requestDate, responseDate, status, Util.coalesce(responseSnippet, ""), Util.coalesce(payload, ""),
					Util.coalesce(tag, ""), Util.coalesce(apikey, ""));
		} catch (Exception e) {
			System.err.println("ExternalRequestsLog: could not log " + url + ": " + e);
		}
	}

	/**
	 * A filter for a Jersey client that logs each call with the given tag: URL with method, times,
	 * status, the answer (which is read into memory and handed on) and the request entity.
	 */
	public static ClientFilter getJerseyClientFilter(final String tag) {
		return new ClientFilter() {
			@Override
			public ClientResponse handle(ClientRequest request) throws ClientHandlerException {
				long start = System.currentTimeMillis();
				String payload = request.getEntity() == null ? "" : request.getEntity().toString();
				ClientResponse response;
				try {
					response = getNext().handle(request);
				} catch (ClientHandlerException e) {
					add(request.getMethod() + " " + request.getURI(), start, System.currentTimeMillis(), 0, e.toString(), payload, tag, "");
					throw e;
				}
				String body = "";
				if (response.hasEntity()) {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					try {
						Util.copyStream(response.getEntityInputStream(), bytes);
						body = bytes.toString("UTF-8");
					} catch (IOException e) {
						body = e.toString();
					}
					response.setEntityInputStream(new ByteArrayInputStream(bytes.toByteArray()));
				}
				add(request.getMethod() + " " + request.getURI(), start, System.currentTimeMillis(), response.getStatus(), body, payload, tag, "");
				return response;
			}
		};
	}
}
