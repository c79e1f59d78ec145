/*
 * Serves a team's match scheduling over REST. A GET builds an ExternalTeamScheduling snapshot of
 * the team's ready matches, split into home and away lists, together with the arenas of the team's
 * club and a contact person. The write endpoints return either a fresh snapshot or the updated
 * match view. Every endpoint reads the team sub-post stored by setPostWrapper and checks access
 * against it through RESTUtil.auth, either directly or through getTeamMatch, which also limits
 * match ids to the team's cached matches. Scheduling can create a new location and arena on the
 * fly, results go through MatchResultWrapper, and match reports are stored as uploaded web files.
 */
package modules.web.core.rest.reg;

import com.sun.jersey.core.header.FormDataContentDisposition;
import com.sun.jersey.multipart.FormDataParam;

import common.Util;
import common.log.Logga;
import common.name.Format;
import common.postbox.Postbox;
import common.pusher.PusherManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import modules.EntityFactory;
import modules.common.iface.Language;
import modules.common.iface.Location;
import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.LocationImpl;
import modules.cup.iface.Edition;
import modules.cup.iface.Match;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.cup.impl.EditionLocationWrapper;
import modules.cup.results.iface.Goal;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchCache;
import modules.cup.wrap.MatchResultWrapper;
import modules.cup.wrap.MatchTimeWrapper;
import modules.cup.wrap.MatchesPrintWrapper;
import modules.print.PrintReport;
import modules.regman.iface.Revision;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.regman.wrap.team.TeamTeamleaderSubPostWrapper;
import modules.schedule.iface.Arena;
import modules.schedule.iface.Size;
import modules.schedule.impl.ArenaImpl;
import modules.schedule.impl.Surface;
import modules.schedule.impl.surface.PlasticSurface;
import modules.web.core.WebRequest;
import modules.web.core.rest.RESTUtil;
import modules.web.core.rest.providers.ExternalPath;
import modules.web.core.rest.providers.ExternalPathReset;
import modules.web.website.impl.WebFileImpl;

public class TeamSchedulingResource {
	@Context WebRequest wr;
	/**
	 * Team sub-post that every endpoint works on; setPostWrapper must be called before any
	 * endpoint runs, because each of them reads this field without checking it for null.
	 */
	private TeamSubPostWrapper tspw;

	/**
	 * One side of a match as sent to the client. Contact details come from the first teamleader
	 * not marked "removed". When there is no such teamleader they come from the registering club's
	 * contact, and contactIsTeamleader records which of the two sources was used.
	 */
	public static class ExternalTeamSchedulingMatchTeam {
		int id;
		String name;
		String clubName;
		String contactPerson;
		String contactEmail;
		String contactPhone;
		boolean contactIsTeamleader;
		public ExternalTeamSchedulingMatchTeam(Match match, Team team, String name) {
			this.id = team.getId();
			this.name = name;
			TeamSubPostWrapper tspw = team.getSubPostWrapper();
			RegClubPostWrapper rcpw = tspw.getParent();
			this.clubName = rcpw.getNameString();

			TeamTeamleaderSubPostWrapper ttspw = Util.first(tspw.getTeamleaders().without("removed"));
			if (ttspw != null) {
				this.contactPerson = ttspw.getNameString();
				this.contactEmail = ttspw.getEmail();
				this.contactPhone = ttspw.getPhone();
				this.contactIsTeamleader = true;
			} else {
				this.contactPerson = rcpw.getContactName();
				this.contactEmail = rcpw.getContactEmail();
				this.contactPhone = rcpw.getContactPhone();
				this.contactIsTeamleader = false;
			}
		}
	}

	public static class ExternalTeamSchedulingMatchLocation {
		int id;
		String name;
		String addedBy;
		/**
		 * The name is read from the "name" key of the location's name map, and addedBy is set to
		 * the fixed text "Someone" for every location.
		 */
		public ExternalTeamSchedulingMatchLocation(Location location) {
			this.id = location.getId();
			this.name = location.getName().get("name");
			this.addedBy = "Someone";
		}
	}

