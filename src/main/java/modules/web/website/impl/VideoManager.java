/*
 * Polls a broadcast service for recordings made near each cup that has an edition scheduled today.
 * Broadcasts whose title is an existing match number become video entities tied to that match. The
 * work runs as a daemon loop in RefreshVideoThread. Each pass reads today's cups and queries the
 * service per cup, using a look-back window kept in lastRequest. It parses the XML items, creates
 * videos and clears the match's cache entries, then fills in previews for stored videos without
 * one, and sleeps. isMatchNr and getMatch decide which titles count.
 */
package modules.web.website.impl;

import common.Util;
import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.Cached;
import common.cache.NoCache;
import common.cache.Taints;
import common.log.Logga;

import db.Query;

import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import modules.EntityFactory;
import modules.common.impl.EntityAddressWrapper;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.web.website.iface.Video;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class VideoManager {

	/**
	 * The two %s take latitude and longitude as text and %d the look-back in seconds; the specific
	 * URL takes one video id.
	 */
	private static final String BAMBUSER_URL = "http://api.bambuser.com/broadcast.xml?api_key=YOUR_API_KEY&geo_distance=70000&limit=50&lat=%s&lon=%s&max_age=%d";
	private static final String BAMBUSER_SPECIFIC_URL = "http://api.bambuser.com/broadcast/%s.xml?api_key=YOUR_API_KEY";
	
	@NoCache
	@Cached(Taints.persistant)
	private static final Query getCups = new Query(VideoManager.class, 0, "SELECT c.* FROM cm.entityView_cups AS c,\t\t\t\t cm.editions AS e, \t\t\t\t cm.editionDays AS ed\tWHERE e.cupId = c.id AND ed.editionId = e.id AND\t\ted.day = %d AND ed.month = %d AND ed.year = %d");
	
	@Cached(Taints.video)
	private static final Query noPreviewVideos = new Query(VideoManager.class, 2, "SELECT * FROM web.entityView_videos WHERE thumburl = ''");

	@Cached(Taints.match)
	public static final Query getMatch = new Query(VideoManager.class, 3, "SELECT * FROM cash.matches WHERE matchnr = '%s' AND editionId = %d");
	
	/**
	 * Per cup, the newest broadcast creation time seen so far, in seconds, because maxAge
	 * subtracts it from the current time in seconds.
	 */
	private HashMap<Cup, Long> lastRequest = new HashMap<Cup, Long>();
	
	/**
	 * Returns the text of the first descendant with the given tag; a missing tag makes item(0)
	 * null and the call throws, which the per-item catch turns into a skipped item.
	 */
	private static String getChildContent(Element e, String name) {
		return ((Element)e.getElementsByTagName(name).item(0)).getTextContent();
	}
	
	private class RefreshVideoThread extends Thread {

		public RefreshVideoThread() {
			super("RefreshVideThread");
			setDaemon(true);
		}

		@Override
		public void run() {
			while (true) {
				try {
					// Calendar.MONTH is zero-based, hence the +1 so the values line up with the
					// day, month and year columns of editionDays.
					Calendar c = Calendar.getInstance();
					int day = c.get(Calendar.DAY_OF_MONTH);
					int month = c.get(Calendar.MONTH) + 1;
					int year = c.get(Calendar.YEAR);
					
					List<Cup> cups = getCups.getEntities(Cup.class, day, month, year);
					
					for (Cup cup : cups) {
						if(!cup.uses(Cup.Modules.bambuser)) {
							continue;
						}
							
						Edition ed = cup.getLatestEdition();
						EntityAddressWrapper eaw = new EntityAddressWrapper(cup);
						
						// A cup not seen since start-up gets a one-day look-back of 86400 s.
						long maxAge = 86400;
						long last = 0;
						
						// Only ask for broadcasts created since the previous request, with some margin
						if(lastRequest.containsKey(cup)) {
							last = lastRequest.get(cup);
							// Example: stored value 1000 and now 1300 s give maxAge 1300 - 1000 +
							// 30 = 330; the overlap may return known broadcasts again, which the
							// vid existence check drops.
							maxAge = (System.currentTimeMillis() / 1000) - lastRequest.get(cup) + 30;
						}
							
						URL url = new URL(String.format(BAMBUSER_URL, eaw.getLatitude() + "", eaw.getLongitude() + "", maxAge));
						InputStream stream = url.openStream();
						
						Document doc = Util.parse(stream);
						stream.close();
						
						List<Element> feeds = Util.convertList(Util.nodesToList(doc.getElementsByTagName("item")));
						
						for (Element feed : feeds) {
							try {
								String vid = getChildContent(feed, "vid");

								long created = Util.toLong(getChildContent(feed, "created")); 
								// Updated for every item, even ones not turned into videos, so the
								// next window starts from the newest one seen.
								last = Math.max(created, last);

								if(!VideoImpl.byVideoId.exist(vid)) {
									String title = getChildContent(feed, "title");
									// Example: "1234567" becomes "01234567" so it passes the
									// eight-digit test.
									if(title.length() == 7) {
										title = "0" + title;
									}
									
									if(isMatchNr(title, ed)) {
										String username = getChildContent(feed, "username");
										String preview = getChildContent(feed, "preview");
										int matchId = getMatch.getIntValue(title, ed);
										
										double lat = Util.toDouble(getChildContent(feed, "lat"));
										double lon = Util.toDouble(getChildContent(feed, "lon"));
										
										VideoImpl video = EntityFactory.construct(VideoImpl.class, vid, username, title, preview, created, lat, lon);
										video.setMatchId(matchId);
										Logga.Debug("VideoManager", "Created video " + video.getId());
										// Clears cache entries keyed by this match id so the match
										// shows the new video.
										CacheManager.me().broadcastClear(new CacheKey(Taints.match_id, new int[]{matchId}));
									}
									
								}
							}
							catch(Exception e) {
								Logga.Debug("VideoManager", "Failed to parse feed item");
							}
						}
								
						// Written after every cup, so a pass with no items keeps the previous
						// value.
						lastRequest.put(cup, last);
					}
					
					// Each stored video with an empty thumbnail is fetched on its own; if the
					// response has several feed elements, the last preview wins.
					List<Video> videos = noPreviewVideos.getEntities(Video.class);
					for (Video video : videos) {
						URL url = new URL(String.format(BAMBUSER_SPECIFIC_URL, video.getVideoId()));
						InputStream stream = url.openStream();
						
						Document doc = Util.parse(stream);
						stream.close();
						
						List<Element> feeds = Util.convertList(Util.nodesToList(doc.getElementsByTagName("feed")));
						
						for (Element feed : feeds) {
							String preview = getChildContent(feed, "preview");
							video.setImageURL(preview);
						}
					}
					
					// Together with the extra sleep below, a pass waits 3620 s when no cup has a
					// day today and 40 s otherwise.
					if(cups.isEmpty()) {
						Logga.Debug("VideoManager", "No cups today! Lets sleep an hour!");
						Thread.sleep(3600000);
					}
					else {
						Logga.Debug("VideoManager", "Sleeping for 20 s");
						Thread.sleep(20000);
					}
					
					Thread.sleep(20000);
				}
				catch (Exception e) {
					// Any exception in a pass is logged and the loop starts its next pass.
					Logga.Crash(e);
				}
				
			}
		}
		
	}
	
	/**
	 * True only for exactly eight digits that also name a match of the given edition.
	 */
	private static boolean isMatchNr(String title, Edition ed) {
		if(!title.matches("\\d\\d\\d\\d\\d\\d\\d\\d")) {
			return false;
		}
		
		return getMatch.exist(title, ed);
	}

	private static VideoManager me;
	/**
	 * Creates the instance on the first call and returns that same one afterwards.
	 */
	public static VideoManager me() {
		if(me == null) {
			me = new VideoManager();
		}
		return me;
	}
	
	private VideoManager() {
		
	}
}
