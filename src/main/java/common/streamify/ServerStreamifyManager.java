/*
 * Carries out the Streamify operations as HTTP calls to a fixed API host through one shared Jersey
 * client. The static block sets that client up once, with JSON support, timeouts and a
 * request-logging filter. Most calls start from baseResource, which adds the cup's stored API key
 * as an access_token query parameter. Broadcast start and finish post a text transition and update
 * the match video's settings. The two post methods log failures and return null, while put, remove
 * and finish let request exceptions reach the caller. createToken authenticates with the user's
 * name and password instead of a stored key.
 */
package common.streamify;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.DefaultClientConfig;

import common.Util;
import common.log.Logga;
import common.mail.Mailgun;

import java.io.IOException;

import javax.ws.rs.core.MediaType;

import modules.cup.iface.Cup;
import modules.cup.iface.Match;
import modules.web.ExternalRequestsLog;
import modules.web.api.ApiConsumerImpl;
import modules.web.website.iface.StreamifyStream;
import modules.web.website.iface.Video;

public class ServerStreamifyManager extends StreamifyManager {

	private static Client client;
	static {
		DefaultClientConfig conf = new DefaultClientConfig(Mailgun.InternalJsonProvider.class);
		client = Client.create(conf);
		// Both timeouts are in milliseconds, so 30*1000 is 30 seconds for connecting and 30
		// seconds for each read.
		client.setConnectTimeout(30*1000);
		client.setReadTimeout(30*1000);
		client.addFilter(ExternalRequestsLog.getJerseyClientFilter("streamify"));
	}
	
	public static WebResource baseResource(Cup cup) {
		String url = String.format("%s","https://api.streamingbolaget.se");
		// Each call builds a new WebResource. When the cup's key changes through setApiKey, the
		// next request uses the new key.
		return client.resource(url).queryParam("access_token", getApiKey(cup));
	}

	public static String getApiKey(Cup cup) {
		return ApiConsumerImpl.getStreamify(cup).getApiKey();
	}

	public static void setApiKey(Cup cup, String apiKey) {
		ApiConsumerImpl.getStreamify(cup).setApiKey(apiKey);
	}

	/**
	 * The value read as the subdomain is the endpoint stored on the cup's Streamify consumer.
	 */
	public static String getSubDomain(Cup cup) {
		return ApiConsumerImpl.getStreamify(cup).getEndPoint();

	}

	public static void setSubDomain(Cup cup, String subDomain) {
		ApiConsumerImpl.getStreamify(cup).setEndPoint(subDomain);
	}

	
	@Override
	public void startBroadcast(Cup cup, Match m) {
		Video v = Streamify.getLivestreamVideo(m);
		if (v != null) {
			boolean videoIsLive = v.getSetting(Video.Settings.IS_LIVE).isTrue();
			// Only a video that is not yet live triggers a request, so calling this twice for the
			// same match posts once.
			if (!videoIsLive) {
				String liveStreamId = v.getVideoId();
				// The flags are set before the request. If the post fails, the video stays marked
				// live, and later calls skip it because of the check above.
				v.getSetting(Video.Settings.IS_LIVE).set(true);
				v.getSetting(Video.Settings.HAS_CONTENT).set(true);
				try {
					baseResource(cup).path("live/broadcast/"+liveStreamId+"/transition").type(MediaType.TEXT_PLAIN).post("liveStarting");
				} catch (Exception e) {
					// The error is wrapped with the stream id for the crash log and not rethrown,
					// so the caller sees a normal return.
					Logga.Crash(new Exception("Failed to start Streamify broadcast " + liveStreamId, e));
				}
			}
		}
	}
	
	/**
	 * Does nothing if the match has no livestream video. Otherwise there is no live check:
	 * liveStopping is posted on every call, and request errors reach the caller.
	 */
	@Override
	public void finishBroadcast(Cup cup, Match m) {
		Video v = Streamify.getLivestreamVideo(m);
		if (v == null) {
			return;
		}
		String liveStreamId = v.getVideoId();
		// IS_LIVE is cleared before the request, so it stays false even when the post throws.
		// HAS_CONTENT is left as it is.
		v.getSetting(Video.Settings.IS_LIVE).set(false);
		baseResource(cup).path("live/broadcast/"+liveStreamId+"/transition").type(MediaType.TEXT_PLAIN).post("liveStopping");
	}