	@ExternalPath("reg/{regClubPostId}/teams/{teamPostId}/teamScheduling/matches/{id}")
	public static class ExternalTeamSchedulingMatch {
		public int regClubPostId;
		public int teamPostId;
		public int id;
		@ExternalPath public String url;
		public ExternalTeamSchedulingMatchTeam home;
		public ExternalTeamSchedulingMatchTeam away;
		@ExternalPath("matchCard.pdf") public String matchCardUrl;
		public boolean isScheduled;
		public boolean isFinished;

		public String matchReportUrl;
		public Long matchReportUploaded;
		@ExternalPath("uploadMatchReport") public String matchReportUploadUrl;


		@ExternalPath("schedule") public String scheduleUrl;

		@ExternalPath("result") public String resultUrl;
		public int homeScore;
		public int awayScore;
		public boolean walkover;
		public ExternalTeamSchedulingMatchLocation location;
		public Long startTime;


		/**
		 * location and startTime stay null unless MatchTimeWrapper reports the match as scheduled.
		 * The report fields stay null until a report has been set on the match. Scores are read
		 * for both sides whether or not the match is finished.
		 */
		public ExternalTeamSchedulingMatch(TeamSubPostWrapper tspw, Match match, Language lang) {
			this.id = match.getId();
			this.teamPostId = tspw.getPost().getId();
			this.regClubPostId = tspw.getPost().getParentId();
			MatchTimeWrapper mtw = new MatchTimeWrapper(match);
			this.isScheduled = mtw.isScheduled();
			this.isFinished = match.isFinished();
			if (this.isScheduled) {
				this.location = new ExternalTeamSchedulingMatchLocation(mtw.getLocation());
				this.startTime = mtw.getDate().getTimeInMillis();
			}

			if (match.getMatchReport() != null) {
				this.matchReportUrl = match.getMatchReport().getWebPath().getUrl();
				this.matchReportUploaded = match.getMatchReport().getUploaded().getTime();
			}

			MatchResultWrapper mrw = new MatchResultWrapper(match);
			this.homeScore = mrw.getResult(Goal.Actor.home);
			this.awayScore = mrw.getResult(Goal.Actor.away);
			this.walkover = match.isWalkover();

			// For individual sports each side label is prefixed with that side's players, so the
			// home pattern becomes the players token followed by the team pattern in parentheses.
			// The pattern is resolved against the cup's formats and rendered in the request
			// language.
			String homeFormat = "<*'matchActor_simple' format='source(home)'*>";
			String awayFormat = "<*'matchActor_simple' format='source(away)'*>";
			if (match.getSubcup().getSport().isIndividual()) {
				homeFormat = "<'home.players'> ("+homeFormat+")";
				awayFormat = "<'away.players'> ("+awayFormat+")";
			}
			Format formats = match.getSubcup().getCup().getFormats();
			// Home and away teams are cast to Team here, so the nested constructor can read their
			// registration sub-posts and club.
			this.home = new ExternalTeamSchedulingMatchTeam(match, (Team) match.getHomeTeam(), match.getName().format(homeFormat, formats).get(lang));
			this.away = new ExternalTeamSchedulingMatchTeam(match, (Team) match.getAwayTeam(), match.getName().format(awayFormat, formats).get(lang));
		}
	}

	@ExternalPath("contact")
	public static class ExternalTeamSchedulingContact {
		public String name;
		public String phone;
		public String email;
		public boolean isTeamleader;
		public Integer teamleaderPostId;
		@ExternalPath
		String url;
	}

