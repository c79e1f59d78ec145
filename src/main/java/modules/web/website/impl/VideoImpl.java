/*
 * Loads video entities from web.entityView_videos and offers cached lookups of videos by video id,
 * match and edition. The match-based helpers first run a query joining matches with visible
 * videos, read the rows as cached matches, then fetch each match's visible videos, newest first,
 * into an insertion-ordered map. Setters write changes to web.videos, and changing the match also
 * clears that match's cache entry locally and by broadcast. getExternalLink builds a link from the
 * video's EXTERNAL_LINK setting.
 */
package modules.web.website.impl;

import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.name.Name;
import common.name.composite.CompositeName;
import common.name.composite.NameHolder;

import db.DataSet;
import db.Query;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import modules.common.EntityTable;
import modules.common.impl.EntityImpl;
import modules.cup.iface.Match;
import modules.cup.impl.MatchImpl;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchCache;
import modules.web.website.iface.Video;

import org.apache.commons.lang.StringUtils;

@EntityTable("web.videos")
@Taint(Taints.video)
@Cached(Taints.video)
public class VideoImpl extends EntityImpl implements Video {

	/*
	 * ***** SQL QUERIES ****
	 */
	@Cached(Taints.video)
	public static final Query SQL = new Query(VideoImpl.class, 0, "SELECT * FROM web.entityView_videos WHERE id = %d");

	@Cached(Taints.video)
	public static final Query byVideoId = new Query(VideoImpl.class, 1, "SELECT * FROM web.entityView_videos WHERE videoId = '%s'");

	@Cached(Taints.video)
	public static final Query byMatchId = new Query(VideoImpl.class, 2, "SELECT * FROM web.entityView_videos WHERE matchId = '%s' AND hidden = 0 ORDER BY created DESC");

	/**
	 * Matches in one edition and sub-cup that have a visible video and are finished or live,
	 * excluding videos whose username is solidtango, newest first; the last placeholder caps the
	 * row count.
	 */
	@Cached({Taints.video, Taints.match})
	public static final Query latestMatchesWithVideoByEditionSubCup = new Query(VideoImpl.class, 3999, "" + "SELECT DISTINCT matches.* FROM cash.matches, web.videos " +
			"\tWHERE editionId = %d " +
			"\t\tAND subCupId = %d " +
			"\t\tAND matches.matchId = videos.matchId " +
			"\t\tAND videos.hidden = 0 " +
			"\t\tAND (matches.finished = 1 OR matches.live = 1)" +
			"\t\tAND videos.username != 'solidtango' " +
			"\tORDER BY startTime DESC " +
			"\tLIMIT %d");

	/**
	 * The team fills both the home and away placeholders, so matches where it plays either side
	 * are included.
	 */
	@Cached({Taints.video, Taints.match})
	public static final Query matchesWithVideoByTeam = new Query(VideoImpl.class, 39, "" + "SELECT DISTINCT matches.* FROM cash.matches, web.videos " +
			"\tWHERE matches.matchId = videos.matchId " +
			"\t\tAND videos.hidden = 0 " +
			"\t\tAND (matches.homeId = %d OR matches.awayId = %d) " +
			"\tORDER BY startTime DESC");

	@Cached({Taints.video, Taints.match})
	public static final Query matchesWithVideoByDivision = new Query(VideoImpl.class, 38769, "" + "SELECT DISTINCT matches.* FROM cash.matches, web.videos " +
			"\tWHERE matches.matchId = videos.matchId " +
			"\t\tAND videos.hidden = 0 " +
			"\t\tAND matches.divisionId = %d " +
			"\tORDER BY startTime DESC");

	@Cached(Taints.video)
	public final static Query query_byEdition = new Query(VideoImpl.class, 4, "SELECT videos.* FROM cash.matches, web.entityview_videos as videos WHERE matches.editionid = %d AND videos.matchid = matches.matchid");

	@Cached(Taints.video)
	public static final Query byMatchId_all = new Query(VideoImpl.class, 5, "SELECT * FROM web.entityView_videos WHERE matchId = '%s' ORDER BY created DESC");

	private static final long serialVersionUID = 6249065584476777151L;

	/*
	 * ****** STATIC *****
	 */

	public static Map<CachedMatch, List<Video>> getLatestMatches(int editionId, int subCupId, int nbMatches) {

		// LinkedHashMap keeps the query's newest-first match order when the map is iterated.
		Map<CachedMatch, List<Video>> matchVideos = new LinkedHashMap<>();

		DataSet ds = latestMatchesWithVideoByEditionSubCup.runQuery(editionId, subCupId, nbMatches);

		List<CachedMatch> matches = MatchCache.me().readMatches(ds);
		for (CachedMatch cm : matches) {

			// Runs one more query per match; byMatchId omits hidden videos, so each list holds
			// only visible ones.
			List<Video> videos = getVideosByMatchId(cm.getMatchId());
			matchVideos.put(cm, videos);
		}
		return matchVideos;
	}

	public static Map<CachedMatch, List<Video>> getTeamMatches(int teamId) {

		Map<CachedMatch, List<Video>> matchVideos = new LinkedHashMap<>();

		// The same id goes to both placeholders of the home-or-away condition.
		DataSet ds = matchesWithVideoByTeam.runQuery(teamId, teamId);

		List<CachedMatch> matches = MatchCache.me().readMatches(ds);
		for (CachedMatch cm : matches) {
			List<Video> videos = getVideosByMatchId(cm.getMatchId());
			matchVideos.put(cm, videos);
		}
		return matchVideos;
	}

