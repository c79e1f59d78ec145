/*
 * Keeps a remote livestream service in step with scheduled matches and keeps the local Video
 * records that point at those streams. Static methods turn a match into a title, description,
 * tags, price and padded time window, pack these into Gson payload classes, and either hand them
 * to SolidTangoManager.me() or return them as a ready-to-send API message. A livestream is tracked
 * as a Video on the match with IS_LIVESTREAM set. In the message route, a placeholder Video with
 * video id NOT_SET is created before the POST, and handleApiResponse fills it in once the reply
 * arrives. Per-cup alpha names choose the behaviour (departments or livesources), the paywall, the
 * prices and the scoreboard template.
 */
package common.solidtango;

import com.google.gson.Gson;

import common.Util;
import common.log.Logga;
import common.name.Format;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import modules.EntityFactory;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;
import modules.cup.iface.Sport;
import modules.cup.iface.SubCup;
import modules.cup.impl.CategoryImpl;
import modules.cup.impl.EditionImpl;
import modules.cup.impl.MatchImpl;
import modules.cup.impl.TeamImpl;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchCache;
import modules.cup.wrap.MatchTimeWrapper;
import modules.schedule.iface.Arena;
import modules.schedule.impl.ArenaImpl;
import modules.web.api.ApiConsumer;
import modules.web.api.ApiConsumerImpl;
import modules.web.api.ApiMessage;
import modules.web.api.ApiTypes;
import modules.web.api.model.ApiMatch;
import modules.web.website.iface.SolidTangoSource;
import modules.web.website.iface.Video;
import modules.web.website.impl.SolidTangoSourceImpl;
import modules.web.website.impl.VideoImpl;

import org.apache.commons.lang.StringUtils;

/**
 * Handles creation, update and removal of livesources and livestreams.
 */
public class SolidTango {



    /**
     * Keys for per-match settings. SHOULD_HAVE_LIVESOURCE is read before a livesource id is
     * attached to a stream. It is cleared when streams are removed, hidden or republished, and set
     * false on disconnect.
     */
    public enum MatchSettings {
        SHOULD_HAVE_LIVESOURCE
    }

    /**
     * Shared formatter for every start, end and publish time sent. The pattern has minute
     * precision with a numeric zone offset, so seconds and milliseconds of a padded time are
     * dropped.
     */
    private static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");
    /**
     * Video id given to a placeholder livestream Video before the service has returned a stream
     * id. linkVideo looks for exactly this value to find the Video to fill in.
     */
    public static final String NOT_SET = "NOT SET";

    /**
     * JSON body for creating or updating a livestream; Gson writes the public fields by name. With
     * Gson's default settings, null fields are left out, so an update that sets only id and a few
     * fields sends only those.
     */
    public static class SolidTangoLivestreamPayload implements Serializable {
        private static final long serialVersionUID = -4814222860007709113L;

        public String id;
        public String title;
        public String description;
        public String legacy_id;
        public Float price;
        public Float price_sek;
        public Float price_nok;
        public Float price_eur;
        public Float price_usd;
        public Integer access_restriction;
        public Boolean record;
        public Boolean merge_recordings;
        public String published_at;
        public String live_start_at;
        public String live_end_at;
        /**
         * Typed as Object so it can hold either a source id from getSourceId() or the number -1
         * sent when disconnecting a source.
         */
        public Object live_source_ident;
        public Boolean countdown_type;
        public String tags;
        public String departments;
        public String categories;


        /**
         * Builds a comma-joined tag string with one entry per side that is a team. Each entry is
         * the formatted side name with commas removed plus the category short name, e.g. home name
         * "A, B" in category "P12" gives "A B P12". With no cached match, or with neither side a
         * team, an empty list is joined.
         */
        public static String generateTags(Cup cup, Match match) {
            List<String> tags = new ArrayList<>();

            Format formats = cup.getFormats();
            // Class id of TeamImpl. The home and away classes of the cached match are compared
            // against it, so sides that are not teams get no tag.
            int teamImplId = EntityFactory.lookupClassId(TeamImpl.class);

            CachedMatch cm = match.getCachedMatch();
            String catname = "";
            if (cm != null) {
                Category category = EntityFactory.get(cm.getCategoryId(), CategoryImpl.class);
                catname = category.getShortName();

                if (cm.getHomeClass() == teamImplId) {
                    String homename = match.getName().format(formats.format("<*format='source(home)' 'matchActor_simple'*>"));
                    // Commas are stripped because the tag list itself is comma-separated; a comma
                    // left in a name would split it into two tags.
                    homename = homename.replaceAll(",", "") + " " + catname;
                    tags.add(homename);
                }

                if (cm.getAwayClass() == teamImplId) {
                    String awayname = match.getName().format(formats.format("<*format='source(away)' 'matchActor_simple'*>"));
                    awayname = awayname.replaceAll(",", "") + " " + catname;
                    tags.add(awayname);
                }
            }

            return Util.join(tags, ",");
        }