	@ExternalPath("reg/{regClubPostId}/teams/{teamPostId}/teamScheduling")
	public static class ExternalTeamScheduling {
		public int regClubPostId;
		public int teamPostId;
		@ExternalPathReset
		public List<ExternalTeamSchedulingMatch> matches
				= new ArrayList<ExternalTeamSchedulingMatch>();
		@ExternalPathReset
		public List<ExternalTeamSchedulingMatch> awayMatches
				= new ArrayList<ExternalTeamSchedulingMatch>();
		@ExternalPath("locations")
		public String locationsUrl;
		public List<ExternalTeamSchedulingMatchLocation> locations
				= new ArrayList<ExternalTeamSchedulingMatchLocation>();
		public ExternalTeamSchedulingContact contact;

		public ExternalTeamScheduling(TeamSubPostWrapper tspw, Language lang) {
			this.teamPostId = tspw.getPost().getId();
			this.regClubPostId = tspw.getPost().getParentId();

			Team team = tspw.getTeam();
			List<CachedMatch> cms = MatchCache.me().getTeamMatches(team.getId());

			// Matches that are not ready are skipped. A match goes into matches when the cached
			// home id equals this team's id, and into awayMatches otherwise.
			for (CachedMatch cm : cms) {
				if (!cm.getMatch().isReady()) continue;
				if (cm.getHomeId() == team.getId()) {
					matches.add(new ExternalTeamSchedulingMatch(tspw, cm.getMatch(), lang));
				} else {
					awayMatches.add(new ExternalTeamSchedulingMatch(tspw, cm.getMatch(), lang));
				}
			}

			// Lists the arena children of each location of the team's club, filtered by the team's
			// edition. The parent locations themselves are not added, only their arenas.
			for (Location location : team.getRegClub().getNameClub().getLocations()) {
				for (Arena arena : location.getChildren(ArenaImpl.class, team.getEdition())) {
					locations.add(new ExternalTeamSchedulingMatchLocation(arena));
				}
			}

			contact = new ExternalTeamSchedulingContact();
			// Uses the same teamleader-or-club fallback as the per-match team view. It also
			// records the teamleader's post id so that a later setContactInfo call can address
			// that post.
			TeamTeamleaderSubPostWrapper ttspw = Util.first(tspw.getTeamleaders().without("removed"));
			if (ttspw != null) {
				contact.name = ttspw.getNameString();
				contact.email = ttspw.getEmail();
				contact.phone = ttspw.getPhone();
				contact.isTeamleader = true;
				contact.teamleaderPostId = ttspw.getPost().getId();
			} else {
				contact.name = tspw.getParent().getContactName();
				contact.email = tspw.getParent().getContactEmail();
				contact.phone = tspw.getParent().getContactPhone();
				contact.isTeamleader = false;
			}
		}


	}

	public void setPostWrapper(TeamSubPostWrapper tspw) {this.tspw  = tspw;}

	/**
	 * Authorizes first, then scans the team's cached matches one by one. A match id that does not
	 * belong to this team yields 404, so the match endpoints only reach this team's matches.
	 */
	private Match getTeamMatch(int matchId) {
		RESTUtil.auth(wr, tspw);
		for (CachedMatch cm : MatchCache.me().getTeamMatches(tspw.getTeam().getId())) {
			if (cm.getMatch().getId() == matchId) return cm.getMatch();
		}
		throw new WebApplicationException(Response.Status.NOT_FOUND);
	}

	@GET public ExternalTeamScheduling get() {
		RESTUtil.auth(wr, tspw);
		ExternalTeamScheduling response = new ExternalTeamScheduling(tspw, wr.getLanguage());
		return response;
	}

