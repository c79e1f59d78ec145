/*
 * Registers a match with the Graph API in two stages: createAppLink creates an app link host
 * carrying iOS and Android deep links for the match and fetches its canonical URL, then
 * createObject posts a match Open Graph object whose og:url is that URL. The app link calls use a
 * raw HttpURLConnection with Gson parsing, while the object call uses a Jersey client configured
 * with a JSON provider. Results are only printed to the console; createObject returns nothing.
 */
package modules.web.app;

import com.google.gson.Gson;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import common.Util;
import common.mail.Mailgun;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.ws.rs.core.MediaType;

public class OpenGraphUtil {

	public static class ObjectResponse {
		public String id;
	}

	public static void createObject(int matchId) {

		// createAppLink returns null after an I/O or encoding failure, and reading canonical_url
		// below then throws NullPointerException.
		AppLinkResponse appLink = createAppLink(matchId);

		try {
			DefaultClientConfig conf = new DefaultClientConfig(
					Mailgun.InternalJsonProvider.class);
			Client client = Client.create(conf);
			// Both timeouts are 30 seconds, given in milliseconds.
			client.setConnectTimeout(30000);
			client.setReadTimeout(30000);
			String access_token = "<ACCESS_TOKEN>";

			WebResource webResource = client
					.resource("https://graph.facebook.com/app/objects/tournamentapp:match");
			MultivaluedMapImpl formData = new MultivaluedMapImpl();
			formData.add("access_token", access_token);
			// The object field is a JSON string built by concatenation; the match id appears in
			// the title and description, and the coordinates are fixed at zero.
			formData.add(
					"object",
					"{\"og:title\":\"!!The match :// "
							+ matchId
							+ "\",\"fb:app_id\":\"<APP_ID>\",\"og:description\":\"The match "
							+ matchId
							+ " description\",\"og:url\":\""
							+ appLink.canonical_url
							+ "\",\"place:location:latitude\":0,\"place:location:longitude\":0}");

			System.err.println(formData.get("object"));

			ClientResponse response = webResource
					.type(MediaType.APPLICATION_FORM_URLENCODED).post(
							ClientResponse.class, formData);

			// The reply body is parsed as JSON into ObjectResponse, which keeps only the id.
			ObjectResponse objectResponse = response
					.getEntity(ObjectResponse.class);
			System.err.println("OR:" + objectResponse.id);
		} finally {
		}
	}

	public static class AppLinkResponse {
		public String id;
		public String canonical_url;
	}

	/**
	 * Makes two calls: a form POST that creates the link host, whose JSON id is then used in a GET
	 * asking for canonical_url; resp is replaced by the second reply, so the returned object comes
	 * from the GET.
	 */
	public static AppLinkResponse createAppLink(int matchId) {
		String access_token = "<ACCESS_TOKEN>";
		String name = "Match_" + matchId;
		int iosId = 0;
		String iosName = "Tournament App";
		String iosUrl = "tournamentapp://match/" + matchId;
		String androidUrl = "tournamentapp://match/" + matchId;
		String androidPackage = "com.example.tournamentapp";
		String androidName = "Tournament App";
		try {
			// Web
			String web = URLEncoder.encode("{'should_fallback' : false,}",
					"UTF-8");
			// iOS
			String ios = URLEncoder.encode("[{'url' : '" + iosUrl
					+ "','app_store_id' : " + iosId + ", 'app_name' : '"
					+ iosName + "',},]", "UTF-8");
			// Android
			String android = URLEncoder
					.encode(" [{'url' : '" + androidUrl + "','package' : '"
							+ androidPackage + "', 'app_name' : '" + androidName
							+ "',},]", "UTF-8");

			// The ios, android and web values were URL-encoded above because the body is form
			// data; access_token and name are appended as they are.
			URL url = new URL("https://graph.facebook.com/app/app_link_hosts");
			String content = "access_token=" + access_token + "&name=" + name
					+ "&ios=" + ios + "&android=" + android + "&web=" + web;
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			// Connecting may take up to 10 seconds and reading up to 60.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(60000);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			connection.setUseCaches(false);
			DataOutputStream out = new DataOutputStream(
					connection.getOutputStream());
			out.writeBytes(content);
			out.flush();
			out.close();
			// For an HTTP error status getInputStream throws IOException, which reaches the catch
			// below and makes the method return null.
			InputStream response = connection.getInputStream();
			String body = Util.readStream(response);
			System.out.println(body);
			AppLinkResponse resp = new Gson().fromJson(body,
					AppLinkResponse.class);
			System.err.println(resp.id);

			String resourceUrl = "https://graph.facebook.com/" + resp.id
					+ "?access_token=" + access_token
					+ "&fields=canonical_url";
			response = Util.fetchUrlStream(resourceUrl, "UTF-8");
			resp = new Gson().fromJson(new InputStreamReader(response),
					AppLinkResponse.class);
			response.close();
			return resp;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Runs the whole registration for match id 13.
	 */
	public static void main(String[] args) {
		createObject(13);
	}
}