        /**
         * Sets access_restriction and the price fields from the cup's alpha name. For paywalled
         * cups access is 1 and the first matching name picks the price set; a paywalled name with
         * no branch of its own gets the final else: 59 in price, price_sek and price_nok, 7 in
         * price_eur and 9 in price_usd. Cups without a paywall get access 0, except one cup that
         * switches to 1 with a price once ended is true. Price fields not set stay null and are
         * left out of the JSON.
         */
        public void setAccessAndPrice(Cup cup, boolean ended) {
            if (hasPaywall(cup)) {
                access_restriction = 1;
                if (cup.getAlphaName().equals("scaniacup") || cup.getAlphaName().equals("orebrocupeninnebandy")) {
                    price = 49f;
                    price_sek = 49f;
                    price_eur = 5f;
                    price_usd = 5f;
                } else if (cup.getAlphaName().equals("telgeopen")) {
                    price = 39f;
                    price_sek = 39f;
                    price_nok = 39f;
                    price_eur = 4f;
                    price_usd = 4f;
                } else if (cup.getAlphaName().equals("malmoopen")) {
                    // No price is set.
                } else if (cup.getAlphaName().equals("solvesborgcupen")) {
                    price = 39f;
                    price_sek = 39f;
                } else if (cup.getAlphaName().equals("flygfyrensommarcup")) {
                    price = 39f;
                    price_sek = 39f;
                } else if (cup.getAlphaName().equals("sifc")) {
                    price = 39f;
                    price_sek = 39f;
                    price_eur = 4f;
                    price_usd = 4f;
                } else if (cup.getAlphaName().equals("goranssoncup")) {
                    price = 49f;
                    price_sek = 49f;
                    price_eur = 5f;
                    price_usd = 5f;
                } else if (cup.getAlphaName().equals("lsp")) {
                    price = 59f;
                    price_sek = 59f;
                    price_nok = 59f;
                    price_eur = 6f;
                    price_usd = 6f;
                } else if (cup.getAlphaName().equals("lpsbasket")) {
                    price = 59f;
                    price_sek = 59f;
                    price_nok = 59f;
                    price_eur = 6f;
                    price_usd = 6f;
                } else if (cup.getAlphaName().equals("goranssoncup")) {
                    price = 39f;
                    price_sek = 39f;
                    price_nok = 39f;
                    price_eur = 4f;
                    price_usd = 4f;
                } else {
                    price = 59f;
                    price_sek = 59f;
                    price_nok = 59f;
                    price_eur = 7f;
                    price_usd = 9f;
                }
            } else {
                access_restriction = 0;

                if (cup.getAlphaName().equals("gothiaib") && ended) {
                    access_restriction = 1;
                    price = 39f;
                    price_sek = 39f;
                    price_nok = 39f;
                    price_eur = 4f;
                    price_usd = 4f;
                }
            }
        }
    }

    /**
     * Fields Gson reads from a livestream reply. legacy_id carries back the match id sent in the
     * create payload, and iframe_src, playpage and the broadcast host and stream are copied onto
     * the Video.
     */
    public static class SolidTangoLivestreamResponse implements Serializable {
        public String id;
        public String title;
        public String playpage;
        public String iframe_src;
        public String description;
        public String broadcast_stream;
        public String broadcast_host;
        public String legacy_id;
    }

    /**
     * Body for creating a livesource. createLivesource sets legacy_id to the arena id and the
     * edition id joined by an underscore, e.g. arena 12 in edition 3 gives "12_3".
     */
    public static class SolidTangoLivesourcePayload implements Serializable {
        public String id;
        public String title;
        public String legacy_id;
        public String description;
        public Boolean record;
        public Boolean merge_recordings;
    }

    /**
     * Only the id of a created livesource is read; it becomes the source id stored on the
     * SolidTangoSource.
     */
    public static class SolidTangoLivesourceResponse implements Serializable {
        public String id;
    }

    /**
     * Creates the placeholder Video for a stream that has been requested but not yet returned. Its
     * video id is NOT_SET and only IS_LIVESTREAM is set; linkVideo fills in the rest once the
     * create reply is handled.
     */
    public static Video createVideo(Match m) {
        VideoImpl video = EntityFactory.construct(VideoImpl.class, NOT_SET, "solidtango", m.getMatchNumber().getMatchNr(), "thumb", System.currentTimeMillis(), 0, 0);

        video.setMatch(m);
        video.getSetting(Video.Settings.IS_LIVESTREAM).set(true);
        return video;
    }

    /**
     * Fills the first placeholder Video of the match (video id equal to NOT_SET) with the id and
     * URLs from a create reply, then returns it. Only the videos getVideosByMatchId returns are
     * searched. Returns null when the match has no placeholder.
     */
    public static Video linkVideo(Match m, SolidTangoLivestreamResponse stream) {
        List<Video> videos = VideoImpl.getVideosByMatchId(m.getId());
        for (Video video : videos) {
            if (Util.equals(NOT_SET, video.getVideoId())) {
                video.getSetting(Video.Settings.EMBED_URL).set(stream.iframe_src);
                video.getSetting(Video.Settings.EXTERNAL_LINK).set(stream.playpage);
                // The stream-to URL is the host and the stream name joined by a slash, e.g. host x
                // and stream y give "x/y".
                video.getSetting(Video.Settings.STREAM_TO_URL).set(stream.broadcast_host + "/" + stream.broadcast_stream);
                video.getSetting(Video.Settings.IS_LIVESTREAM).set(true);
                ((VideoImpl)video).setVideoId(stream.id);
                return video;
            }
        }
        return null;
    }

    /**
     * Builds a complete livestream Video directly from a create reply, used by the synchronous
     * createLivestream(cup, m) route instead of the placeholder-and-link route.
     */
    public static Video createVideo(Match m, SolidTangoLivestreamResponse stream) {
        VideoImpl video = EntityFactory.construct(VideoImpl.class, stream.id, "solidtango", m.getMatchNumber().getMatchNr(), "thumb", System.currentTimeMillis(), 0, 0);

        video.getSetting(Video.Settings.EMBED_URL).set(stream.iframe_src);
        video.getSetting(Video.Settings.EXTERNAL_LINK).set(stream.playpage);
        video.getSetting(Video.Settings.STREAM_TO_URL).set(stream.broadcast_host + "/" + stream.broadcast_stream);
        video.getSetting(Video.Settings.IS_LIVESTREAM).set(true);
        video.setMatchId(m.getId());
        return video;

    }

    /**
     * Starting and finishing are delegated to the manager singleton; these methods only pass on
     * the cup and the match or source.
     */
    public static void finishLivestream(Cup cup, Match m) {
        SolidTangoManager.me().finishLivestream(cup, m);
    }

    public static void finishLivestream(Cup cup, SolidTangoSource source) {
        SolidTangoManager.me().finishLivestream(cup, source);
    }

    public static void startLivestream(Cup cup, Match m) {
        SolidTangoManager.me().startLivestream(cup, m);
    }