	/**
	 * Chooses the teamleader post to write. When the caller claims a teamleader, the post named by
	 * teamleaderPostId is used, but it must belong to this team or the call fails with 400. It is
	 * only kept if its email matches the submitted one. Otherwise a teamleader is looked up by
	 * email or newly added. For example, a changed email drops the named post, then finds or
	 * creates one under the new address. The chosen post is overwritten with the submitted values
	 * and set back to PENDING.
	 */
	@PUT @Path("contact") public ExternalTeamScheduling setContactInfo(ExternalTeamSchedulingContact contact) {
		RESTUtil.auth(wr, tspw);
		TeamTeamleaderSubPostWrapper ttspw = null;
		if (contact.isTeamleader) {
			ttspw = (TeamTeamleaderSubPostWrapper) PostWrapper.byId(contact.teamleaderPostId);
			if (!ttspw.getParent().equals(tspw)) throw new WebApplicationException(Response.Status.BAD_REQUEST);
			if (!Util.emailMatches(ttspw.getEmail(), contact.email)) ttspw = null;
		}
		if (ttspw == null) {
			ttspw = tspw.findTeamleader(contact.email);
			if (ttspw == null) {
				ttspw = tspw.addTeamleader(contact.name);
			}
		}
		ttspw.setName(contact.name);
		ttspw.setEmail(contact.email);
		ttspw.setPhone(contact.phone);
		ttspw.setStatus(Revision.Status.PENDING);
		return get();
	}

	public static class SchedulePayload {
		public int locationId;
		public String locationName;
		public String locationAddress;
		public String locationCity;
		public String startTime;
	}

	@PUT @Path("matches/{matchId}/schedule") public ExternalTeamScheduling scheduleMatch(
			@PathParam("matchId") int matchId,
			final SchedulePayload payload)
			throws ParseException
	{
		Match match = getTeamMatch(matchId);
		Team team = tspw.getTeam();
		Edition edition = team.getEdition();
		SubCup sc = team.getSubCup();
		Arena arena;
		// A locationId of 0 means a new location. An arena is built from the submitted name,
		// address and city, and its location is added to the club's locations, so later snapshots
		// list it.
		if (payload.locationId == 0) {
			arena = addLocation(payload.locationName, payload.locationAddress, payload.locationCity, edition, sc);
			team.getRegClub().getNameClub().addLocation(arena.getLocation());
		} else {
			// Any other id is fetched from the entity factory and cast to Arena.
			arena = (Arena) EntityFactory.get(payload.locationId);
		}
		// When the lookup yields null, nothing is scheduled and the current snapshot is still
		// returned. The start time must match the pattern "yyyy-MM-dd HH:mm" and is read in the
		// server's default time zone. Other text makes parse throw ParseException.
		if (arena != null) {
			MatchTimeWrapper mtw = new MatchTimeWrapper(match, team.getEdition());
			Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(payload.startTime);
			mtw.schedule(arena, d.getTime());
		}

		return get();
	}

	public static class ResultPayload {
		int homeScore;
		int awayScore;
		Boolean walkover;
	}

	@PUT @Path("matches/{matchId}/result") public ExternalTeamSchedulingMatch setMatchResult(
			@PathParam("matchId") int matchId,
			final ResultPayload payload)
			throws ParseException
	{
		// A finished match is first reopened and the change is pushed out. Then wasFinished is
		// passed on to finishMatch with the submitted scores. walkover is a Boolean and may arrive
		// as null.
		Match match = getTeamMatch(matchId);
		boolean wasFinished = false;
		if (match.isFinished()) {
			wasFinished = true;
			match.setFinished(false);
			PusherManager.pushMatchFinishedChange(match.getId(), match.isFinished());
		}
		new MatchResultWrapper(match).finishMatch(payload.homeScore, payload.awayScore, payload.walkover, wasFinished);
		return new ExternalTeamSchedulingMatch(tspw, match, wr.getLanguage());
	}


