/*
 * Talks to the remote video service's REST API over HTTP, using one Jersey client shared by all
 * calls. Each operation builds its request from baseResource, which picks the account subdomain
 * and API key stored for the given cup. It then sends either form-encoded fields or a JSON map.
 * The match-based start and finish resolve the match's arena to a live source and change its
 * record state through putLiveSourceRecordState. serialize turns payload objects into form fields
 * by reflection.
 */
package common.solidtango;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import common.log.Logga;
import common.mail.Mailgun;
import common.solidtango.SolidTango.SolidTangoLivesourcePayload;
import common.solidtango.SolidTango.SolidTangoLivesourceResponse;
import common.solidtango.SolidTango.SolidTangoLivestreamPayload;
import common.solidtango.SolidTango.SolidTangoLivestreamResponse;
import common.solidtango.SolidTango.SolidTangoScoreboardPayload;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import modules.cup.iface.Cup;
import modules.cup.iface.Match;
import modules.cup.wrap.MatchTimeWrapper;
import modules.schedule.iface.Arena;
import modules.web.ExternalRequestsLog;
import modules.web.api.ApiConsumerImpl;
import modules.web.website.iface.SolidTangoSource;
import modules.web.website.iface.Video;
import modules.web.website.impl.SolidTangoSourceImpl;

public class ServerSolidTangoManager extends SolidTangoManager {

	/**
	 * Created once in the static block and reused. Its timeouts and filter apply to every request
	 * in this class.
	 */
	private static Client client;

	static {
		DefaultClientConfig conf = new DefaultClientConfig(Mailgun.InternalJsonProvider.class);

		client = Client.create(conf);
		// 30 * 1000 ms gives a 30-second limit for connecting and a separate 30-second limit for
		// reading the response.
		client.setConnectTimeout(30 * 1000);
		client.setReadTimeout(30 * 1000);
		// Attaches the filter ExternalRequestsLog provides for the "solidtango" label, so that
		// filter sees every request made with this client.
		client.addFilter(ExternalRequestsLog.getJerseyClientFilter("solidtango"));
	}

	private static WebResource baseResource(Cup cup) {
		// The cup's stored endpoint becomes the first label of the host, so each cup addresses its
		// own account.
		String url = String.format("https://%s.solidtango.com/api/v1", getSubDomain(cup));

		// The key is attached as the api_key query parameter on the base resource that every
		// request path is built from.
		return client.resource(url).queryParam("api_key", getApiKey(cup));
	}

	private static void putLiveSourceRecordState(Cup cup, String liveSourceId, boolean record, String livestreamId) {
		MultivaluedMapImpl formData = new MultivaluedMapImpl();
		formData.add("record", record);
		// The livestream field is sent only when an id is known. Finishing by source alone sends
		// just the record flag.
		if (livestreamId != null)
			formData.add("livestream", livestreamId);

		Logga.Debug("SolidAPI", "PUT live_sources/" + liveSourceId + "/record_state with payload " + formData);

		baseResource(cup).path("live_sources").path(liveSourceId).path("record_state")
				.type("application/x-www-form-urlencoded").put(formData);
	}

	public static String getApiKey(Cup cup) {
		return ApiConsumerImpl.getSolidTango(cup).getApiKey();
	}

	public static void setApiKey(Cup cup, String apiKey) {
		ApiConsumerImpl.getSolidTango(cup).setApiKey(apiKey);
	}

	public static String getSubDomain(Cup cup) {
		return ApiConsumerImpl.getSolidTango(cup).getEndPoint();
	}

	public static void setSubDomain(Cup cup, String subDomain) {
		ApiConsumerImpl.getSolidTango(cup).setEndPoint(subDomain);
	}