	@Override
	public void removeBroadcast(Cup cup, Video video) {
		// The DELETE is addressed by the video's id, and an error status throws to the caller.
		baseResource(cup).path("live/broadcast/"+video.getVideoId()).type(MediaType.APPLICATION_JSON_TYPE).delete();
	}
	
	
	
	
	
	
	
	
	@Override
	public Streamify.StreamifyBroadcastResponse postBroadcast(Cup cup, Streamify.StreamifyBroadcastPayload payload) {
		try {
			return baseResource(cup).path("live/broadcast").type(MediaType.APPLICATION_JSON_TYPE).post(Streamify.StreamifyBroadcastResponse.class, payload);
		} catch (Exception e) {
			Logga.Crash(e);
			// Jersey raises UniformInterfaceException when the response has an error status. Its
			// body, usually the API's error message, is printed to stderr next to the crash log.
			if (e instanceof UniformInterfaceException) {
				try {
					System.err.println(Util.readStream(((UniformInterfaceException)e).getResponse().getEntityInputStream()));
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			return null;
		}					
	}




	

	@Override
	public Streamify.StreamifyLivestreamResponse postLivestream(Cup cup, Streamify.StreamifyLivestreamPayload payload) {
		try {
			return baseResource(cup).path("live/stream").type(MediaType.APPLICATION_JSON_TYPE).post(Streamify.StreamifyLivestreamResponse.class, payload);
		} catch (Exception e) {
			Logga.Crash(e);
			if (e instanceof UniformInterfaceException) {
				try {
					System.err.println(Util.readStream(((UniformInterfaceException)e).getResponse().getEntityInputStream()));
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			return null;
		}					
	}


	
	
	@Override
	public Streamify.StreamifyBroadcastResponse putBroadcast(Cup cup, Streamify.StreamifyBroadcastPayload payload) {
		// The header tunnels a PATCH through a POST, which updates the broadcast named by
		// payload.id. There is no catch, so failures propagate.
		return baseResource(cup).path("live/broadcast/"+payload.id).type(MediaType.APPLICATION_JSON_TYPE).header("X-HTTP-Method-Override", "PATCH").method("POST", Streamify.StreamifyBroadcastResponse.class, payload);	
	}
	

	@Override
	public void removeLiveStream(Cup cup, StreamifyStream source) {
		baseResource(cup).path("live/stream/"+source.getStreamId()).type(MediaType.APPLICATION_JSON_TYPE).delete();
	}
	
	
	
	
	
	
	
	
	
	
	
	
	
	

	/**
	 * Holds the JSON reply of the authorizations call. Only the token field is read.
	 */
	public static class TokenResponse {
		public String token;
	}
	
	public static class TokenPayload {
		/**
		 * The note is sent as the token request's body.
		 */
		public String note = "Cup Manager";
	}


	@Override
	public String createToken(String name, String password) {
		TokenResponse response;
		try {
			// The request is built from the client directly rather than baseResource, so it
			// carries no access_token. Credentials go in a Basic header, the Base64 of
			// name:password in UTF-8; for name "a" and password "b", "a:b" becomes "YTpi".
			response =  client.resource("https://api.streamingbolaget.se")
			.path("authorizations")
			.type(MediaType.APPLICATION_JSON_TYPE).header("Authorization", "Basic " + 
					java.util.Base64.getEncoder().encodeToString((name + ":" + password).getBytes("UTF-8"))).post(TokenResponse.class, new TokenPayload());
		} catch (Exception e) {
			Logga.Crash(e);
			if (e instanceof UniformInterfaceException) {
				try {
					System.err.println(Util.readStream(((UniformInterfaceException)e).getResponse().getEntityInputStream()));
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			// On any failure, including bad credentials, the caller gets null instead of a token.
			return null;
		}
		return response.token;
	}
}