    /**
     * Scoreboard overlay body. visible defaults to true and template_id to the Standard template;
     * both callers replace the template with the one chosen for the cup.
     */
    public static class SolidTangoScoreboardPayload implements Serializable {
        private static final long serialVersionUID = -7317246639783535111L;
        public String home_name;
        public String away_name;
        public int home_score;
        public int away_score;
        public Integer period;
        public Boolean visible = true;
        public Integer template_id = SolidTangoScoreboardTemplates.Standard.id;

        /**
         * Template ids sent as template_id.
         */
        public static enum SolidTangoScoreboardTemplates {
            GothiaCup(38), GothiaInnebandyCup(41), Basket(35), Solvesborg(40), Standard(36);

            public final int id;

            SolidTangoScoreboardTemplates(int id) {
                this.id = id;
            }



            /**
             * Named cups are checked first, so a named cup with a basket sport still gets its
             * named template. Other cups get Basket when the sport of the first subcup is basket,
             * and Standard otherwise.
             */
            public static SolidTangoScoreboardTemplates fromCup(Cup cup) {
                if (cup.getAlphaName().equals("gothia")) return GothiaCup;
                if (cup.getAlphaName().equals("gothiaib")) return GothiaInnebandyCup;
                if (cup.getAlphaName().equals("solvesborgcupen")) return Solvesborg;
                if (cup.getAlphaName().equals("flygfyrensommarcup")) return Solvesborg;
                if (cup.getAlphaName().equals("lsp")) return Solvesborg;
                // Only the first subcup's sport is consulted, so an edition mixing sports is
                // judged by whichever subcup comes first.
                if (Util.first(cup.getSubCups()).getSport().isBasket()) return Basket;
                return Standard;
            }
        }
    }

    public static void putScoreboard(Cup cup, String liveStreamId, SolidTangoScoreboardPayload payload) {
        // The payload is logged as JSON before it is delegated, so the exact body sent to a stream
        // can be read back from the debug log.
        Logga.Debug("SolidTango", "Put scoreboard on stream " + liveStreamId + ". Payload=" + new Gson().toJson(payload));
        SolidTangoManager.me().putScoreboard(cup, liveStreamId, payload);
    }

    public static void putScoreboardOnSource(Cup cup, String sourceId, SolidTangoScoreboardPayload payload) {
        // Same logging as putScoreboard, but the overlay is sent to a livesource id instead of a
        // stream id.
        Logga.Debug("SolidTango", "Put scoreboard on source " + sourceId + ". Payload=" + new Gson().toJson(payload));
        SolidTangoManager.me().putScoreboardOnSource(cup, sourceId, payload);
    }

    /**
     * Returns the first Video of the match with IS_LIVESTREAM set, or null. It searches
     * getVideosByMatchId, which, unlike the list getLivestreamVideo uses, does not include hidden
     * videos.
     */
    public static Video getVisibleLivestreamVideo(Match m) {
        List<Video> videos = VideoImpl.getVideosByMatchId(m.getId());
        for (Video v : videos) {
            if (v.getSetting(Video.Settings.IS_LIVESTREAM).isTrue()) {
                return v;
            }
        }

        return null;
    }

    /**
     * Also finds hidden livestream videos.
     */
    public static Video getLivestreamVideo(Match m) {
        List<Video> videos = VideoImpl.getAllVideosByMatchId(m.getId());

        for (Video v : videos) {
            if (v.getSetting(Video.Settings.IS_LIVESTREAM).isTrue()) {
                return v;
            }
        }

        return null;
    }

    /**
     * Deletes the remote livestream for one Video through the manager. The public overload below
     * wraps it so that a failing remote call is logged and local cleanup still runs.
     */
    private static void removeLivestream(Cup cup, Video video) {
        SolidTangoManager.me().removeLivestream(cup, video);
    }

    /**
     * Removes every visible livestream Video of the match. For each one the remote delete is
     * tried, any exception is only logged, then the Video is removed locally and
     * SHOULD_HAVE_LIVESOURCE is cleared. Hidden livestream Videos are not touched. Returns true in
     * every case.
     */
    public static boolean removeLivestream(Cup cup, Match match) {
        List<Video> videos = VideoImpl.getVideosByMatchId(match.getId());
        for (Video v : videos) {
            if (v.getSetting(Video.Settings.IS_LIVESTREAM).isTrue()) {
                try {
                    SolidTango.removeLivestream(cup, v);
                } catch (Exception e) {
                    Logga.Crash(e);
                }
                v.remove();
                match.getSetting(MatchSettings.SHOULD_HAVE_LIVESOURCE).clear();
            }
        }

        return true;
    }

    /**
     * Unpublishes each visible livestream remotely and hides its Video, after which
     * getVisibleLivestreamVideo finds nothing and matchHasUnpublishedLivestream is true. The
     * manager call comes first and its exceptions are not caught, so if it throws, the Video stays
     * visible.
     */
    public static void unpublishLivestream(Cup cup, Match match) {
        List<Video> videos = VideoImpl.getVideosByMatchId(match.getId());
        for (Video v : videos) {
            if (v.getSetting(Video.Settings.IS_LIVESTREAM).isTrue()) {
                SolidTangoManager.me().unpublishLivestream(cup, v);
                v.setHidden(true);
                match.getSetting(MatchSettings.SHOULD_HAVE_LIVESOURCE).clear();
            }
        }
    }

    /**
     * Uses getAllVideosByMatchId so hidden Videos are found. Each livestream Video is published
     * remotely and shown again, including any that are already visible.
     */
    public static void republishLivestream(Cup cup, Match match) {
        List<Video> videos = VideoImpl.getAllVideosByMatchId(match.getId());
        for (Video v : videos) {
            if (v.getSetting(Video.Settings.IS_LIVESTREAM).isTrue()) {
                SolidTangoManager.me().publishLivestream(cup, v);
                v.setHidden(false);
                match.getSetting(MatchSettings.SHOULD_HAVE_LIVESOURCE).clear();
            }
        }
    }

 
    /**
     * Private wrapper around the manager's create call. It returns the parsed reply that
     * createLivestream hands back to its caller.
     */
    private static SolidTangoLivestreamResponse postLivestream(Cup cup, SolidTangoLivestreamPayload payload) {
        return SolidTangoManager.me().postLivestream(cup, payload);
    }

