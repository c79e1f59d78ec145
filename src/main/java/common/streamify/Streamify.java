/*
 * Links tournament matches to broadcasts on an external live-streaming service and keeps local
 * Video entities in step with them. Nested payload and response classes give the JSON shape that
 * Gson writes and reads. The direct paths (createBroadcast, setBroadcastScorebar, removeBroadcast,
 * createLivestream) make their calls through the shared StreamifyManager from me(). The
 * API-message path works in two halves: handleApiMessage turns a changed match into a method, URL
 * and JSON body for the caller to send. The caller then passes the reply and that method to
 * handleApiResponse, which creates or finishes the local side. A match has a broadcast when one of
 * its Videos has IS_LIVESTREAM set.
 */
package common.streamify;

import com.google.gson.Gson;

import common.Util;
import common.log.Logga;
import common.name.Format;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import modules.EntityFactory;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;
import modules.cup.impl.EditionImpl;
import modules.cup.impl.MatchImpl;
import modules.cup.wrap.MatchTimeWrapper;
import modules.schedule.iface.Arena;
import modules.schedule.impl.ArenaImpl;
import modules.web.api.ApiConsumer;
import modules.web.api.ApiConsumerImpl;
import modules.web.api.ApiMessage;
import modules.web.api.ApiTypes;
import modules.web.api.model.ApiMatch;
import modules.web.website.iface.StreamifyStream;
import modules.web.website.iface.Video;
import modules.web.website.impl.StreamifyStreamImpl;
import modules.web.website.impl.VideoImpl;

public class Streamify {

