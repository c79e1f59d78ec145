/*
 * Serves the mobile app's REST endpoints under "app": live and upcoming match lists, favourite
 * teams and matches, per-edition install numbers, push registration and click tracking, live
 * notices relayed through Pusher, feedback mail, arena lookups, and install and login handling.
 * Most handlers first resolve the calling AppInstall from the injected WebRequest through
 * AppResourceUtil, then either run one of the static SQL queries or read entities and the
 * MatchCache. The queries are String.format templates whose %s and %d slots are filled, in order,
 * by the arguments passed to executeQuery, runQuery or getValue. Match data goes out as
 * AppMatchResource.ExternalAppMatch objects, and per-match or admin calls are handed to
 * sub-resources built from the injected ResourceContext.
 */
package modules.web.core.rest.app;

import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR;
import static javax.ws.rs.core.Response.Status.NOT_ACCEPTABLE;
import static javax.ws.rs.core.Response.Status.NOT_FOUND;

import com.google.common.primitives.Ints;
import com.google.gson.Gson;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.core.ResourceContext;

import common.Util;
import common.cache.Cached;
import common.cache.Taint;
import common.cache.Taints;
import common.log.Logga;
import common.mail.MailBuilder;
import common.mail.Mailer;
import common.mail.util.Receiver;
import common.pusher.PusherManager;

import db.DataSet;
import db.Query;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;

import modules.EntityFactory;
import modules.common.iface.messages.Mail;
import modules.common.impl.LanguageImpl;
import modules.common.impl.messages.util.MessageActor;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.Match;
import modules.cup.iface.SubCup;
import modules.cup.impl.MatchImpl;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchCache;
import modules.schedule.iface.Arena;
import modules.web.advertisers.iface.AdvertiserPush;
import modules.web.advertisers.impl.AdvertiserPushImpl;
import modules.web.app.AppUserSessions;
import modules.web.app.iface.AppInstall;
import modules.web.app.iface.AppUser;
import modules.web.app.impl.AppInstallImpl;
import modules.web.app.impl.AppUserImpl;
import modules.web.core.WebRequest;
import modules.web.tools.AssetTool;

import org.apache.commons.lang.StringUtils;

@Path("app")
public class AppResource {
	
	/**
	 * Stores the match a device means to follow live, keyed by device uuid; read back by
	 * query_getIntendedLiveMatchId.
	 */
	@Taint(Taints.app)
	private static Query query_setIntendedLiveMatchId = new Query(AppResource.class, 0, "SELECT web.set_intendedLiveMatchId(0, '%s', %d)");

	@Cached(Taints.app)
	private static Query query_getIntendedLiveMatchId = new Query(AppResource.class, 1, "SELECT intendedLiveMatchId FROM web.appDevices WHERE deviceUuid = '%s'");

	/**
	 * Writes 1 or 0 into the block column for one device; blockDevice is the only caller shown.
	 */
	@Taint(Taints.app)
	private static Query query_setDeviceBlock = new Query(AppResource.class, 2, "UPDATE web.appdevices SET block = %d WHERE deviceUuid = '%s'");

	@Cached(Taints.app)
	private static Query query_getDeviceBlock = new Query(AppResource.class, 3, "SELECT block FROM web.appDevices WHERE deviceUuid = '%s'");

	@Taint(Taints.app)
	private static Query query_setFavoriteTeamIds = new Query(AppResource.class, 4, "SELECT web.set_favoriteTeamIds(0, '%s', %d, '{%s}')");
	
	/**
	 * Expands the device's favourite team id array into rows, joins them to the cached home and
	 * away teams, and returns the full match rows sorted by start time, across every edition.
	 */
	@Cached({Taints.app, Taints.match})
	private static Query query_getFavoriteMatches = new Query(AppResource.class, 5, "" +
			"SELECT matches.* FROM " +
			" 	(SELECT unnest(favoriteTeamIds) AS teamId FROM web.rel_appDevices_favoriteTeams where deviceUuid = '%s') AS favTeams, " +
			"	cash.matches AS cm, " +
			"	cm.matches " +
			"	WHERE (cm.homeId = favTeams.teamId OR cm.awayId = favTeams.teamId) " +
			"	AND matches.id = cm.matchid" +
			"	ORDER BY startTime");