    /**
     * Private wrapper around the manager's update call. Callers often set only id and the changed
     * fields, relying on nulls being left out of the JSON.
     */
    private static SolidTangoLivestreamResponse putLivestream(Cup cup, SolidTangoLivestreamPayload payload) {
        return SolidTangoManager.me().putLivestream(cup, payload);
    }



  

    /**
     * Wrapper for creating a livesource. createLivesource reads the id from the reply it returns.
     */
    private static SolidTangoLivesourceResponse postLivesource(Cup cup, SolidTangoLivesourcePayload payload) {
        return SolidTangoManager.me().postLivesource(cup, payload);
    }


    /**
     * The paywall is decided by alpha name only; cups not listed get access_restriction 0 in
     * setAccessAndPrice.
     */
    public static boolean hasPaywall(Cup cup) {
        return cup.getAlphaName().equals("partille") ||
                cup.getAlphaName().equals("scaniacup") ||
                cup.getAlphaName().equals("telgeopen") ||
                cup.getAlphaName().equals("sifc") ||
                cup.getAlphaName().equals("goranssoncup") ||
                cup.getAlphaName().equals("lsp") ||
                cup.getAlphaName().equals("lpsbasket") ||
                cup.getAlphaName().equals("goranssoncup") ||
                cup.getAlphaName().equals("solvesborgcupen") ||
                cup.getAlphaName().equals("flygfyrensommarcup") ||
                cup.getAlphaName().equals("orebrocupeninnebandy");
    }

    /**
     * Recording paywall by alpha name; it names the same cup that setAccessAndPrice makes paid
     * once ended is true.
     */
    public static boolean hasPaywallForRecordings(Cup cup) {
        return cup.getAlphaName().equals("gothiaib");
    }


    /**
     * A request that handleApiMessage builds for its caller to send: the HTTP method, the full URL
     * with the cup's subdomain and api key, and a JSON body.
     */
    public static class SolidTangoApiMessage {
        public String method;
        public String url;
        public String body;
    }


    /**
     * Turns a match change message into one livestream request, or null. A match that already has
     * a livestream Video gets a PUT that refreshes title, description, categories, tags and the
     * padded times. A match without one gets a POST to create a stream plus a placeholder Video,
     * but only if its arena has a source for that day. Null comes back for messages that are not
     * match changes, unscheduled matches that have a Video, matches without a location, hidden
     * Videos and invalid sources.
     */
    public static SolidTangoApiMessage handleApiMessage(ApiMessage msg) {

        int apiConsumerId = msg.getConsumerId();
        ApiConsumer consumer = EntityFactory.get(apiConsumerId, ApiConsumerImpl.class);

        if (msg.isChange() && msg.getChangedContent().getType() == ApiTypes.match) {
            ApiMatch content = (ApiMatch) msg.getChangedContent();
            int matchId = content.getId();
            Match m = EntityFactory.get(matchId, MatchImpl.class);
            // getLivestreamVideo also finds hidden Videos, so a hidden stream counts as existing
            // here and keeps the create branch from making a second stream.
            Video v = getLivestreamVideo(m);

            Edition e = EntityFactory.get(msg.getEditionId(), EditionImpl.class);
            Cup cup = e.getCup();

            MatchTimeWrapper mtw = new MatchTimeWrapper(m);

            // Once a match that has a stream is no longer scheduled, nothing is sent for it.
            if (!mtw.isScheduled() && v != null) {
                if (!v.getSetting(Video.Settings.HAS_CONTENT).isTrue(false)) {
                    return null;
                }
                return null;
            }

            if (content.location_id != null) {
                Arena a = EntityFactory.get(content.location_id, ArenaImpl.class);
                // The edition day is looked up from the match start, so whether a source exists is
                // checked for that particular day.
                EditionDay day = e.getEditionDay(mtw.getDate().getTime());

                if (v != null) {
                    // valid==true if match has valid source,
                    // OR if cup uses departments.
                    boolean valid = SolidTangoSourceImpl.hasSource(a, day, msg.getEditionId()) || SolidTangoBehaviour.fromCup(e.getCup()) == SolidTangoBehaviour.Departments;

                    if (!valid) {
                        if (!v.getSetting(Video.Settings.HAS_CONTENT).isTrue(false)) {
                            return null;
                        }
                        return null;
                    }
                    if (!v.isHidden()) {
                        SolidTangoSourceImpl.getSource(a, msg.getEditionId());

                        SolidTangoLivestreamPayload payload = new SolidTangoLivestreamPayload();
                        LiveStreamDescription description = getLiveStreamDescription(cup, m);
                        payload.id = v.getVideoId();
                        payload.description = description.description;
                        payload.title = description.title;
                        payload.categories = description.categories();
                        payload.tags = SolidTangoLivestreamPayload.generateTags(cup, m);

                        Date startsAt = mtw.getDate().getTime();
                        Date endsAt = mtw.getEndDate();
                        // The window is widened by padding on both sides, e.g. a match from 10:00
                        // to 10:50 gets a live_start_at of 09:58 and a live_end_at of 10:52.
                        startsAt = new Date(startsAt.getTime() - padding());
                        endsAt = new Date(endsAt.getTime() + padding());

                        payload.live_start_at = df.format(startsAt);
                        payload.live_end_at = df.format(endsAt);

                        SolidTangoBehaviour stb = SolidTangoBehaviour.fromCup(e.getCup());
                        if (stb == SolidTangoBehaviour.LiveSources) {
                            // The livesource is left unchanged here.
                            if (!v.getSetting(Video.Settings.IS_LIVESOURCE_DISCONNECTED).isTrue()) {
                                if (m.getSetting(MatchSettings.SHOULD_HAVE_LIVESOURCE).isTrue()) {
                                }
                            }
                        } else {
                            // Departments cups get the formatted name of the match's current
                            // location as departments on every update.
                            Arena arena = (Arena) mtw.getLocation();
                            Format formats = cup.getFormats();
                            String arenaname = arena.getName().format(formats.format("<*'arena_simple'*>"));
                            payload.departments = arenaname;
                        }

                        SolidTangoApiMessage message = new SolidTangoApiMessage();
                        // The PUT URL carries the stream id in its path, with the api key as a
                        // query parameter.
                        message.url = String.format("https://%s.solidtango.com/api/v1/livestreams/%s?api_key=%s",
                                ServerSolidTangoManager.getSubDomain(cup), v.getVideoId(), ServerSolidTangoManager.getApiKey(cup));

                        message.method = "PUT";
                        message.body = new Gson().toJson(payload);

                        return message;

                    }
                } else {
                    // Create a placeholder video; it is linked to the stream when the POST response arrives.
                    if (SolidTangoSourceImpl.hasSource(a, day, msg.getEditionId())) {
                        SolidTangoSource source = SolidTangoSourceImpl.getSource(a, msg.getEditionId());

                        LiveStreamDescription description = getLiveStreamDescription(cup, m);
                        Date startsAt = mtw.getDate().getTime();
                        Date endsAt = mtw.getEndDate();
                        startsAt = new Date(startsAt.getTime() - padding());
                        endsAt = new Date(endsAt.getTime() + padding());

                        SolidTangoLivestreamPayload payload = SolidTango.getCreateLiveStreamPayload(cup, description.title, description.description, description.arenaName, description.categories(), m, source, startsAt, endsAt);

                        // The placeholder is created before the request is returned, so
                        // handleApiResponse has a NOT_SET Video to link when the POST reply
                        // arrives.
                        createVideo(m);

                        SolidTangoApiMessage message = new SolidTangoApiMessage();
                        // The create URL has no stream id; the new id comes back in the reply.
                        message.url = String.format("https://%s.solidtango.com/api/v1/livestreams?api_key=%s",
                                ServerSolidTangoManager.getSubDomain(cup), ServerSolidTangoManager.getApiKey(cup));

                        message.method = "POST";
                        message.body = new Gson().toJson(payload);

                        return message;
                    }
                }

            }
        }
        return null;
    }