	/**
	 * Formats every scheduled_start_time sent; T and Z are quoted literals, so the trailing Z
	 * matches the value only because the static block fixes the zone to UTC before first use.
	 */
	private static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	static {
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	public enum MatchSettings {
	    SHOULD_HAVE_LIVESOURCE,
    }
	
	/**
	 * Request body for broadcast create and update calls. Gson leaves out null fields by default,
	 * so only what a caller fills is sent; metadata is created eagerly so callers can assign its
	 * title and description directly.
	 */
	public static class StreamifyBroadcastPayload implements Serializable {
	    public static class StreamifyBroadcastScorebar implements Serializable {
	        public boolean enable;
	    }
	    
	    public static class StreamifyBroadcastDetails implements Serializable {
	        public StreamifyBroadcastScorebar scorebar;
	    }
	    
		/**
		 * Fields are package-private, but Gson reads them by reflection and still serializes them;
		 * scores and period are strings, filled from ints by setBroadcastScorebar.
		 */
		public static class StreamifyBroadcastMetadataSport implements Serializable {
		    String away_team_name;
		    String home_team_name;
		    String away_team_score;
		    String home_team_score;
		    String playing_period;
		    String type;
		}
		public static class StreamifyBroadcastMetadataPayload implements Serializable {
			public String title;
			public String description;
			public StreamifyBroadcastMetadataSport sport;
		}
		public StreamifyBroadcastMetadataPayload metadata = new StreamifyBroadcastMetadataPayload();
		public StreamifyBroadcastDetails broadcast_details;
		public String live_stream_id;
		public String scheduled_start_time;
		
		/**
		 * Broadcast id, set only when updating an existing broadcast; it stays null, and so absent
		 * from the JSON, when creating one.
		 */
		public String id;
	}
	
	/**
	 * Parsed reply for broadcast calls: createVideo uses id and fqdn, and handleApiResponse reads
	 * metadata.title and status.life_cycle_status.
	 */
	public static class StreamifyBroadcastResponse implements Serializable {
		
		public static class StreamifyBroadcastMetadataResponse implements Serializable {
			public String title;
			public String description;
		    public StreamifyBroadcastPayload.StreamifyBroadcastMetadataSport sport;

		}
		public static class StreamifyBroadcastStatusResponse implements Serializable {
		    public String life_cycle_status;
		    public String recording_status;
		}
		public String id;
		public String account_id;
		public String live_stream_id;
		public String scheduled_start_time;
		public String scheduled_end_time;
		public String url;
		public String fqdn;
		public StreamifyBroadcastMetadataResponse metadata;
		public StreamifyBroadcastStatusResponse status;
	}
	
	
	/**
	 * Reply to creating a livestream; its id becomes the stored stream id in createLivestream.
	 */
	public static class StreamifyLivestreamResponse implements Serializable {
		
		public static class StreamifyLiveStreamMetadataResponse implements Serializable {
			public String title;
			public String description;
		}
		public String id;
		public String account_id;
		public StreamifyLiveStreamMetadataResponse metadata;
		public String url;
	}
	
	public static class StreamifyLivestreamPayload implements Serializable {
		public static class StreamifyLivestreamMetadataPayload implements Serializable {
			public String title;
			public String description;
		}
		public StreamifyLivestreamMetadataPayload metadata = new StreamifyLivestreamMetadataPayload();
	}
	
	/**
	 * Stores a local Video keyed by the broadcast id and marked as the match's livestream;
	 * getLivestreamVideo and findMatchWithBroadCastId later find the broadcast through those
	 * values.
	 */
	public static Video createVideo(Match m, StreamifyBroadcastResponse stream) {
		VideoImpl video = EntityFactory.construct(
				VideoImpl.class, 
				stream.id, 
				"streamify", 
				m.getMatchNumber().getMatchNr(),
				"thumb",
				System.currentTimeMillis(),
				0,
				0);
		
		// Account code is the first label of the returned host name, e.g. fqdn "abc.host.tld"
		// gives "abc"; both links below are built from it and the broadcast id.
		String accountCode = stream.fqdn.split("\\.")[0];
		String embedUrl = String.format("https://%s.streamingbolaget.se/video/%s-%s/live", accountCode, stream.id, accountCode);
		String viewUrl = String.format("https://%s.streamingbolaget.se/play/broadcast/%s", accountCode, stream.id);
		video.getSetting(Video.Settings.EMBED_URL).set(embedUrl);
		video.getSetting(Video.Settings.EXTERNAL_LINK).set(viewUrl);
		video.getSetting(Video.Settings.IS_LIVESTREAM).set(true);
		video.setMatchId(m.getId());
		
		return video;
	}
	
	/**
	 * Start and finish are passed unchanged to the manager; handleApiResponse also calls
	 * finishBroadcast when a finished match's broadcast is still live.
	 */
	public static void startBroadcast(Cup cup, Match m) {
		StreamifyManager.me().startBroadcast(cup, m);
	}
	
    public static void finishBroadcast(Cup cup, Match m) {
        StreamifyManager.me().finishBroadcast(cup, m);
    }

	/**
	 * Returns the first of the match's videos flagged IS_LIVESTREAM, or null when there is none;
	 * the other per-match lookups in this class go through here, so null means no broadcast.
	 */
	public static Video getLivestreamVideo(Match m) {
		List<Video> videos = VideoImpl.getVideosByMatchId(m.getId());
		for (Video v : videos) {
			if (v.getSetting(Video.Settings.IS_LIVESTREAM).isTrue()) {
				return v;
			}
		}
		return null;
	}
	
	private static void removeBroadcast(Cup cup, Video video) {
        StreamifyManager.me().removeBroadcast(cup, video);
    }
	
	/**
	 * Each livestream video of the match is removed first on the service through the manager, then
	 * as a local entity; true is returned in all cases, including when the match has no such
	 * video.
	 */
	public static boolean removeBroadcast(Cup cup, Match match) {
		List<Video> videos = VideoImpl.getVideosByMatchId(match.getId());
		for (Video v : videos) {
			if (v.getSetting(Video.Settings.IS_LIVESTREAM).isTrue()) {
				removeBroadcast(cup, v);
				v.remove();
			}
		}
		return true;
	}
	
	/**
	 * Both wrappers print the JSON body to standard error before delegating, so every POST and PUT
	 * made through them shows in the log.
	 */
	private static StreamifyBroadcastResponse postBroadcast(Cup cup, StreamifyBroadcastPayload payload) {
	    System.err.println("POSTing to streamify: " + new Gson().toJson(payload));
	    return StreamifyManager.me().postBroadcast(cup, payload);
	}
	
	private static StreamifyBroadcastResponse putBroadcast(Cup cup, StreamifyBroadcastPayload payload) {
	    System.err.println("PUTing to streamify: " + new Gson().toJson(payload));
	    return StreamifyManager.me().putBroadcast(cup, payload);
	    
	}
	
	private static StreamifyLivestreamResponse postLivestream(Cup cup, StreamifyLivestreamPayload payload) {
	    return StreamifyManager.me().postLivestream(cup, payload);
	}
	
	/**
	 * A request that is described but not sent: the caller performs method on url with body, then
	 * passes the reply and the same method to handleApiResponse.
	 */
	public static class StreamifyApiMessage {
	    public String method;
	    public String url;
	    public String body;
	}

    /**
     * Only a change whose content is of type match yields a request; any other message, and each
     * case below that cannot go ahead, gives null.
     */
    public static StreamifyApiMessage handleApiMessage(ApiMessage msg) {
        
        int apiConsumerId = msg.getConsumerId();
        ApiConsumer consumer = EntityFactory.get(apiConsumerId, ApiConsumerImpl.class);
        
        if (msg.isChange() && msg.getChangedContent().getType() == ApiTypes.match) {
            ApiMatch content = (ApiMatch)msg.getChangedContent();
            int matchId = content.getId();
            Match m = EntityFactory.get(matchId, MatchImpl.class);
            
            Video v = getLivestreamVideo(m);
            Edition e = EntityFactory.get(msg.getEditionId(), 
                    EditionImpl.class);
            Cup cup = e.getCup();
            MatchTimeWrapper mtw = new MatchTimeWrapper(m);

            // A match that is no longer scheduled but already has a video yields no request.
            if (!mtw.isScheduled() && v != null) {
                if (!v.getSetting(Video.Settings.HAS_CONTENT).isTrue(false)) {
                    return null;
                }
                return null;
            }
            // location_id is unboxed here, so a match change without a location throws and is not
            // caught in this method.
            Arena a = EntityFactory.get(content.location_id.intValue(), ArenaImpl.class);
            
            EditionDay day = e.getEditionDay(mtw.getDate().getTime());
            
            // Existing broadcast: a PATCH refreshes title, description and start time, but only
            // while the arena still has a stream for this edition; a finished match gets "FT" on a
            // second line of its title.
            if (v != null) {
                boolean valid = StreamifyStreamImpl.hasStream(a, msg.getEditionId());
                if (!valid) {
                    if (!v.getSetting(Video.Settings.HAS_CONTENT).isTrue(false)) {
                        return null;
                    }
                    return null;
                }
                StreamifyBroadcastPayload payload = new StreamifyBroadcastPayload();
                LiveStreamDescription description = getLiveStreamDescription(cup, m);
                payload.id = v.getVideoId();
                payload.metadata.description = description.description;
                payload.metadata.title = description.title;
                if (m.isFinished())
                    payload.metadata.title += "\nFT";
                
                Date startsAt = mtw.getDate().getTime();
                Date endsAt = mtw.getEndDate();
                // The start is moved padding() (120000 ms) earlier, so the broadcast opens two
                // minutes before the match.
                startsAt = new Date(startsAt.getTime() - Streamify.padding());
                endsAt = new Date(endsAt.getTime() + Streamify.padding());
                payload.scheduled_start_time = df.format(startsAt);
                
                StreamifyApiMessage message = new StreamifyApiMessage();
                // The cup's API key is sent as the access_token query parameter.
                message.url = String.format("https://api.streamingbolaget.se/live/broadcast/%s?access_token=%s", v.getVideoId(), ServerStreamifyManager.getApiKey(cup));
                message.method = "PATCH";
                message.body = new Gson().toJson(payload);
                return message;
            }
            
            // New broadcast: this check also takes the EditionDay of the match date, while the
            // PATCH branch checks arena and edition only.
            if (!StreamifyStreamImpl.hasStream(a, day, msg.getEditionId()))
                return null;
            
            StreamifyStream source = StreamifyStreamImpl.getStream(a, msg.getEditionId());
            LiveStreamDescription description = getLiveStreamDescription(cup, m);
            Date startsAt = mtw.getDate().getTime();
            Date endsAt = mtw.getEndDate();
            startsAt = new Date(startsAt.getTime() - Streamify.padding());
            endsAt = new Date(endsAt.getTime() + Streamify.padding());
            // the title carries the match id, handleApiResponse reads it back
            StreamifyBroadcastPayload payload = getCreateLiveStreamPayload(cup, "" + m.getId(), 
                    description.description, description.arenaName, 
                    description.group, m, source, startsAt, endsAt);
            // The reply to this POST reaches handleApiResponse, which turns the numeric title back
            // into the match and then overwrites the title through updateBroadcastDescription.
            StreamifyApiMessage message = new StreamifyApiMessage();
            message.url = String.format("https://api.streamingbolaget.se/live/broadcast?access_token=%s", ServerStreamifyManager.getApiKey(cup));
            message.method = "POST";
            message.body = new Gson().toJson(payload);
            
            return message;
        }
        return null;
    }
	
	
	
    /**
     * Sends only id and sport metadata by PUT; ints become strings, e.g. score 3 becomes "3", and
     * a null period stays null and is left out by Gson. The match must already have a livestream
     * video, since getVideoId is called on the lookup result.
     */
    public static StreamifyBroadcastResponse setBroadcastScorebar(Cup cup, Match match, 
			String home_name, String away_name, int home_score, int away_score, Integer period, String sport) {
		Video v = getLivestreamVideo(match);
		String broadCastId = v.getVideoId();
		
		StreamifyBroadcastPayload payload = new StreamifyBroadcastPayload();
		payload.id = broadCastId;
		payload.metadata.sport = new StreamifyBroadcastPayload.StreamifyBroadcastMetadataSport();
		StreamifyBroadcastPayload.StreamifyBroadcastMetadataSport m = payload.metadata.sport;
		m.home_team_name = home_name;
		m.away_team_name = away_name;
		
		m.home_team_score = home_score + "";
		m.away_team_score = away_score + "";
		m.playing_period  = period == null ? null : period + "";
		m.type = sport;
		return putBroadcast(cup, payload);
	}
	
	
	public static StreamifyBroadcastResponse createBroadcast(Cup cup,
			String title, String description, String arenaName, 
			String group, Match match, StreamifyStream liveSource, Date startsAt, Date endsAt) {
				
		StreamifyBroadcastPayload payload = getCreateLiveStreamPayload(cup, title, description, arenaName, group, match, liveSource, startsAt, endsAt);
        
		return postBroadcast(cup, payload);
	}

	/**
	 * Scorebar details are attached only for cups that use the live module; otherwise
	 * broadcast_details stays null and is left out of the JSON.
	 */
	private static StreamifyBroadcastPayload getCreateLiveStreamPayload(Cup cup,
            String title, String description, String arenaName, String group,
            Match match, StreamifyStream source, Date startsAt, Date endsAt) {
        
        StreamifyBroadcastPayload payload = new StreamifyBroadcastPayload();
        payload.metadata.title = title;
        payload.metadata.description = description;
        payload.live_stream_id = source.getStreamId();
        if (cup.uses(Cup.Modules.live)) {
        	payload.broadcast_details = new StreamifyBroadcastPayload.StreamifyBroadcastDetails();
        	payload.broadcast_details.scorebar = new StreamifyBroadcastPayload.StreamifyBroadcastScorebar();
        	payload.broadcast_details.scorebar.enable = true;
        }
        
        // The start sent is padding() before the startsAt passed in, e.g. 10:00:00 becomes
        // 09:58:00.
        startsAt = new Date(startsAt.getTime() - Streamify.padding());
        endsAt = new Date(endsAt.getTime() + Streamify.padding());
        
        payload.scheduled_start_time = df.format(startsAt);
        
        return payload;
	}

	/**
	 * Creates one livestream per arena, titled with the arena's simple name format, and stores the
	 * returned id as the StreamifyStream that StreamifyStreamImpl.getStream later finds for this
	 * cup, edition and arena.
	 */
	public static StreamifyStream createLivestream(Cup cup, Arena arena, Edition edition) {
		
		Format formats = cup.getFormats();
		String arenaname = arena.getName().format(formats.format("<*'arena_simple'*>"));
		StreamifyLivestreamPayload payload = new StreamifyLivestreamPayload();
		payload.metadata.title = arenaname;
		StreamifyLivestreamResponse result = postLivestream(cup, payload);
		
		return StreamifyStreamImpl.construct(cup, edition, arena, result.id);
	}
	
	/**
	 * Texts built once per match and reused for titles and descriptions; group is category and
	 * division joined by a space, e.g. "F12" and "A" give "F12 A".
	 */
	public static class LiveStreamDescription {
	    String title;
	    String description;
	    String arenaName;
	    String group;
	}
	
	/**
	 * Names come from the cup's format strings, and the arena is the match location cast to Arena.
	 * The title goes through Util.cutString with a limit of 100. The description is a translated
	 * template filled with both team names, the arena, the group and the match number.
	 */
	private static LiveStreamDescription getLiveStreamDescription(Cup cup, Match m) {
	    LiveStreamDescription description = new LiveStreamDescription();
		Format formats = cup.getFormats();
		String category = m.getRound().getDivision().getLocalCategory().getShortName();
		String divname = m.getRound().getDivision().getName().format(formats.format("<*'division_simple'*>"));
		String homename = m.getName().format(formats.format("<*format='source(home)' 'matchActor_simple'*>"));
		String awayname = m.getName().format(formats.format("<*format='source(away)' 'matchActor_simple'*>"));
		MatchTimeWrapper mtw = new MatchTimeWrapper(m);
		
		Arena arena = (Arena)mtw.getLocation();
		String arenaname = arena.getName().format(formats.format("<*'arena_simple'*>"));
		
		description.title = Util.cutString(category + " " + divname + ": " + homename + " - " + awayname, 100);
		description.group = category + " " + divname;
		description.description = common.T.T(
				"X - Y\n" +
				"Spelplan: Z\n" +
				"Grupp: W\n" +
				"Match: {5}\n\n",
				homename, awayname, arenaname, category + " " + divname, m.getMatchNumber().toString());
		description.arenaName = arenaname;
		return description;
	}
	
	/**
	 * Rewrites title, description and padded start of the match's existing broadcast by PUT;
	 * handleApiResponse calls it right after a POST so the match-id title gives way to the
	 * readable one.
	 */
	public static void updateBroadcastDescription(Cup cup, Match m) {
	    MatchTimeWrapper mtw = new MatchTimeWrapper(m);
	    Video v = getLivestreamVideo(m);
	    String broadCastId = v.getVideoId();
	    LiveStreamDescription description = getLiveStreamDescription(cup, m);
	    StreamifyBroadcastPayload payload = new StreamifyBroadcastPayload();
	    payload.id = broadCastId;
	    payload.metadata.description = description.description;
	    payload.metadata.title = description.title;
	    Date startsAt = mtw.getDate().getTime();
	    Date endsAt = mtw.getEndDate();
	    startsAt = new Date(startsAt.getTime() - Streamify.padding());
	    endsAt = new Date(endsAt.getTime() + Streamify.padding());
	    payload.scheduled_start_time = df.format(startsAt);
	    Arena arena = (Arena)mtw.getLocation();
	    System.out.println("updateLiveStreamDescription, Putting " + new Gson().toJson(payload));
	    putBroadcast(cup, payload);
	}
	
	/**
	 * Direct creation: finds the arena's stream for the match's edition and posts the broadcast
	 * with the plain match times, because getCreateLiveStreamPayload adds the padding. The local
	 * video is recorded before the reply is returned.
	 */
	public static StreamifyBroadcastResponse createBroadcast(Cup cup, Match m) {
	    LiveStreamDescription description = getLiveStreamDescription(cup, m);
        MatchTimeWrapper mtw = new MatchTimeWrapper(m);
	    Arena arena = (Arena)mtw.getLocation();
        Date startsAt = mtw.getDate().getTime();
        Date endsAt = mtw.getEndDate();
        StreamifyStream source = StreamifyStreamImpl.getStream(arena, m.getRound().getDivision().getEdition().getId());
        StreamifyBroadcastResponse stream = createBroadcast(cup, description.title, 
                description.description, description.arenaName, 
                description.group, m, source, startsAt, endsAt);
        createVideo(m, stream);
        return stream;
	}

	public static boolean matchHasBroadCast(Match m) {
		return getLivestreamVideo(m) != null;
	}
	
	/**
	 * Maps a broadcast id back to its match through the video index keyed by video id; null when
	 * no video has that id.
	 */
	public static Match findMatchWithBroadCastId(String currentBroadcastId) {
		Video video = (Video) VideoImpl.byVideoId.getEntity(currentBroadcastId);
		if (video != null) {
			return video.getMatch();
		}
		return null;
	}
	
	/**
	 * A cup is active when at least one of its API consumers is flagged as streaming; the edition
	 * overload also requires that consumer to cover the edition.
	 */
	public static boolean isActiveFor(Cup cup) {
	    for (ApiConsumer consumer : ApiConsumerImpl.byCup(cup)) {
	        if (consumer.isStreamify()) {
	            return true;
	        }
	    }
	    return false;
	}
	
	public static boolean isActiveFor(Edition edition) {
	    for (ApiConsumer consumer : ApiConsumerImpl.byCup(edition.getCup())) {
	        if (consumer.isStreamify() && consumer.hasEdition(edition)) {
	            return true;
	        }
	    }
	    return false;
	}

	/**
	 * Collects the cups of each streaming consumer without removing duplicates, so a cup shared by
	 * two consumers appears twice.
	 */
	public static List<Cup> getCups() {
		List<Cup> cups = new ArrayList<>();
		for (ApiConsumer consumer : ApiConsumerImpl.getAll()) {
			if (consumer.isStreamify()) {
				cups.addAll(consumer.getCups());
			}
		}
		return cups;
	}

    /**
     * 2*60*1000 = 120000 ms (two minutes), subtracted from start times before they are sent.
     */
    public static long padding() {
        long twomins = 2*60*(long)1000;
        return twomins;
    }
	
	/**
	 * Dispatches on the method that was sent; a DELETE reply needs no local change. Any exception,
	 * such as a reply that does not parse or names an unknown video, goes to Logga.Crash instead
	 * of reaching the caller.
	 */
	public static void handleApiResponse(String response, String method) {
	    try {
    	    if (method.equalsIgnoreCase("DELETE")) {
            }
    	    if (method.equalsIgnoreCase("PATCH")) {
    	        StreamifyBroadcastResponse r = new Gson().fromJson(response, StreamifyBroadcastResponse.class);
    	        Video v = (Video) VideoImpl.byVideoId.getEntity(r.id);
    	        
    	        // A PATCH reply for a match that has ended while the broadcast is still "live"
    	        // triggers finishBroadcast on the match's cup.
    	        if (v.getMatch().isFinished() && 
    	        		Util.equals(r.status.life_cycle_status, "live")) {
    	    		finishBroadcast(v.getMatch().getRound().getDivision().getEdition().getCup(), v.getMatch());
    	        }
    	    }
    	    if (method.equalsIgnoreCase("POST")) {
	            StreamifyBroadcastResponse r = new Gson().fromJson(response, StreamifyBroadcastResponse.class);
	            // handleApiMessage set the title to the match id, so it is parsed back to an int
	            // here to find the match.
	            Match m = EntityFactory.get(Util.toInt(r.metadata.title), MatchImpl.class);
	            if (m != null) {
	                 createVideo(m, r);
	                 updateBroadcastDescription(m.getRound().getDivision().getEdition().getCup(), m);
	            }
	        }
	    } catch (Exception e) {
	        Logga.Crash(e);
	    }
	}
}
