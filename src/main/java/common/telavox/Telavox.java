/*
 * Fetches the call list of one Telavox account over HTTP with a Jersey client. fetchCallList logs
 * in with the credentials as query parameters and attaches the cookies from the login response to
 * the calls request and to the logout request. It returns the calls mapped from JSON. The steps
 * must run in the order login, getCalls, logout, because the later two requests are authenticated
 * only by the cookies from the first.
 */
package common.telavox;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.DefaultClientConfig;

import common.Util;
import common.log.Logga;
import common.mail.Mailgun;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.NewCookie;

public class Telavox {
	
	/**
	 * One call entry as mapped from the response JSON; the poller parses dateTimeISO and reads
	 * number and duration.
	 */
	public static class TelavoxCall {
		public String datetime;
		public String dateTimeISO;
		public String number;
		public int duration;
	}
	
	/**
	 * Calls grouped by direction, each list filled from the matching array in the response.
	 */
	public static class CallsResponse {
		public List<TelavoxCall> incoming;
		public List<TelavoxCall> outgoing;
		public List<TelavoxCall> missed;
	}
	
	public static CallsResponse fetchCallList(String username, String password) {
		// The client is created per fetch with the JSON provider nested in Mailgun for mapping
		// responses.
		Client client = Client.create(new DefaultClientConfig(Mailgun.InternalJsonProvider.class));
		// Both the connect and read timeouts are 30 seconds.
		client.setConnectTimeout(30000);
		client.setReadTimeout(30000);
		try {
			List<NewCookie> cookies = login(client, username, password);
			CallsResponse calls = getCalls(client, cookies);
			logout(client, cookies);
			return calls;
		} catch (UniformInterfaceException uie) {
			Logga.Crash(uie);
			ClientResponse r = uie.getResponse();
			try {
				String content = Util.readStream(r.getEntityInputStream());
				System.out.println(content);
			} catch (IOException e) {
				Logga.Crash(e);
			}

			// On an error status, the response body is printed and null is returned instead of
			// calls.
			return null;
		}
	}
	
	private static List<NewCookie> login(Client client, String username, String password) {
		ClientResponse cr = client.resource("https://api.telavox.se/auth/login")
		.queryParam("username", username)
		.queryParam("password", password)
		.get(ClientResponse.class);
		// The login response status is not checked; its cookies are returned as they are.
		return cr.getCookies();
	}
	
	private static CallsResponse getCalls(Client client, List<NewCookie> cookies) throws UniformInterfaceException {
		WebResource res = client.resource("https://api.telavox.se/calls");
		WebResource.Builder b = res.getRequestBuilder();
		for (NewCookie nc : cookies)
			b = b.cookie(nc);
		return b.get(CallsResponse.class);
	}
	
	private static void logout(Client client, List<NewCookie> cookies) {
		WebResource res = client.resource("https://api.telavox.se/auth/logout");
		WebResource.Builder b = res.getRequestBuilder();
		for (NewCookie nc : cookies)
			b = b.cookie(nc);
		// The logout response is read into a Map and discarded.
		b.get(Map.class);
	}
}