	public static Map<CachedMatch, List<Video>> getVideosByDivisionId(int divisionId) {

		Map<CachedMatch, List<Video>> matchVideos = new LinkedHashMap<CachedMatch, List<Video>>();

		DataSet ds = matchesWithVideoByDivision.runQuery(divisionId);

		List<CachedMatch> matches = MatchCache.me().readMatches(ds);
		for (CachedMatch cm : matches) {
			List<Video> videos = getVideosByMatchId(cm.getMatchId());
			matchVideos.put(cm, videos);
		}
		return matchVideos;

	}

	public static List<Video> getVideosByMatchId(int matchId) {
		return byMatchId.getEntities(Video.class, matchId);
	}

	/**
	 * Get all videos including hidden ones.
	 */
	public static List<Video> getAllVideosByMatchId(int matchId) {
		// Ordered newest first by creation.
		return byMatchId_all.getEntities(Video.class, matchId);
	}

	public static List<Video> getLivestreamsByMatchId(int matchId) {
		// Starts from the visible videos only, so a hidden livestream never appears in the result.
		List<Video> videos = byMatchId.getEntities(Video.class, matchId);
		List<Video> livestreams = new ArrayList<>();
		for (Video v : videos) {
			if (v.getSetting(Video.Settings.IS_LIVESTREAM).isTrue())
				livestreams.add(v);
		}
		return livestreams;
	}

	/*
	 * ************** Fields **************
	 */
	private String videoId;
	private String username;
	private String title;

	private String imageURL;

	private int matchId;

	private boolean hidden;

	private double latitude;
	private double longitude;
	private Date creationDate;

	public VideoImpl(DataSet ds) {
		super(ds);
		this.videoId = ds.getString("videoId");
		this.username = ds.getString("username");
		this.title = ds.getString("title");
		// The thumburl column backs imageURL; setImageURL writes the same column.
		this.imageURL = ds.getString("thumburl");
		this.matchId = ds.getInt("matchId");
		this.hidden = ds.isTrue("hidden");
		this.latitude = ds.getDouble("lat");
		this.longitude = ds.getDouble("lon");
		// Date(long) reads the value as milliseconds since the epoch.
		this.creationDate = new Date(ds.getLong("created"));
	}

	@Override
	public Name getName() {
		// Holds the ids, texts, match reference and creation date; hidden and the coordinates are
		// left out.
		CompositeName n = new CompositeName();
		n.add("videoId", videoId);
		n.add("username", username);
		n.add("title", title);
		n.add("imageURL", imageURL);

		n.add("match", NameHolder.entity(matchId, MatchImpl.class));
		n.add("creation", creationDate);
		return n;
	}

	/**
	 * @return the videoId
	 */
	@Override
	public String getVideoId() {
		return videoId;
	}

	/**
	 * @param newVideoId
	 *            the videoId to set
	 */
	@Override
	public void setVideoId(String newVideoId) {
		// StringUtils.equals is null-safe, so nothing is written when the value is unchanged,
		// including when both are null.
		if (!StringUtils.equals(this.videoId, newVideoId)) {
			videoId = newVideoId;
			set("web.videos", "videoId", newVideoId);
		}
	}

	/**
	 * @return the username
	 */
	@Override
	public String getUsername() {
		return username;
	}

	/**
	 * @return the title
	 */
	@Override
	public String getTitle() {
		return title;
	}

	/**
	 * @return the thumburl
	 */
	@Override
	public String getImageURL() {
		return imageURL;
	}

	/**
	 * @param imageUrl
	 *            the imageUrl to set
	 */
	@Override
	public void setImageURL(String imageUrl) {
		this.imageURL = imageUrl;
		set("web.videos", "thumburl", imageUrl);

	}

	/**
	 * @return the match
	 */
	@Override
	public Match getMatch() {
		// Looks the match up through MatchImpl.SQL on every call instead of keeping it.
		return (Match) MatchImpl.SQL.getEntity(matchId);
	}

	/**
	 * @return the matchId
	 */
	@Override
	public int getMatchId() {
		return matchId;
	}

	@Override
	public void setMatch(Match match) {
		// Needs a non-null match, since its id is read directly.
		setMatchId(match.getId());

	}

	/**
	 * @param matchId
	 *            the matchId to set
	 */
	public void setMatchId(int matchId) {
		// The database write happens only on change, but the cache clearing below runs on every
		// call, and only for the new match id.
		if (this.matchId != matchId) {
			this.matchId = matchId;
			set("web.videos", "matchId", matchId);
		}
		// Clears the local entry first, then calls broadcastClear with the same key.
		CacheManager.me().clear(new CacheKey(Taints.match_id, matchId));
		CacheManager.me().broadcastClear(new CacheKey(Taints.match_id, matchId));
	}

	/**
	 * @return the hidden
	 */
	@Override
	public boolean isHidden() {
		return hidden;
	}

	@Override
	public void setHidden(boolean hidden) {
		// Unlike setVideoId, this writes even when the value is unchanged.
		this.hidden = hidden;
		set("web.videos", "hidden", hidden);
	}

	/**
	 * @return the latitude
	 */
	@Override
	public double getLatitude() {
		return latitude;
	}

	/**
	 * @return the longitude
	 */
	@Override
	public double getLongitude() {
		return longitude;
	}

	/**
	 * @return the created
	 */
	@Override
	public Date getCreationDate() {
		return creationDate;
	}

	public String getExternalLink() {
		String url = getSetting("EXTERNAL_LINK").get();
		if (username.equals("streamify")) {
			try {
				return "https://" + new URL(url).getHost() + "/play";
			} catch (MalformedURLException e) {
				// A malformed link is returned exactly as stored.
				return url; // we failed to replace
			}
		} else
			return url;
	}
}