	/**
	 * Unlike query_getFavoriteMatches, this one is limited to a single edition, because
	 * setFavoriteTeams compares and writes per edition.
	 */
	@Cached(Taints.app)
	private static Query query_getFavoriteTeams = new Query(AppResource.class, 6, "SELECT unnest(favoriteTeamIds) AS teamId FROM web.rel_appdevices_favoriteTeams where deviceUuid = '%s' "
																				+ "AND editionId = %d");
	
	@Cached(Taints.app)
	final private static Query query_getAppInstallNumber = new Query(AppResource.class, 7, "SELECT number FROM web.rel_deviceEditionNumbers WHERE deviceUUID = '%s' AND editionId = %d");

	/**
	 * Creates a number for a device and edition pair and returns it as the query value;
	 * getEditionNumber calls it only when query_getAppInstallNumber finds nothing.
	 */
	@Taint(Taints.app)
	final private static Query query_createAppInstallNumber = new Query(AppResource.class, 8, "SELECT web.add_deviceEditionNumber(0,'%s',%d)");
	
	/**
	 * Used by the sub-resource locators so that Jersey builds AppMatchResource and
	 * AppAdminResource and injects their dependencies.
	 */
	@Context
	ResourceContext context;

	/**
	 * The current request, which every handler uses to find the cup, edition, subcup and calling
	 * app install.
	 */
	@Context
	WebRequest wr;
	
	
	/**
	 * Sets the block-flag on a device uuid.
	 * 
	 * @param deviceuuid		The device
	 * @param block				Block or do not block? true=block, false=allow 
	 */
	public static void blockDevice(String deviceuuid, boolean block) {
		query_setDeviceBlock.executeQuery(block ? 1 : 0, deviceuuid);
	}
	
	/**
	 * Is the given device uuid "blocked"?
	 * 
	 * @param deviceuuid		The device uuid
	 * 
	 * @return true if the stored block-flag is 1, false otherwise
	 */
	public static boolean isDeviceBlocked(String deviceuuid) {
		// Any value other than 1, including a device with no stored row if getIntValue yields a
		// default, counts as not blocked.
		return 1 == query_getDeviceBlock.getIntValue(deviceuuid);
	}

	@Path("assetsVersionNumber")
	@GET
	public int getAssetsVersionNumber() {
		return AssetTool.getVersion();
	}
	
	public static enum LiveMatchesResponseType {
		Live, 
		Coming, 
		Finals
	}

	public static class LiveMatchIdsResponse {
		public LiveMatchesResponseType type;
		public List<Integer> matchIds;
	}
	
	public static class LiveMatchesResponse {
		public LiveMatchesResponseType type;
		public List<AppMatchResource.ExternalAppMatch> matches = new ArrayList<AppMatchResource.ExternalAppMatch>();
	}
	
	@Path("liveMatchIds")
	@GET
	public LiveMatchIdsResponse getLiveMatchIDs() {
		LiveMatchIdsResponse response = new LiveMatchIdsResponse();
		response.type = LiveMatchesResponseType.Live;
		Cup cup = wr.getCup();
		// A cup is required; edition and subcup fall back to defaults, but a request with no cup
		// gets 400.
		if (cup == null) {
			throw new WebApplicationException(BAD_REQUEST);
		}
		Edition ed = wr.getEdition();
		if (ed == null) {
			ed = cup.getLatestPublishedEdition();
		}
		SubCup sc = wr.getSubCup();
		if (sc == null) {
			// With no subcup in the request, the edition's first subcup is used for the live and
			// finals lookups.
			sc = ed.getSubCups().get(0);
		}
		List<CachedMatch> live = MatchCache.me().getLiveMatches(ed.getId(), sc.getId());
		
		List<Integer> ids = new ArrayList<Integer>();
		for (CachedMatch cm : live) {
			ids.add(cm.getMatchId());
		}
		
		if (ids.isEmpty()) {
			response.type = LiveMatchesResponseType.Coming;
			// Asks for at most 40 future matches of the whole edition, not limited to the subcup.
			List<CachedMatch> coming = MatchCache.me().getFutureComingMatches(ed.getId(), 40);
			// Check if there is an entire timeslot coming
			if (coming.size() > 0) {
				// Only matches that share the first returned match's start time are kept. For
				// example, start times 10:00, 10:00 and 11:00 give two ids.
				long startTime = Util.first(coming).getStartTime();
				for (CachedMatch cm : coming) {
					if (cm.getStartTime() == startTime) {
						ids.add(cm.getMatchId());
					}
				}
			}
		}
		
		if (ids.isEmpty()) {
			response.type = LiveMatchesResponseType.Finals;
			// Reached only when nothing is live or coming; the response may still end with an
			// empty id list and type Finals.
			for (CachedMatch cm : MatchCache.me().getReadyFinals(ed.getId(), sc.getId())) {
				ids.add(cm.getMatchId());
			}
		}
		
		response.matchIds = ids;
		return response;
	}
	