    /**
     * Synchronous create: builds the full payload, posts it through the manager and returns the
     * parsed reply. It creates no Video; the caller does that.
     */
    public static SolidTangoLivestreamResponse createLivestream(Cup cup, String title, String description, String arenaName, String categorie, Match match, SolidTangoSource liveSource, Date startsAt, Date endsAt) {
        SolidTangoLivestreamPayload payload = getCreateLiveStreamPayload(cup, title, description, arenaName, categorie, match, liveSource, startsAt, endsAt);
        return postLivestream(cup, payload);
    }

    /**
     * Builds a full create body. legacy_id is the match id as text so that handleApiResponse can
     * find the match again. Departments cups get the arena name, the price comes from
     * setAccessAndPrice with ended false, recording is off with merge on, and the countdown flag
     * and team tags are set.
     */
    private static SolidTangoLivestreamPayload getCreateLiveStreamPayload(Cup cup, String title, String description, String arenaName, String categories, Match match, SolidTangoSource source, Date startsAt, Date endsAt) {
        boolean departments = SolidTangoBehaviour.fromCup(cup) == SolidTangoBehaviour.Departments;

        SolidTangoLivestreamPayload payload = new SolidTangoLivestreamPayload();
        payload.title = title;
        payload.description = description;
        payload.categories = categories;
        payload.legacy_id = match.getId() + "";
        if (departments) {
            payload.departments = arenaName;
        } else {
            if (match.getSetting(MatchSettings.SHOULD_HAVE_LIVESOURCE).isTrue()) {
            }
        }
        payload.setAccessAndPrice(cup, false);
        payload.record = false;
        payload.merge_recordings = true;
        // published_at is the moment the payload is built.
        payload.published_at = df.format(new Date());

        startsAt = new Date(startsAt.getTime() - padding());
        endsAt = new Date(endsAt.getTime() + padding());
        payload.live_start_at = df.format(startsAt);
        payload.live_end_at = df.format(endsAt);
        payload.countdown_type = true;
        payload.tags = SolidTangoLivestreamPayload.generateTags(cup, match);

        return payload;
    }



    /**
     * Detaches the stream's source by sending live_source_ident -1 in a PUT. With allowReconnect
     * false the Video is marked IS_LIVESOURCE_DISCONNECTED, which makes
     * updateLiveStreamDescription stop sending source data. SHOULD_HAVE_LIVESOURCE is set false in
     * either case. The match must already have a livestream Video, hidden or not.
     */
    public static void disconnectLiveSourceFromLiveStream(Cup cup, Match match, boolean allowReconnect) {

        Video v = getLivestreamVideo(match);
        String streamId = v.getVideoId();

        SolidTangoLivestreamPayload payload = new SolidTangoLivestreamPayload();
        payload.id = streamId;
        payload.live_source_ident = -1;
        System.out.println("disconnect, sending payload " + new Gson().toJson(payload));

        putLivestream(cup, payload);
        if (!allowReconnect) {
            v.getSetting(Video.Settings.IS_LIVESOURCE_DISCONNECTED).set(true);
        }

        match.getSetting(MatchSettings.SHOULD_HAVE_LIVESOURCE).set(false);
    }