	/**
	 * Creates a location under the Earth root and registers it with the edition, then sets its
	 * street, city and the cup's nation and generates coordinates from them. Below it an arena is
	 * created and registered, with opening hours initialised for the edition, a plastic surface
	 * and the sport's arena size as its supported size.
	 */
	private Arena addLocation(
			String name,
			String address,
			String city,
			Edition edition,
			SubCup sc) {
		Location parent = LocationImpl.getEarth();
		EditionLocationWrapper elw = new EditionLocationWrapper(edition);
		Location location = EntityFactory.construct(LocationImpl.class, edition.getCup());
		parent.appendChild(location);
		elw.useLocation(location);
		location.setName(name);
		EntityAddressWrapper eaw = new EntityAddressWrapper(location);
		eaw.setStreet(address);
		eaw.setCity(city);
		eaw.setNation(edition.getCup().getNation());
		eaw.generateCoordinates();
		ArenaImpl arena = EntityFactory.construct(ArenaImpl.class, edition.getCup());
		arena.getOpeningHours().init(edition);
		location.appendChild(arena);
		elw.useLocation(arena);
		arena.setSurface((Surface) Surface.SQLByClass.getEntity(PlasticSurface.class));
		Size size = sc.getSport().getArenaSize();
		arena.addSupportedSize(size);
		return arena;
	}



	@GET @Path("matches/{matchId}/matchCard.pdf")
	public Response getMatchCard(
			@PathParam("matchId") int matchId,
			@QueryParam("debug") @DefaultValue("0") int debug) {
		// Renders a single-match card from the players template in the request language. With
		// debug=1 the PDF response is built inline; any other value uses the regular PDF response.
		// Both are named matchreport- followed by the match id.
		PrintReport report = new PrintReport("templates/matchReport_players.xslt");
		report.set("useFinished", "2");
		report.set("useNonReady", "1");

		Match match = getTeamMatch(matchId);
		MatchesPrintWrapper mpw = new MatchesPrintWrapper(Collections.singletonList(match), match.getEdition().getCup());
		report.addPrintData(mpw.getPrintData());
		report.setLanguage(wr.getLanguage());
		String name = "matchreport-" + matchId;
		if (debug == 1) {
			return RESTUtil.makeInlinePDFResponse(report, name);
		} else {
			return RESTUtil.makePDFResponse(report, name);
		}
	}

	@POST @Path("matches/{matchId}/uploadMatchReport")
	@Consumes("multipart/form-data")
	public ExternalTeamSchedulingMatch upload(
			@PathParam("matchId") int matchId,
			@FormDataParam("file") InputStream uploadedInputStream,
			@FormDataParam("file") FormDataContentDisposition fileDetail)
			throws IOException {

		// Resolves the match before the try block, so an unknown match id keeps its 404 instead of
		// being wrapped as a crash.
		Match match = getTeamMatch(matchId);
		try {
			String filename = fileDetail.getFileName();
			// The client's file name is passed through Util.toUnlimitedAlphaName before the web
			// file entity is created with the cup, edition, client address, current time and user.
			filename = Util.toUnlimitedAlphaName(filename);
			WebFileImpl webFile = EntityFactory.construct(WebFileImpl.class,
					wr.getCup(),
					match.getEdition(),
					filename, wr.getRequest().getRemoteAddr(),
					new Date().getTime(),
					wr.getUser());
			String filePath = webFile.getFilePath();

			String dir = filePath.substring(0, filePath.lastIndexOf("/"));
			// mkdirs returns false both when it fails and when the directory already exists, so
			// only the isDirectory check tells the two apart.
			if (!new File(dir).mkdirs() && !new File(dir).isDirectory()) throw new RuntimeException("Could not create dir: "+dir);

			File file = new File(filePath);
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
			Util.copyStream(uploadedInputStream, out);
			out.close();

			// The hash is taken after the stream is closed, so it covers the whole written file.
			// The file is then tagged with the cup and the match, set as the match's report and
			// sent for distribution.
			webFile.setHash(Util.md5(file));
			webFile.tag(wr.getCup());
			webFile.tag(match);
			match.setMatchReport(webFile);

			Postbox.me().send(webFile, "DISTRIBUTE");

			return new ExternalTeamSchedulingMatch(tspw, match, wr.getLanguage());
		} catch (Exception e) {
			Logga.Crash(e);
			throw new WebApplicationException(e);
		}
	}
}