	/**
	 * The live-matches-pseudo-resource.
	 * 
	 * Returns the live-matches for an edition
	 */
	@Path("liveMatches")
	@GET
	public LiveMatchesResponse getLiveMatches() {
		// Builds on getLiveMatchIDs, so the same cup check and Live, Coming, Finals fallback
		// apply, and the type is copied over unchanged.
		LiveMatchesResponse response = new LiveMatchesResponse();

		LiveMatchIdsResponse idsResponse = getLiveMatchIDs();
		response.type = idsResponse.type;
		List<Integer> ids = idsResponse.matchIds;
		
		Edition edition = null;
		
		for (Integer id : ids) {
			CachedMatch cm = MatchCache.me().getMatch(id);
			Match match = cm.getMatch();
			// The edition of the first match is reused for every later match in the list, so a
			// single cup is assumed for all of them.
			if (edition == null) {
				edition = match.getEdition();
			}
			
			AppMatchResource.ExternalAppMatch em = new AppMatchResource.ExternalAppMatch(match, cm, wr, edition, edition.getCup());
			response.matches.add(em);
		}
		
		return response;
	}
	
	/*=============================================================================
	 *	PUSH	
	 *===========================================================================*/
	
	public static class PushPayload {
		public String pushToken;
		public String pushMethod;
	}
	
	public static class PushReceivedPayload {
		public String pushNotificationId;
	}
	
	@Path("pushReceived")
	@POST
	public void pushReceivedPost(PushReceivedPayload payload) {
		pushReceived(payload);
	}
	