    /**
     * Sends a PUT carrying only the id, access and prices, computed with the ended flag, so a cup
     * that charges for recordings becomes paid once ended is true. The match must have a
     * livestream Video, hidden or not.
     */
    public static void updatePriceForRecording(Cup cup, Match match, boolean ended) {
        Video v = getLivestreamVideo(match);
        String streamId = v.getVideoId();
        SolidTangoLivestreamPayload payload = new SolidTangoLivestreamPayload();
        payload.id = streamId;

        boolean disconnected = v.getSetting(Video.Settings.IS_LIVESOURCE_DISCONNECTED).isTrue();
        if (!disconnected && SolidTangoBehaviour.fromCup(cup) == SolidTangoBehaviour.LiveSources) {

            if (match.getSetting(MatchSettings.SHOULD_HAVE_LIVESOURCE).isTrue()) {

                MatchTimeWrapper mtw = new MatchTimeWrapper(match);
                Arena arena = (Arena) mtw.getLocation();
                SolidTangoSourceImpl.getSource(arena, match.getRound().getDivision().getEdition().getId());
            }
        }
        payload.setAccessAndPrice(cup, ended);

        putLivestream(cup, payload);
    }



    /**
     * Moves only the end time of a visible stream, to the match end plus padding. Streams with a
     * blank video id are skipped. Finished matches get a log line instead of a request.
     */
    public static void setEndDateOnLiveStream(Cup cup, Edition edition, Match match) {
        Video v = getVisibleLivestreamVideo(match);
        if (v != null) {
            String streamId = v.getVideoId();
            if (StringUtils.isBlank(streamId)) {
                return;
            }
            MatchTimeWrapper mtw = new MatchTimeWrapper(match);
            Arena arena = (Arena) mtw.getLocation();

            // Only set end date if this match is using livesources
            if (SolidTangoSourceImpl.hasSource(arena, edition.getId())) {
                // Only the end is padded, e.g. an end of 10:50 is sent as 10:52; the start on the
                // stream is left as it was.
                Date endDate = new Date(mtw.getEndDate().getTime() + padding());
                SolidTangoLivestreamPayload payload = new SolidTangoLivestreamPayload();
                payload.id = streamId;
                payload.live_end_at = df.format(endDate);

                if (!match.isFinished()) {
                    if (match.getSetting(MatchSettings.SHOULD_HAVE_LIVESOURCE).isTrue()) {
                        SolidTangoSourceImpl.getSource(arena, edition.getId());
                    }

                    putLivestream(cup, payload);
                } else {
                    System.err.println("finished match - wont set livesource: " + match.getMatchNumber().getMatchNr());
                }

            }

        }
    }


    /**
     * For livesource cups, a livesource titled with the formatted arena name is created remotely
     * and its returned id is stored. Departments cups get a local SolidTangoSource with an empty
     * source id and no remote call.
     */
    public static SolidTangoSource createLivesource(Cup cup, Arena arena, Edition edition) {
        if (SolidTangoBehaviour.fromCup(cup) == SolidTangoBehaviour.LiveSources) {


            Format formats = cup.getFormats();
            String arenaname = arena.getName().format(formats.format("<*'arena_simple'*>"));
            SolidTangoLivesourcePayload payload = new SolidTangoLivesourcePayload();
            payload.legacy_id = arena.getId() + "_" + edition.getId();
            payload.title = arenaname;
            payload.record = false;
            payload.merge_recordings = true;
            SolidTangoLivesourceResponse result = postLivesource(cup, payload);
            // The local record ties the cup, edition and arena to the remote id, which
            // SolidTangoSourceImpl.getSource later returns for that arena and edition.
            return SolidTangoSourceImpl.construct(cup, edition, arena, result.id);
        } else {
            return SolidTangoSourceImpl.construct(cup, edition, arena, "");
        }
    }

    /**
     * Text parts of a stream, computed once per match and shared by the create and update
     * payloads; getLiveStreamDescription fills the package-private fields.
     */
    public static class LiveStreamDescription {
        String title;
        String description;
        String arenaName;
        String group;
        String sport;

        /**
         * Returns the group, plus the sport category after a comma when one is set, e.g. group
         * "P12 A" and sport "floorball" give "P12 A,floorball". sport is set only for editions
         * with several subcups and is null for unmapped sports; in either of those cases the group
         * alone is returned.
         */
        public String categories() {
            String categories = group;
            if (!StringUtils.isBlank(sport)) {
                categories += "," + sport;
            }

            return categories;
        }
    }

    /**
     * Builds the title, description, group, sport and arena name for a match. Side names come from
     * the cup formats, unless a cached match exists, in which case its formatted names are used
     * instead. The title layout depends on the cup's behaviour and is cut to 100 characters. The
     * description language follows the cup's default language.
     */
    private static LiveStreamDescription getLiveStreamDescription(Cup cup, Match m) {
        LiveStreamDescription description = new LiveStreamDescription();

        Format formats = cup.getFormats();
        Edition edition = m.getEdition();
        String category = m.getRound().getDivision().getLocalCategory().getShortName();
        String divname = m.getRound().getDivision().getName().format(formats.format("<*'division_simple'*>"));
        String homename = m.getName().format(formats.format("<*format='source(home)' 'matchActor_simple'*>"));
        String awayname = m.getName().format(formats.format("<*format='source(away)' 'matchActor_simple'*>"));
        CachedMatch cm = m.getCachedMatch();
        if (cm != null) {
            homename = cm.getFormattedHomeName(false);
            awayname = cm.getFormattedAwayName(false);
        }

        MatchTimeWrapper mtw = new MatchTimeWrapper(m);
        Arena arena = (Arena) mtw.getLocation();
        String arenaname = arena.getName().format(formats.format("<*'arena_simple'*>"));

        SolidTangoBehaviour stb = SolidTangoBehaviour.fromCup(cup);


        if (stb == SolidTangoBehaviour.Departments) {
            String home3 = Util.scoreboard_name3(homename);
            String away3 = Util.scoreboard_name3(awayname);
            // Departments titles give each full name cut to 31 characters, its scoreboard_name3
            // form in brackets, then the category and division, with the whole title cut to 100
            // characters.
            description.title = Util.cutString(Util.cutString(homename, 31) + " (" + home3 +")" + " - " + Util.cutString(awayname, 31) + " (" + away3 +")" + " - " + category + " " + divname, 100);
        } else {
            // Other cups put the category and division first, e.g. "P12 A: Home - Away".
            description.title = Util.cutString(category + " " + divname + ": " + homename + " - " + awayname, 100);
        }

        description.group = category + " " + divname;
        // Editions with one subcup get no sport category, so their categories are just the group.
        if (edition.getSubCups().size() > 1) {
            SubCup sc = m.getSubcup();
            description.sport  = getSolidTangoSportCategory(sc.getSport());
        }


        // The code "sv" is compared without regard to case; any other language gets the English
        // text.
        if (cup.getDefaultLanguage().getCode().equalsIgnoreCase("sv")) {
            description.description = common.T.T("X - Y\nSpelplan: Z\nGrupp: W\nMatch: {5}\n\n",
                    homename, awayname, arenaname, category + " " + divname, m.getMatchNumber().toString());
                    
                            
       } else {
           description.description = common.T.T("X - Y\nField: Z\nGroup: W\nMatch: {5}\n\n",
                   homename, awayname, arenaname, category + " " + divname, m.getMatchNumber().toString());
                   
       }
       
       if (m.isWalkover()) {
    	   // match is walkover, add warning text to description	   
    	   String walkoverText = ""; 
    	   if (cup.getDefaultLanguage().getCode().equalsIgnoreCase("sv")) {
               walkoverText = "Denna match har markerats som walkover och kommer inte att spelas. \n";
    	   } else { 
               walkoverText = "This game has been marked as walkover and will not be played. \n";    		   
    	   }
    	   description.description = walkoverText + description.description;
       }
       
        // The arena name is kept separately because departments cups send it as the department in
        // both the create and update payloads.
        description.arenaName = arenaname;


        return description;
    }