	/**
	 * Reads only the fields declared on the payload's own class, not inherited ones. Each non-null
	 * field becomes a form entry named after the field, so renaming a field changes the parameter
	 * that is sent.
	 */
	private static MultivaluedMapImpl serialize(Object object) {
		try {
			MultivaluedMapImpl formData = new MultivaluedMapImpl();
			for (Field f : object.getClass().getDeclaredFields()) {
				// Needed to read private fields. Reflection failures are rethrown unchecked below.
				f.setAccessible(true);

				String key = f.getName();
				Object value = f.get(object);

				if (value != null)
					formData.add(key, value);
			}
			return formData;
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void finishLivestream(Cup cup, Match m) {

		// Both ids come from the match: the livestream id from its video, and the source from the
		// one registered for the match's arena in its edition.
		String liveStreamId = SolidTango.getLivestreamVideo(m).getVideoId();
		// The match location must be an Arena; any other type makes this cast throw
		// ClassCastException.
		Arena arena = (Arena) new MatchTimeWrapper(m).getLocation();
		SolidTangoSource source = SolidTangoSourceImpl.getSource(arena, m.getRound().getDivision().getEdition()
				.getId());

		putLiveSourceRecordState(cup, source.getSourceId(), false, liveStreamId);
	}

	@Override
	public void finishLivestream(Cup cup, SolidTangoSource source) {

		putLiveSourceRecordState(cup, source.getSourceId(), false, null);
	}

	@Override
	public void startLivestream(Cup cup, Match m) {

		Video v = SolidTango.getLivestreamVideo(m);

		String liveStreamId = v.getVideoId();
		Arena arena = (Arena) new MatchTimeWrapper(m).getLocation();
		SolidTangoSource source = SolidTangoSourceImpl.getSource(arena, m.getRound().getDivision().getEdition()
				.getId());

		putLiveSourceRecordState(cup, source.getSourceId(), true, liveStreamId);

		// mark the video as having content
		v.getSetting(Video.Settings.HAS_CONTENT).set(true);
	}

	@Override
	public void putScoreboard(Cup cup, String sourceId, SolidTangoScoreboardPayload payload) {

		// serialize is called again for the request body, so the logged map and the sent map are
		// built separately.
		Logga.Debug("SolidAPI", "PUT livestreams/" + sourceId + "/scoreboard with payload " + serialize(payload));

		// Sends the scoreboard to a livestream id, whereas putScoreboardOnSource sends it to a
		// live source id.
		baseResource(cup).path("livestreams").path(sourceId).path("scoreboard")
				.type("application/x-www-form-urlencoded").put(serialize(payload));
	}

	@Override
	public void putScoreboardOnSource(Cup cup, String sourceId, SolidTangoScoreboardPayload payload) {

		Logga.Debug("SolidAPI", "PUT live_sources/" + sourceId + "/scoreboard with payload " + serialize(payload));

		baseResource(cup).path("live_sources").path(sourceId).path("scoreboard")
				.type("application/x-www-form-urlencoded").put(serialize(payload));
	}

	@Override
	public void removeLivestream(Cup cup, Video stream) {

		Logga.Debug("SolidAPI", "DELETE livestreams/" + stream.getVideoId());

		baseResource(cup).path("livestreams").path(stream.getVideoId()).delete();
	}

	@Override
	public void unpublishLivestream(Cup cup, Video stream) {

		Logga.Debug("SolidAPI", "PUT livestreams/" + stream.getVideoId() + " (UNPUBLISH)");

		Map<String, Object> unpublishPayload = new HashMap<String, Object>();
		unpublishPayload.put("id", stream.getVideoId());
		// Unpublishing sends a fixed unpublish_at time, as JSON rather than form data.
		// publishLivestream sends the same shape with a different value.
		unpublishPayload.put("unpublish_at", "2010-01-01T01:01:01+02:00");

		baseResource(cup).path("livestreams").path(stream.getVideoId()).type("application/json").put(unpublishPayload);
	}

	@Override
	public void publishLivestream(Cup cup, Video stream) {

		Logga.Debug("SolidAPI", "PUT livestreams/" + stream.getVideoId() + " (PUBLISH)");

		Map<String, Object> publishPayload = new HashMap<String, Object>();
		publishPayload.put("id", stream.getVideoId());
		publishPayload.put("unpublish_at", "");

		baseResource(cup).path("livestreams").path(stream.getVideoId()).type("application/json").put(publishPayload);
	}

	@Override
	public SolidTangoLivestreamResponse postLivestream(Cup cup, SolidTangoLivestreamPayload payload) {

		Logga.Debug("SolidAPI", "POST livestreams with payload " + serialize(payload));

		// The client reads the response body into SolidTangoLivestreamResponse.
		return baseResource(cup).path("livestreams").type("application/x-www-form-urlencoded")
				.post(SolidTangoLivestreamResponse.class, serialize(payload));
	}

	@Override
	public SolidTangoLivestreamResponse putLivestream(Cup cup, SolidTangoLivestreamPayload payload) {

		// payload.id must be set, because it names the livestream in both the path and the log.
		Logga.Debug("SolidAPI", "PUT livestreams/" + payload.id + " with payload " + serialize(payload));

		return baseResource(cup).path("livestreams").path(payload.id).type("application/x-www-form-urlencoded")
				.put(SolidTangoLivestreamResponse.class, serialize(payload));
	}

	@Override
	public SolidTangoLivesourceResponse postLivesource(Cup cup, SolidTangoLivesourcePayload payload) {

		Logga.Debug("SolidAPI", "POST live_sources with payload " + serialize(payload));

		return baseResource(cup).path("live_sources").type("application/x-www-form-urlencoded")
				.post(SolidTangoLivesourceResponse.class, serialize(payload));
	}

	@Override
	public void removeLiveSource(Cup cup, SolidTangoSource source) {

		Logga.Debug("SolidAPI", "DELETE live_sources/" + source.getSourceId());

		baseResource(cup).path("live_sources").path(source.getSourceId()).delete();
	}

}