	@Path("pushReceived")
	@PUT
	public void pushReceivedPut(PushReceivedPayload payload) {
		pushReceived(payload);
	}
	
	
	/**
	 * Records a push click in two places: a line "pushId;installId" appended to a local file, and
	 * a tracking GET request that carries the push URL, cup id, advertiser id and push id.
	 */
	private void pushReceived(PushReceivedPayload payload) {
		AppInstall install = AppResourceUtil.getAppInstall(wr);
		System.out.println("Push received for push " + payload.pushNotificationId + " on appinstall " + install.getId());
		
		// Locking on the class object serialises appends from concurrent requests in this JVM, so
		// lines from two clicks never interleave.
		synchronized (AppResource.class) {
			try {
				BufferedWriter bw = new BufferedWriter(new FileWriter("push-click-log.txt", true));
				bw.write(payload.pushNotificationId + ";" + install.getId());
				bw.newLine();
				bw.flush();
				bw.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// The push id comes from the client as a string; Util.toInt turns it into the entity key.
		// The cup id in the event is reached through advertiser, then edition, then cup.
		AdvertiserPush push = EntityFactory.get(Util.toInt(payload.pushNotificationId), AdvertiserPushImpl.class);
		Client client = Client.create();
		WebResource webResource = client
		   .resource("http://www.google-analytics.com/__utm.gif")
		   .queryParam("utmwv", "5.6.7")
		   .queryParam("utms", "9")
		   .queryParam("utmn", "20796458")
		   .queryParam("utmhn", "results.live.example")
		   .queryParam("utmt", "event")
		   .queryParam("utme", 
				   String.format("5(%s*%s*%s)8(cupId*advertiserId*entityId)9(%d*%d*%d)", 
						   "Push", "PushClicked", push.getUrl(), 
						   push.getAdvertiser().getEdition().getCup().getId(),
						   push.getAdvertiser().getId(),
						   push.getId()))
		   .queryParam("utmcs", "UTF-8")
		   .queryParam("utmsr", "1920x1200")
		   .queryParam("utmvp", "1328x1139")
		   .queryParam("utmsc", "24-bit")
		   .queryParam("utmul", "sv")
		   .queryParam("utmje", "0")
		   .queryParam("utmfl", "22.0 r0")
		   .queryParam("utmdt", "Resultat")
		   .queryParam("utmhid", "335389200")
		   .queryParam("utmr", "-")
		   .queryParam("utmp", "/samplecup,2016,inapp/groups")
		   .queryParam("utmht", "1470993431151")
		   .queryParam("utmac", "UA-00000000-0")
		   .queryParam("utmcc", "__utma=225363353.606254750.1444839735.1470927561.1470993287.138;+__utmz=225363353.1469082545.110.49.utmcsr=referrer.example|utmccn=(referral)|utmcmd=referral|utmcct=/;")
		   .queryParam("utmjid", "")
		   .queryParam("utmmt", "1")
		   .queryParam("utmu", "6RCgAAAAAAAAAAAAAAAAAAAE~");
		
		System.out.println(webResource.getURI());
		// The request is sent synchronously on the request thread, and the response body is
		// ignored.
		webResource.get(ClientResponse.class);
	}
	
	@Path("push")
	@PUT
	public void setPush(PushPayload lp) {
		AppInstall install = AppResourceUtil.getAppInstall(wr);

		if (install == null) {
			throw new WebApplicationException(NOT_ACCEPTABLE);
		}

		if (lp.pushMethod == null || lp.pushToken == null) {
			throw new WebApplicationException(BAD_REQUEST);
		}
		
		install.setPushToken(lp.pushToken, lp.pushMethod);
	}
	
	/*=============================================================================
	 *	PUSHER
	 *===========================================================================*/
	
	public static class PusherPayload {
		public String channel;
		public String type;
		@SuppressWarnings("rawtypes")
		public HashMap event;
	}

	/**
	 * Passes the given object to Pusher so connected users can receive it live.
	 * 
	 * We take this object (of maps and lists and strings and numbers, schemaless) and forward it as-is to our pusher.
	 * 
	 * We inject our own field sender, which contains the user's id, name, facebook-uid, picture-url and username.
	 *  
	 * @param pp	The pusher-payload.
	 * 				The client supplies (at least)
	 * 				- The channel to send to, ("abcd_edition_2015_an-edition-32_matches_331" probably) 
	 * 				- The type it is, ("ACTION_NOTICE"-probably)
	 * 				- The event to send verbatim, should include the information to contruct the notice, whatever data that would be.
	 * 				- The event gets the field "sender" injected in it.
	 * 
	 */
	@Path("pusher")
	@POST
	@SuppressWarnings("unchecked")
	public void pusher(PusherPayload pp) {
		List<String> allowed = Arrays.asList("ACTION_NOTICE");
		
		// Only allow specific types of events.
		if (allowed.contains(pp.type)) {
			AppInstall install = AppResourceUtil.getAppInstall(wr);
			if (install == null) {
				throw new WebApplicationException(NOT_ACCEPTABLE);
			}
			AppUser user = AppUserSessions.getUser(install);
			if (user == null) {
				throw new WebApplicationException(NOT_ACCEPTABLE);
			}
			
			ExternalAppUser u = new ExternalAppUser(user);
			
			HashMap sender = new HashMap();
			sender.put("id", u.id);
			sender.put("facebookUid", u.facebookUid);
			sender.put("isFacebookUser", u.isFacebookUser);
			sender.put("name", u.name);
			sender.put("pictureUrl", u.pictureUrl);
			sender.put("username", u.username);
			// Any "sender" key the client sent is overwritten, so receivers always see the
			// server's own view of who sent the notice.
			pp.event.put("sender", sender);
			
			PusherManager.me().trigger(pp.channel, pp.type, pp.event);
		}
	}
	
	
	@Path("match/{id}")
	public AppMatchResource match(@PathParam("id") int id) {
		Match match = EntityFactory.get(id, MatchImpl.class);

		if (match == null) {
			throw new WebApplicationException(NOT_FOUND);
		}
		
		// Taking the resource from the context, instead of calling new, keeps its @Context
		// injection working.
		AppMatchResource res = context.getResource(AppMatchResource.class);

		res.setMatch(match);
		return res;
	}

	@Path("admin")
	public AppAdminResource admin() {
		AppAdminResource res = context.getResource(AppAdminResource.class);
		return res;
	}
	
	public static class IntendedLiveMatchPayload {
		public int id; // matchId
	}
	
	public static class PutIntendedLiveMatchResponse {
		public boolean isInstalled;
	}
	
	public static class SetFavoriteTeamsPayload {
		public int editionId; // The id of the edition that this favorite-team-list belongs to
		public List<Integer> teamIds;
	}
	
	@Path("me/editionNumber")
	@GET
	public int getEditionNumber(
			@QueryParam("deviceUuid") String deviceUuid,
			@QueryParam("editionId") int editionId) {

		if (StringUtils.isBlank(deviceUuid)) {
			throw new WebApplicationException(BAD_REQUEST);
		}

		if (StringUtils.isBlank(deviceUuid)) {
			throw new WebApplicationException(BAD_REQUEST);
		}

		// Get or create: the stored number is returned if one exists, otherwise one is created. A
		// repeat call for the same device and edition reads the existing row.
		String number = query_getAppInstallNumber.getValue(deviceUuid, editionId);

		if (Util.isNullOrEmpty(number)) {
			number = query_createAppInstallNumber.getValue(deviceUuid, editionId);
		}
		
		// Util.toInt turns the stored text into the int response.
		return Util.toInt(number);
	}
	

	@Path("me/favoriteTeams")
	@PUT
	public void setFavoriteTeams(SetFavoriteTeamsPayload payload, @QueryParam("deviceUuid") String deviceUuid) {

		if (StringUtils.isBlank(deviceUuid)) {
			throw new WebApplicationException(BAD_REQUEST);
		}
		if (payload == null || payload.teamIds == null) {
			throw new WebApplicationException(BAD_REQUEST);
		}
		
		DataSet ds = query_getFavoriteTeams.runQuery(deviceUuid, payload.editionId);
		List<Integer> current = new ArrayList<Integer>();

		while (ds.next()) {
			current.add(ds.getInt()); 
		}
		
		// The comparison ignores order: stored [3,5] and payload [5,3] skip the write, while
		// stored [3,5] and payload [3,4] trigger it. An empty payload against an empty stored list
		// also skips it.
		if (!(current.containsAll(payload.teamIds) && payload.teamIds.size() == current.size())) {
			// Guava turns the Integer list into an int array, which is passed as the last format
			// argument and fills the '{%s}' array literal.
			int[] teamIds = Ints.toArray(payload.teamIds);
			query_setFavoriteTeamIds.runQuery(deviceUuid, payload.editionId, teamIds);
		}
	}

	
	@Path("me/favoriteMatches")
	@GET
	public List<AppMatchResource.ExternalAppMatch> getFavoriteMatches() {
		// Verification of user.
		AppInstall install = AppResourceUtil.getAppInstall(wr);
		if (install == null) {
			throw new WebApplicationException(NOT_ACCEPTABLE);
		}
		String deviceUuid = install.getDeviceUUID();
		if (StringUtils.isBlank(deviceUuid)) {
			throw new WebApplicationException(BAD_REQUEST);
		}

		List<Match> matches = query_getFavoriteMatches.getEntities(Match.class, deviceUuid);

		List<AppMatchResource.ExternalAppMatch> list = new ArrayList<AppMatchResource.ExternalAppMatch>();
		
		Edition edition = null;
		
		for (Match m : matches) {
			if (edition == null) {
				edition = m.getEdition();
			}
			// Every match reuses the first match's edition and cup, even though the query does not
			// limit matches to one edition.
			list.add(new AppMatchResource.ExternalAppMatch(m, m.getCachedMatch(), wr, edition, edition.getCup()));
		}
		
		return list;
	}
	
	@Path("me/matchInfo")
	@GET
	public List<AppMatchResource.ExternalAppMatch> getMatchInfo(@QueryParam("ids") String ids) {
		AppInstall install = AppResourceUtil.getAppInstall(wr);
		if (install == null) {
			throw new WebApplicationException(NOT_ACCEPTABLE);
		}
		if (ids == null) {
			throw new WebApplicationException(BAD_REQUEST);
		}
		
		List<AppMatchResource.ExternalAppMatch> list = new ArrayList<AppMatchResource.ExternalAppMatch>();
		
		String[] parts = ids.split(",");
		
		for (String part : parts) {
			int id = Util.toInt(part);
			if (id > 0) {
				Match m = EntityFactory.get(id, MatchImpl.class);
				list.add(new AppMatchResource.ExternalAppMatch(m, m.getCachedMatch(), wr, m.getEdition(), m.getEdition().getCup()));
			}
		}
		
		return list;
	}
		
	@Path("me/intendedMatchId")
	@PUT
	public PutIntendedLiveMatchResponse setIntendedLiveMatchId(IntendedLiveMatchPayload intent, @QueryParam("deviceUuid") String deviceUuid) {
		
		if (StringUtils.isBlank(deviceUuid)) {
			throw new WebApplicationException(BAD_REQUEST);
		}
		
		Logga.Debug("AppResource", "Setting intendedLiveMatchId to "+intent.id+" for deviceuuid: "+deviceUuid);
		
		query_setIntendedLiveMatchId.runQuery(deviceUuid, intent.id);
		
		List<AppInstall> installs = AppInstallImpl.byDeviceUUID(deviceUuid);
		AppInstall install = Util.first(installs);
		
		if (install != null) {
			AppLog.log(install.getUUID(), "CUPAPP_LIVE_CLICKED", intent.id+"");
		}
		
		PutIntendedLiveMatchResponse p = new PutIntendedLiveMatchResponse();
		// False means the device uuid has no app install yet; the intent is still stored so it can
		// be read back later.
		p.isInstalled = installs.size() > 0; 
		return p;
	}

	@Path("me/intendedMatchId")
	@GET
	public AppMatchResource.ExternalAppMatch getIntendedLiveMatchId(@QueryParam("deviceUuid") String deviceUuid) {
		// Reads what setIntendedLiveMatchId stored for the device; only a positive id leads to a
		// match.
		int id = query_getIntendedLiveMatchId.getIntValue(deviceUuid);
		if (id > 0) {
			// Uses the same locator as the match/{id} path and returns the result of that
			// sub-resource's get(); otherwise null is returned.
			return match(id).get();
		}
		return null;
	}
	
	public static class LogPayload {
		public String action;
		public String data;
	}

	@Path("log")
	@POST
	public void log(LogPayload lp) {
		// Requests with no resolvable install are ignored without an error, so the client gets no
		// feedback on dropped log calls.
		AppInstall install = AppResourceUtil.getAppInstall(wr);
		if (install == null) {
			return;
		}
		
		AppLog.log(install.getUUID(), lp.action, lp.data);
	}
	
	@Path("feedback")
	@POST
	public void postFeedback(AppMatchResource.AppMatchReportPayload post) {
		Logga.Debug("MatchFeedback", post.report);
		
		// Fallback text put in the mail when the caller has no resolvable install.
		String uuid = "Okänt";
		
		AppInstall install = AppResourceUtil.getAppInstall(wr);
		if (install != null) {
			uuid = install.getUUID();
		}
		
		MessageActor sender = 
				MessageActor.fromEmail("Matchday Live", "app@live.example");
		
		Receiver receiver = 
				Receiver.fromEmail(null, "Matchday Teamet", "app@live.example", LanguageImpl.svenska());
		
		String body = new StringBuilder()
			.append("Hej ").append("\n")
			.append("Någon har gett feedback. ").append("\n")
			.append("\n")
			.append("Den som skrev har uuid ").append(uuid).append(" och skrev: ' \n")
			.append(post.report)
			.append("' \n")
			.append("\n")
			.append("MVH Matchday Live")
			.toString();
		
		// dontOverrideSender keeps the MessageActor built above as the From address.
		Mail mail = new MailBuilder(null, null, null)
			.dontOverrideSender()
			.buildMail(sender, receiver, "Feedback", body);

		Mailer.me().sendMail(mail);

	}
	
	/**
	 * Response for location/{locationId}; nextMatchId is 0 when the arena has no unfinished match.
	 */
	public static class ExternalAppLocation {
		public int locationId;
		public int cupId;
		public int nextMatchId;
		private String name;

        public ExternalAppLocation(int locationId, int cupId, int nextMatchId, String name) {
            this.locationId = locationId;
            this.cupId = cupId;
            this.nextMatchId = nextMatchId;
            this.name = name;
        }
    }

	@Path("location/{locationId}")
	@GET
	public ExternalAppLocation getLocation(@PathParam("locationId") int locationId) {
		Arena arena = EntityFactory.get(locationId);
		// The limit of 1 asks only for the next unfinished match in the arena.
		List<CachedMatch> cms = MatchCache.me().getUnfinishedInArena(arena.getId(), 1);
        CachedMatch cm = Util.first(cms);
		int nextMatchId = 0;
		if (cm != null) {
			nextMatchId = cm.getMatchId();
		}

		// The arena name is rendered with the cup's arena_simple format.
		String name = arena.getName().format(arena.getCup().getFormats().format("<*'arena_simple'*>"));

		ExternalAppLocation eal =
                new ExternalAppLocation(locationId, arena.getCup().getId(), nextMatchId, name);

        return eal;
	}


	public static class LoginPayload {
		String facebookAuthToken;
		String username;
	}
	
	/**
	 * Public user view, returned from login and used to build the sender map in pusher.
	 */
	public static class ExternalAppUser implements Serializable {
		private static final long serialVersionUID = -3227458861607030812L;
		public int id;
		public String name;
		public String facebookUid;
		public String username;
		public String pictureUrl;
		public boolean isFacebookUser;
		
		public ExternalAppUser(AppUser user) {
			id = user.getId();
			name = user.getDisplayName();
			facebookUid = user.getFacebookUid();
			username = user.getUserName();
			isFacebookUser = !StringUtils.isBlank(facebookUid);
			// A picture URL is set only for users with a Facebook uid; for others it stays null.
			if (isFacebookUser) {
				pictureUrl =  "http://graph.facebook.com/" + facebookUid + "/picture";
			}
		}
	}
	
	public static class InstallPayload {
		public String uuid;
		public String deviceUuid;
		public String deviceModel;
		public String devicePlatform;
		public String deviceOSVersion;
		/**
		 * Default package name, kept when the client leaves the field out of the payload.
		 */
		public String appPackageName = "com.cupmanager.live";
	}
	
	@Path("auth/install")
	@POST
	public void install(InstallPayload ip) {
		String uuid = AppResourceUtil.getUuid(wr);
		if (!StringUtils.equals(uuid, ip.uuid)) {
			throw new WebApplicationException(BAD_REQUEST);
		}
		
		AppInstall install = AppResourceUtil.getAppInstall(wr);
		install.setAppPackageName(ip.appPackageName);
		install.setDevice(ip.deviceUuid, ip.deviceModel, ip.devicePlatform, ip.deviceOSVersion);
	}

	@Path("auth/login")
	@POST
	public ExternalAppUser login(LoginPayload lp) {
		AppInstall install = AppResourceUtil.getAppInstall(wr);
		if (install == null) {
			throw new WebApplicationException(NOT_ACCEPTABLE );
		}
		
		AppUserSessions.clearSessions(install);
		
		if (lp == null) {
			throw new WebApplicationException(BAD_REQUEST);
		}

		if (lp.facebookAuthToken != null) {
			try {
				// Acquire the facebook me-object
				FacebookMeResponse me = getFacebookMe(lp.facebookAuthToken);
				
				// The Facebook uid returned by the Graph "me" call finds or creates the user, and
				// the short-lived token is stored on it.
				AppUser user = AppUserImpl.getOrMakeFromFacebookUid(me.id);
				user.setFacebookAccessTokenShort(lp.facebookAuthToken);
				
				user.login(install);
				
				FacebookNameCache.save(me.id, me.name);

				return new ExternalAppUser(user);
				
			} catch (IOException e) {
				// A failed Facebook call is logged as a crash and reported as 500, with no user
				// logged in.
				Logga.Crash(e);
				throw new WebApplicationException(INTERNAL_SERVER_ERROR);
			}
		} else if (lp.username != null) {
			
			// Username logins are tied to this install, and their display name is cached under the
			// user's faked Facebook uid so lookups work the same as for Facebook users.
			AppUser user = AppUserImpl.getOrMake(install, lp.username);
			
			FacebookNameCache.save(user.getFakedFacebookUid(), lp.username);
			
			user.login(install);
			return new ExternalAppUser(user);
		} else {
			throw new WebApplicationException(BAD_REQUEST);
		}

	}

	@Path("auth/logout")
	@POST
	public void logout() {
		AppInstall install = AppResourceUtil.getAppInstall(wr);
		if (install == null) {
			throw new WebApplicationException(NOT_ACCEPTABLE );
		}
		AppUserSessions.clearSessions(install);
	}
	

	public static class FacebookMeResponse {
		public String name;
		public String id;
	}

	/**
	 * Calls the Facebook Graph "me" endpoint with the access token as a query parameter, and Gson
	 * maps the JSON name and id fields into the response object.
	 */
	public static FacebookMeResponse getFacebookMe(String accessToken) throws IOException {
		String url = "https://graph.facebook.com/me?access_token=%s";

		url = String.format(url, accessToken);
		InputStream response = Util.fetchUrlStream(url, "UTF-8");
		FacebookMeResponse resp = new Gson().fromJson(new InputStreamReader(response), FacebookMeResponse.class);
		return resp;
	}

	
	
}