    /**
     * Must be lowercase and dash-separated
     */
    private static String getSolidTangoSportCategory(Sport sport) {
        String an = sport.getAlphaName();
        
        if ("Rullstolsrugby".equals(an)) return "wheelchair-rugby";
        if ("Boccia".equals(an))         return "boccia";
        if ("Goalball".equals(an))       return "goalball";
        if ("Bowling".equals(an))        return "bowling";
        if ("Electric hockey".equals(an))return "electric-hockey";
        if ("Innebandy".equals(an))      return "floorball";
        if ("Innefotboll".equals(an))    return "football";
        if ("Ice hockey".equals(an))     return "para-ice-hockey";
        if ("Ishockey".equals(an))       return "para-ice-hockey";
        if ("Swimming".equals(an))       return "swimming";
        if ("Bordtennis".equals(an))     return "table-tennis";
        if ("Tennis".equals(an))         return "tennis";
        if ("R-Basket".equals(an))       return "wheelchair-basketball";
        if ("Rullstolsinnebandy".equals(an)) return "wheelchair-floorball";
        return null;
    }


    /**
     * Sends a PUT that refreshes the title, description, categories, tags and padded window of the
     * match's livestream, hidden or not. Unless the source was disconnected, departments cups also
     * get the arena name, and livesource cups get the arena's source id when the match should have
     * a livesource and setLiveSource is true. Otherwise live_source_ident stays null and is left
     * out of the JSON.
     */
    public static void updateLiveStreamDescription(Cup cup, Match m, boolean setLiveSource) {
        MatchTimeWrapper mtw = new MatchTimeWrapper(m);
        Video v = getLivestreamVideo(m);
        String streamId = v.getVideoId();

        LiveStreamDescription description = getLiveStreamDescription(cup, m);
        SolidTangoLivestreamPayload payload = new SolidTangoLivestreamPayload();
        payload.id = streamId;
        payload.description = description.description;
        payload.title = description.title;
        payload.categories = description.categories();
        payload.tags = SolidTangoLivestreamPayload.generateTags(cup, m);

        Date startsAt = mtw.getDate().getTime();
        Date endsAt = mtw.getEndDate();
        startsAt = new Date(startsAt.getTime() - padding());
        endsAt = new Date(endsAt.getTime() + padding());

        payload.live_start_at = df.format(startsAt);
        payload.live_end_at = df.format(endsAt);

        Arena arena = (Arena) mtw.getLocation();


        // Only update livesource if
        //  a) not disconnected
        //  b) match has source
        if (!v.getSetting(Video.Settings.IS_LIVESOURCE_DISCONNECTED).isTrue()) {
            if (SolidTangoBehaviour.fromCup(cup) == SolidTangoBehaviour.Departments) {
                payload.departments = description.arenaName;
            } else {
                if (m.getSetting(MatchSettings.SHOULD_HAVE_LIVESOURCE).isTrue() && setLiveSource) {
                    SolidTangoSource source = SolidTangoSourceImpl.getSource(arena, m.getRound().getDivision().getEdition().getId());
                    payload.live_source_ident = source.getSourceId();
                }
            }
        }

        System.out.println("updateLiveStreamDescription, Putting " + new Gson().toJson(payload));
        putLivestream(cup, payload);

    }

    /**
     * Synchronous route: describes the match, gets the arena's source for the match's edition,
     * posts the stream and builds the full Video from the reply, so no placeholder or
     * handleApiResponse step is involved.
     */
    public static SolidTangoLivestreamResponse createLivestream(Cup cup, Match m) {
        LiveStreamDescription description = getLiveStreamDescription(cup, m);
        MatchTimeWrapper mtw = new MatchTimeWrapper(m);
        Arena arena = (Arena) mtw.getLocation();

        Date startsAt = mtw.getDate().getTime();
        Date endsAt = mtw.getEndDate();

        SolidTangoSource source = SolidTangoSourceImpl.getSource(arena, m.getRound().getDivision().getEdition().getId());
        SolidTangoLivestreamResponse stream = createLivestream(cup, description.title, description.description, description.arenaName, description.categories(), m, source, startsAt, endsAt);
        createVideo(m, stream); // Links all video stuff.
        return stream;
    }

    /**
     * True when any livestream Video exists, hidden ones included.
     */
    public static boolean matchHasLivestream(Match m) {
        Video v = getLivestreamVideo(m);
        return v != null;
    }

    /**
     * Only the first livestream Video found decides; the match counts as published when that Video
     * is not hidden.
     */
    public static boolean matchHasPublishedLivestream(Match m) {
        Video v = getLivestreamVideo(m);
        if (v != null) {
            return !v.isHidden();
        }

        return false;
    }

    /**
     * Unpublished livestreams ARE hidden.
     */
    public static boolean matchHasUnpublishedLivestream(Match m) {
        List<Video> videos = VideoImpl.getAllVideosByMatchId(m.getId());
        
        Video v = null;
        for (Video _v : videos) {
            if (_v.getSetting(Video.Settings.IS_LIVESTREAM).isTrue()) {
                v = _v;
                break;
            }
        }

        if (v != null) {
            return v.isHidden();
        }

        return false;
    }

    public static Match findMatchWithLiveStreamId(String currentLiveStreamId) {
        // Looks the Video up by its remote stream id through the byVideoId index, and returns null
        // when no Video carries that id.
        Video video = VideoImpl.byVideoId.getEntity(currentLiveStreamId);
        if (video != null) {
            return video.getMatch();
        }

        return null;
    }

    /**
     * Sends an invisible scoreboard to a livesource with the cup's template; dash names and zero
     * scores fill the remaining fields.
     */
    public static void hideScoreboard(Cup cup, String sourceId) {
        SolidTangoScoreboardPayload payload = new SolidTangoScoreboardPayload();
        payload.home_name = "-";
        payload.away_name = "-";
        payload.home_score = 0;
        payload.away_score = 0;
        payload.visible = false;
        payload.template_id = SolidTangoScoreboardPayload.SolidTangoScoreboardTemplates.fromCup(cup).id;
        putScoreboardOnSource(cup, sourceId, payload);
    }

    /**
     * Puts the current names and score on the match's visible stream, using scoreboard_name3 names
     * and results from MatchCache. Nothing is sent when the stream is hidden or absent.
     */
    public static void showScoreboard(Cup cup, Match match, String sourceId) {
        Video v = getVisibleLivestreamVideo(match);
        if (v != null) {
            String liveStreamId = v.getVideoId();
            SolidTangoScoreboardPayload payload = new SolidTangoScoreboardPayload();

            Format formats = cup.getFormats();
            payload.home_name = Util.scoreboard_name3(match.getName().format(formats.format("<*format='source(home)' 'matchActor_simple'*>")));
            payload.away_name = Util.scoreboard_name3(match.getName().format(formats.format("<*format='source(away)' 'matchActor_simple'*>")));
            CachedMatch cm = MatchCache.me().getMatch(match.getId());

            payload.home_score = cm.getHomeResult();
            payload.away_score = cm.getAwayResult();
            payload.visible = true;
            payload.template_id = SolidTangoScoreboardPayload.SolidTangoScoreboardTemplates.fromCup(cup).id;

            putScoreboard(cup, liveStreamId, payload);
        }
        
    }

    /**
     * Chooses how streams are tied to arenas: the listed cups send the arena name as departments,
     * and every other cup uses livesources created per arena and edition.
     */
    public static enum SolidTangoBehaviour {
        LiveSources, Departments;

        /**
         * Decided by alpha name only; any cup not listed is LiveSources.
         */
        public static SolidTangoBehaviour fromCup(Cup cup) {
            if (cup.getAlphaName().equals("scaniacup") ||
                    cup.getAlphaName().equals("solvesborgcupen") ||
                cup.getAlphaName().equals("telgeopen") ||
                cup.getAlphaName().equals("malmoopen") ||
                cup.getAlphaName().equals("flygfyrensommarcup") ||
                cup.getAlphaName().equals("sifc") ||
                cup.getAlphaName().equals("lsp") ||
                cup.getAlphaName().equals("lpsbasket") ||
                cup.getAlphaName().equals("parisworldgames") ||
                cup.getAlphaName().equals("orebrocupeninnebandy")) {
                return Departments;

            }
            return LiveSources;
        }
    }

    /**
     * True if any API consumer registered for the cup is a SolidTango consumer.
     */
    public static boolean isActiveFor(Cup cup) {
        for (ApiConsumer consumer : ApiConsumerImpl.byCup(cup)) {
            if (consumer.isSolidTango()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Like the cup variant, but the consumer must also cover this edition.
     */
    public static boolean isActiveFor(Edition edition) {
        for (ApiConsumer consumer : ApiConsumerImpl.byCup(edition.getCup())) {
            if (consumer.isSolidTango() && consumer.hasEdition(edition)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Two minutes in milliseconds (2 × 60 × 1000 = 120000), subtracted from start times and added
     * to end times.
     */
    public static long padding() {
        long twomins = 2 * 60 * 1000;
        
        return twomins;
    }

    /**
     * Handles the reply to a request built by handleApiMessage. For POST, the body is parsed as a
     * livestream reply, and legacy_id (the match id sent in the create payload) locates the match
     * whose placeholder Video is then linked. Ids that match no entity are ignored. Other methods
     * change nothing.
     */
    public static void handleApiResponse(String response, String method) {
        if (method.equalsIgnoreCase("DELETE")) {
        }


        if (method.equalsIgnoreCase("POST")) {
            SolidTangoLivestreamResponse r = new Gson().fromJson(response, SolidTangoLivestreamResponse.class);
            // Link created livestream to the match
            Match m = EntityFactory.get(Util.toInt(r.legacy_id), MatchImpl.class);
            if (m != null) {
                linkVideo(m, r);
            }
        }
    }

    /**
     * Collects the LiveSources cups of every SolidTango consumer; departments cups are left out.
     */
    public static List<Cup> getCups() {
        List<Cup> cups = new ArrayList<>();
        for (ApiConsumer consumer : ApiConsumerImpl.getAll()) {
            if (consumer.isSolidTango()) {
                for (Cup cup : consumer.getCups()) {
                    if (SolidTangoBehaviour.fromCup(cup) == SolidTangoBehaviour.LiveSources) {
                        cups.add(cup);
                    }
                }
            }
        }

        return cups;
    }
}
