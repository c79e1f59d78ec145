/*
 * Serves the REST API of a tournament mobile app for the cup whose id is in the path. Nearly every
 * endpoint sets that cup id on the thread context, turns the tournament path segment into an id
 * through getTournamentId (a number, or the keywords latest and latest_unpublished), and then
 * builds one of the nested view classes from cup entities, the match cache or the events query;
 * the returned object becomes the response body. Read endpoints register cache taints on the
 * injected WebRequest, tying cached responses to the data they used. Account endpoints find the
 * user through the request's app install and end by returning getMe, so they must call it after
 * any login or session change.
 */
package modules.web.core.rest.tournamentapp;

import com.sun.jersey.core.header.FormDataContentDisposition;
import com.sun.jersey.multipart.FormDataParam;

import common.Util;
import common.cache.Cached;
import common.cache.Taints;
import common.log.Logga;
import common.mail.MailBuilder;
import common.mail.Mailer;
import common.mail.TextMailManager;
import common.mail.util.Receiver;
import common.name.Format;
import common.postbox.Postbox;
import common.search.Search;
import common.search.SearchData;
import common.sort.WeightUtil;
import common.text.TeamDescriber;

import db.DataSet;
import db.Query;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import modules.EntityFactory;
import modules.common.iface.App;
import modules.common.iface.Capability;
import modules.common.iface.Color;
import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.common.iface.Location;
import modules.common.iface.Nation;
import modules.common.iface.Sponsor;
import modules.common.iface.messages.Mail;
import modules.common.impl.AppImpl;
import modules.common.impl.EntityAddressWrapper;
import modules.common.impl.EntityDescriptionWrapper;
import modules.common.impl.EntityImpl;
import modules.common.impl.LanguageImpl;
import modules.common.impl.LocationImpl;
import modules.common.impl.NationImpl;
import modules.common.impl.SponsorImpl;
import modules.common.impl.SponsoredEntityWrapper;
import modules.common.impl.messages.util.MessageActor;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Category;
import modules.cup.iface.Conference;
import modules.cup.iface.Cup;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Match;
import modules.cup.iface.NameClub;
import modules.cup.iface.Player;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.RuleTemplate;
import modules.cup.iface.Stage;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.cup.iface.Tournament;
import modules.cup.impl.ActorEventImpl;
import modules.cup.impl.CategoryImpl;
import modules.cup.impl.CupImpl;
import modules.cup.impl.EditionLocationWrapper;
import modules.cup.impl.GreenCard;
import modules.cup.impl.MatchImpl;
import modules.cup.impl.NameClubImpl;
import modules.cup.impl.RedCard;
import modules.cup.impl.StageImpl;
import modules.cup.impl.TeamImpl;
import modules.cup.impl.TournamentImpl;
import modules.cup.impl.YellowCard;
import modules.cup.results.iface.BaseEvent;
import modules.cup.results.iface.Goal;
import modules.cup.results.impl.BaseEventImpl;
import modules.cup.results.impl.GoalImpl;
import modules.cup.results.impl.Start;
import modules.cup.results.impl.Stop;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.ConferenceTeamWrapper;
import modules.cup.wrap.DivisionWrapper;
import modules.cup.wrap.MatchCache;
import modules.cup.wrap.MatchTimeWrapper;
import modules.notify.iface.Subscription;
import modules.notify.iface.SubscriptionManager;
import modules.notify.impl.SubscriptionException;
import modules.notify.impl.SubscriptionFactory;
import modules.notify.impl.SubscriptionImpl;
import modules.notify.impl.TeamSubscriptionImpl;
import modules.schedule.iface.Arena;
import modules.schedule.impl.ArenaImpl;
import modules.schedule.impl.Surface;
import modules.schedule.impl.surface.ArtificialSurface;
import modules.schedule.impl.surface.PlasticSurface;
import modules.web.app.AppUserSessions;
import modules.web.app.iface.AppInstall;
import modules.web.app.iface.AppUser;
import modules.web.app.iface.BotComment;
import modules.web.app.iface.MatchComment;
import modules.web.app.impl.AppUserImpl;
import modules.web.app.impl.MatchCommentImpl;
import modules.web.core.WebRequest;
import modules.web.core.rest.app.AppResource;
import modules.web.core.rest.app.AppResourceUtil;
import modules.web.core.rest.providers.ExternalPath;
import modules.web.core.rest.providers.ExternalPathReset;
import modules.web.service.ClubImageService;
import modules.web.tools.GothiaTool;
import modules.web.tools.StatisticsTool;
import modules.web.tools.WebTool;
import modules.web.website.iface.Video;
import modules.web.website.impl.SolidTangoSourceImpl;
import modules.web.website.impl.VideoImpl;
import modules.web.website.impl.WebFileImpl;
import modules.web.website.impl.WebImageImpl;

import org.apache.commons.lang.StringUtils;

/**
 * Path and context values are injected into instance fields, which works because JAX-RS resource
 * classes are created per request by default; cupId is the first path segment after tournamentapp
 * and applies to every method below.
 */
@Path("tournamentapp/{cupId}")
public class TournamentAppResource {

	@PathParam("cupId")
	int cupId;
	/**
	 * Request wrapper used throughout for cache taints, the request language, the admin check and
	 * locating the app install.
	 */
	@Context
	WebRequest wr;

	/**
	 * Accepts install details only when the uuid read from the request by AppResourceUtil.getUuid
	 * equals the uuid in the payload; a mismatch answers 400 and nothing is stored on the install.
	 */
	@POST
	@Path("auth/install")
	public void install(AppResource.InstallPayload ip) {
		String uuid = AppResourceUtil.getUuid(wr);

		if (StringUtils.equals(uuid, ip.uuid)) {
			AppInstall install = AppResourceUtil.getAppInstall(wr);
			install.setAppPackageName(ip.appPackageName);
			install.setDevice(ip.deviceUuid, ip.deviceModel, ip.devicePlatform, ip.deviceOSVersion);
		} else {
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}
	}

	/**
	 * Stores a push token on the request's app install. A request with no install answers 406
	 * before the payload is looked at; a null method or token then answers 400.
	 */
	@POST
	@Path("registerPushToken")
	public void registerPushToken(AppResource.PushPayload lp) {

		AppInstall install = AppResourceUtil.getAppInstall(wr);
		if (install == null) throw new WebApplicationException(Response.Status.NOT_ACCEPTABLE);

		//validate
		if (lp.pushMethod == null || lp.pushToken == null) throw new WebApplicationException(Response.Status.BAD_REQUEST);

		install.setPushToken(lp.pushToken, lp.pushMethod);

	}

	/**
	 * The token serves twice: as the key for finding an existing subscription and as the delivery
	 * address written onto it.
	 */
	public static class TournamentAppSubscribePayload {
		Subscription.DeliveryMethod method;
		String token;
	}

	/**
	 * Creates or revives a goal-notification subscription for one team, keyed by the device token
	 * together with a request string built from the team id.
	 */
	@PUT
	@Path("{tournamentId}/teamSubscription/{teamId}")
	public void subscribeToTeam(@PathParam("tournamentId") String _tournamentId, @PathParam("teamId") int teamId, TournamentAppSubscribePayload payload) {

		// The cup id goes onto the thread context before any entity is loaded, the same first step
		// the other endpoints take.
		common.context.Context.getContext().setCupId(cupId);

		// A blank or missing token answers 400; the delivery method is not checked here.
		if (StringUtils.isBlank(payload.token)) throw new WebApplicationException(Response.Status.BAD_REQUEST);

		Cup cup = EntityFactory.get(cupId, CupImpl.class);
		final int tournamentId = getTournamentId(cup, _tournamentId);
		final Tournament tournament = (Tournament) EntityFactory.get(tournamentId);
		Team team = (Team) EntityFactory.get(teamId, TeamImpl.class);

		// Together with the token, this string identifies the subscription; for team 77 it reads
		// "2 77?goals=true". unsubscribeFromTeam rebuilds the same literal, so the two must change
		// together.
		String request = "2 " + teamId + "?goals=true";
		Subscription subscription = SubscriptionFactory.find(payload.token, request);

		// An existing subscription is reused instead of creating a second one: method, address and
		// language are refreshed and the expired flag cleared, which also undoes an earlier
		// unsubscribe.
		if (subscription != null) {
			subscription.setMethod(payload.method);
			subscription.setAddress(payload.token);
			subscription.setLanguage(this.wr.getLanguage());
			subscription.unsetExpired();
		} else {
			// A new subscription is built from the request string and the request language, given
			// method and address, then handed to SubscriptionManager.init; a SubscriptionException
			// is logged and answered with 500.
			try {
				subscription = SubscriptionFactory.construct(request, wr.getLanguage());
				subscription.setMethod(payload.method);
				subscription.setAddress(payload.token);
				SubscriptionManager.me().init(subscription);
			} catch (SubscriptionException se) {
				Logga.Crash(se);
				throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
			}
		}
	}

	/**
	 * Marks the token's subscription for the team as expired rather than deleting it, so a later
	 * subscribe finds and revives the same record. A token with no such subscription is a silent
	 * no-op.
	 */
	@DELETE
	@Path("{tournamentId}/teamSubscription/{teamId}")
	public void unsubscribeFromTeam(@PathParam("tournamentId") String _tournamentId, @PathParam("teamId") int teamId, @QueryParam("token") String token) {

		common.context.Context.getContext().setCupId(cupId);
		Cup cup = EntityFactory.get(cupId, CupImpl.class);
		final int tournamentId = getTournamentId(cup, _tournamentId);
		final Tournament tournament = (Tournament) EntityFactory.get(tournamentId);
		Team team = (Team) EntityFactory.get(teamId, TeamImpl.class);
		String request = "2 " + teamId + "?goals=true";

		Subscription subscription = SubscriptionFactory.find(token, request);

		if (subscription != null) {
			subscription.setExpired();
		}
	}


	/**
	 * Lists the teams a device token follows within the requested tournament's edition; responses
	 * carry the subscription taint.
	 */
	@GET
	@Path("{tournamentId}/teamSubscriptions")
	public List<TournamentAppTeam> getSubscriptions(@PathParam("tournamentId") String _tournamentId, @QueryParam("token") final String token) {
		common.context.Context.getContext().setCupId(cupId);
		wr.cacheMe(Taints.subscription);
		Cup cup = EntityFactory.get(cupId, CupImpl.class);
		final int tournamentId = getTournamentId(cup, _tournamentId);
		final Tournament tournament = (Tournament) EntityFactory.get(tournamentId);

		List<Subscription> subscriptions = SubscriptionImpl.byAddress(token);

		// Each subscription maps to a team view or to null: expired ones and teams whose edition
		// differs from the tournament's map to null, and the converted list goes through
		// Util.notNull. Every non-expired subscription is cast to TeamSubscriptionImpl, so the
		// address is expected to hold only team subscriptions.
		return Util.notNull(Util.convertList(subscriptions, new Util.Converter<Subscription, TournamentAppTeam>() {

			@Override
			public TournamentAppTeam convert(Subscription sc) {
				if (!sc.isExpired()) {
					int teamId = ((TeamSubscriptionImpl) sc).getTeamId();
					Team team = EntityFactory.get(teamId, TeamImpl.class);
					if (Util.equals(team.getEdition(), tournament.getEdition()))
						return new TournamentAppTeam(team, cup, tournament);
				}
				return null;
			}
		}));
	}

	/**
	 * Four publication flags, each read from the edition's status tags for the tournament's
	 * sub-cup; filled by the TournamentAppTournament constructor.
	 */
	public static class TournamentAppTournamentPublishStatus {
		public boolean clubsPublished;
		public boolean teamsPublished;
		public boolean lotPublished;
		public boolean schedulePublished;
	}

	/**
	 * Summary of one tournament, meaning an edition paired with a sub-cup; the name joins the cup,
	 * edition and sport names with single spaces.
	 */
	@ExternalPath("tournamentapp/{cupId}/{id}")
	public static class TournamentAppTournament {

		public int id;
		public int cupId;
		public String name;
		public long startsAt;
		public long endsAt;
		public long firstPlayDay;
		public long lastPlayDay;

		public TournamentAppTournament(Tournament t) {
			id = t.getId();
			cupId = t.getEdition().getCup().getId();
			name = t.getCup().getNameString() + " " + t.getEdition().getNameString() + " " + t.getSubCup().getSport().getNameString();
			// Start is 08:00 on the first play day and end is 18:00 on the last, each shifted with
			// Util.moveToUTC. firstPlayDay and lastPlayDay keep these computed values even when
			// startsAt and endsAt are overridden below. The edition is expected to have play days.
			Calendar cal = Util.first(t.getEdition().getPlayDays()).getBeginningOfDay();
			cal.set(Calendar.HOUR_OF_DAY, 8);
			startsAt = Util.moveToUTC(cal.getTimeInMillis());
			firstPlayDay = startsAt;
			cal = Util.last(t.getEdition().getPlayDays()).getBeginningOfDay();
			cal.set(Calendar.HOUR_OF_DAY, 18);
			endsAt = Util.moveToUTC(cal.getTimeInMillis());
			lastPlayDay = endsAt;

			// gothia 2018 uses fixed start and end times
			if (t.getEdition().getCup().getAlphaName().equals("gothia") && t.getEdition().getAlphaName().equals("2018")) {
				startsAt = 1531656000000l;
				endsAt = 1532174400000l;
			}

			// status can be used here although it is declared below the constructor: Java runs
			// field initializers before the constructor body, whatever their position in the
			// source.
			status.clubsPublished = t.getEdition().hasStatusTag(t.getSubCup(), Edition.EditionStatusTags.Clubs_published);
			status.teamsPublished = t.getEdition().hasStatusTag(t.getSubCup(), Edition.EditionStatusTags.Teams_published);
			status.lotPublished = t.getEdition().hasStatusTag(t.getSubCup(), Edition.EditionStatusTags.Lot_published);
			status.schedulePublished = t.getEdition().hasStatusTag(t.getSubCup(), Edition.EditionStatusTags.Scheduling_published);
		}

		public TournamentAppTournamentPublishStatus status = new TournamentAppTournamentPublishStatus();

		@ExternalPath("categories")
		String categoriesUrl;
		@ExternalPath("arenas")
		String arenasUrl;
		@ExternalPath("statistics")
		String statisticsUrl;
		@ExternalPath("teamNations")
		String teamNationsUrl;
	}

	/**
	 * One tournament entry per sub-cup of the edition, in the order getSubCups returns them, each
	 * resolved through TournamentImpl.get(edition, subCup).
	 */
	@ExternalPath
	public static class TournamentAppEdition {

		public int id;
		public String name;
		public List<TournamentAppTournament> tournaments;

		public TournamentAppEdition(Edition s) {
			id = s.getId();
			name = s.getNameString();
			tournaments = new ArrayList<TournamentAppTournament>();
			for (SubCup sc : s.getSubCups()) {
				Tournament t = TournamentImpl.get(s, sc);
				tournaments.add(new TournamentAppTournament(t));
			}
		}
	}

	/**
	 * Payload of getBaseData: every edition of the cup, each with its tournaments, plus the
	 * sponsors of the cup's app.
	 */
	@ExternalPath
	public static class TournamentAppBaseData {
		public int cupId;
		public List<TournamentAppEdition> editions;
		public List<TournamentAppSponsor> sponsors;
	}

	@ExternalPath
	public static class TournamentAppSponsor {

		public int id;
		public String name;
		public String imageUrl;
		public String linkUrl;
		public SponsorImpl.SponsorType sponsorType;
		public SponsorImpl.SponsorPlacement placement;

		/**
		 * The display name is the "name" entry of the sponsor's name map; type and placement are
		 * passed through unchanged.
		 */
		public TournamentAppSponsor(Sponsor s) {
			id = s.getId();
			name = s.getName().get("name");
			imageUrl = s.getImageURL();
			linkUrl = s.getLink();
			sponsorType = s.getType();
			placement = s.getPlacement();
		}
	}

	/**
	 * Category view whose team count depends on lot publication and whose result-hiding flags come
	 * from the category's rule template.
	 */
	@ExternalPath("tournamentapp/{cupId}/{tournamentId}/categories/{id}")
	public static class TournamentAppCategory {

		public final int cupId;
		public final int tournamentId;
		public final int id;
		public final String name;
		public final String shortName;
		public final int teamCount;
		public Category.Gender gender;
		public int age;

		@ExternalPath("teams")
		String teamsUrl;

		@ExternalPath("divisions")
		String divisionsUrl;

		public final String sponsorImageUrl;

		private boolean hideMatchResults;
		private boolean hideTableResults;

		public TournamentAppCategory(LocalCategory lc, Cup cup, Tournament tournament) {
			this.cupId = cup.getId();
			this.tournamentId = tournament.getId();
			this.id = lc.getId();
			this.name = lc.getNameString();
			this.shortName = lc.getShortName();
			// Once the lot is published the count uses getUsedRealTeams, before that getTeams;
			// listTeams applies the same switch to the list it returns, so count and list agree.
			if (tournament.getEdition().hasStatusTag(tournament.getSubCup(), Edition.EditionStatusTags.Lot_published)) {
				this.teamCount = lc.getUsedRealTeams().size();
			} else {
				this.teamCount = lc.getTeams().size();
			}
			this.gender = lc.getGender();
			this.age = lc.getAge();
			this.hideMatchResults = lc.getRuleTemplate().getHideMatchResults();
			this.hideTableResults = lc.getRuleTemplate().getHideTableResults();

			// Takes the first category sponsor found by the sponsor tool, built with a null
			// argument. With none, sponsorImageUrl is assigned null explicitly, since a final
			// field must be assigned on every branch.
			GothiaTool.Sponsorable sponsor = Util.first(new GothiaTool(null).getCategorySponsor(lc));
			if (sponsor != null) {
				this.sponsorImageUrl = sponsor.getSmallSponsor();
			} else {
				this.sponsorImageUrl = null;
			}
		}
	}

	/**
	 * Totals filled by getStatistics from StatisticsTool for one edition and sub-cup.
	 */
	public static class TournamentAppTournamentStatistics {
		public int teams;
		public int nations;
		public int matches;
		public int goals;
		public int playedMatches;
	}

	/**
	 * Division view; its name is formatted with the cup's division_simple format and taken in
	 * English.
	 */
	@ExternalPath("tournamentapp/{cupId}/{tournamentId}/categories/{categoryId}/divisions/{id}")
	public static class TournamentAppDivision {

		public final int cupId;
		public final int tournamentId;
		public final int categoryId;
		public final int id;
		public String name;
		public final String categoryName;
		public final String categoryShortName;
		public final Integer conferenceRank;
		public final int stageId;
		public final Stage.StageType stageType;
		public final int stageRank;
		@ExternalPath("teamtable")
		public String teamtableUrl;
		@ExternalPath("matches")
		public String matchesUrl;

		public boolean hideTableResults;

		public TournamentAppDivision(Division div, Cup cup, LocalCategory lc, Tournament t) {
			this.cupId = cup.getId();
			this.tournamentId = t.getId();
			this.categoryId = lc.getId();
			this.id = div.getId();
			this.categoryName = lc.getNameString();
			this.categoryShortName = lc.getShortName();
			Language l = LanguageImpl.english();
			name = div.getName().format("<*'division_simple'*>", cup.getFormats()).get(l);
			// Only a Conference has a rank, so other divisions get a null conferenceRank and
			// teamtableUrl holds "IGNORE". This file assigns that same marker to link fields in
			// every branch where the linked data is absent: no conference, no registration club,
			// no division, no arena.
			if (div instanceof Conference) {
				this.conferenceRank = ((Conference) div).rank();
			} else {
				this.conferenceRank = null;
				teamtableUrl = "IGNORE";
			}

			// Stage id, type and rank are copied so the client can group and order divisions by
			// stage without a further request.
			Stage stage = div.getStage();
			this.stageId = stage.getId();
			this.stageType = stage.getType();
			this.stageRank = stage.getRank();
			this.hideTableResults = lc.getRuleTemplate().getHideTableResults();
		}

	}

	/**
	 * One row of a division table. Values are taken as getTeamTable passes them; targetStageRank
	 * is -1 for a row with no target stage.
	 */
	@ExternalPath
	public static class TournamentAppDivisionTeamTableTeam {

		public final int cupId;
		public final int tournamentId;

		public final int rank;
		public final int teamId;
		public final String teamName;
		public final String nationCode;
		@ExternalPath("/tournamentapp/{cupId}/{tournamentId}/teams/{teamId}")
		public String teamUrl;

		public final int played;
		public final int won;
		public final int tied;
		public final int lost;
		public final int points;
		public final int goalsWon;
		public final int goalsLost;
		public final int targetStageRank;

		public TournamentAppDivisionTeamTableTeam(Cup cup, Tournament t, int targetStageRank, int rank, int teamId, String team_name, String nationCode, int played, int won, int tied, int lost, int points, int goalsWon, int goalsLost) {

			this.cupId = cup.getId();
			this.tournamentId = t.getId();
			this.targetStageRank = targetStageRank;
			this.rank = rank;
			this.teamId = teamId;
			this.teamName = team_name;
			this.nationCode = nationCode;
			this.played = played;
			this.won = won;
			this.tied = tied;
			this.lost = lost;
			this.points = points;
			this.goalsWon = goalsWon;
			this.goalsLost = goalsLost;
		}

	}

	/**
	 * Table container; the constructor records the ids and starts an empty row list, which
	 * getTeamTable fills after construction.
	 */
	@ExternalPath("tournamentapp/{cupId}/{tournamentId}/categories/{categoryId}/divisions/{divisionId}/teamtable")
	public static class TournamentAppDivisionTeamTable {

		public final int cupId;
		public final int tournamentId;
		public final int categoryId;
		public final int divisionId;

		@ExternalPathReset
		public List<TournamentAppDivisionTeamTableTeam> teamTable;

		public TournamentAppDivisionTeamTable(Cup cup, Tournament tournament, LocalCategory cat, Division div) {
			this.cupId = cup.getId();
			this.tournamentId = tournament.getId();
			this.categoryId = cat.getId();
			this.divisionId = div.getId();

			this.teamTable = new ArrayList<TournamentAppDivisionTeamTableTeam>();
		}

	}

	/**
	 * Nation view. A null nation gives the placeholder code "--" and name "-", which lets team and
	 * club views without a registration club still carry a nation object. teamCount stays null
	 * unless listTeamNations sets it.
	 */
	@ExternalPath("tournamentapp/{cupId}/{tournamentId}/nations/{code}")
	public static class TournamentAppNation {

		/**
		 * cupId and tournamentId are transient, yet their names match the {cupId} and
		 * {tournamentId} placeholders of the template on this class.
		 */
		private final transient int cupId;
		private final transient int tournamentId;
		public final String name;
		public final String code;
		public Integer teamCount;

		@ExternalPath("teams")
		public String teamsUrl = "IGNORE";

		public TournamentAppNation(Cup cup, Tournament t, Nation nation) {
			this.cupId = cup.getId();
			this.tournamentId = t.getId();
			if (nation != null) {
				this.code = nation.getCode();
				this.name = nation.getNameString(LanguageImpl.english());
			} else {
				this.code = "--";
				this.name = "-";
			}
		}

	}

	/**
	 * Club view. Each color goes through getColorName, so an unset color reads "-"; the shirt
	 * image URL is generated from the shirt type, the three raw colors, the club and its nation.
	 */
	@ExternalPath("tournamentapp/{cupId}/{tournamentId}/nameClubs/{id}")
	public static class TournamentAppNameClub {

		public final int cupId;
		public final int tournamentId;
		public final int id;
		public final String name;
		public final String color1;
		public final String color2;
		public final String color3;
		public final TournamentAppNation nation;
		public final String clubShirtImageUrl;

		@ExternalPath("matches")
		public String matchesUrl;
		@ExternalPath("teams")
		public String teamsUrl;

		public TournamentAppNameClub(NameClub nc, Cup cup, Tournament t) {
			this.cupId = cup.getId();
			this.tournamentId = t.getId();
			this.id = nc.getId();
			this.name = nc.getNameString();
			this.color1 = getColorName(nc.getColor1());
			this.color2 = getColorName(nc.getColor2());
			this.color3 = getColorName(nc.getColor3());
			this.nation = new TournamentAppNation(cup, t, nc.getNation());
			this.clubShirtImageUrl = ClubImageService.generateUrl(nc.getShirtType().getClubImageType(), nc.getColor1(), nc.getColor2(), nc.getColor3(), nc, nc.getNation());
		}

	}

	/**
	 * Team view with two constructors: one for real teams and one for a Match whose id is
	 * requested as a team. Both fill stats from MatchCache and format the name in English with the
	 * team_simple format.
	 */
	@ExternalPath("tournamentapp/{cupId}/{tournamentId}/teams/{id}")
	public static class TournamentAppTeam {

		/**
		 * Orders by name with String.compareTo, which is case-sensitive: "Zeta" sorts before
		 * "alpha". A null name would throw.
		 */
		public static final Comparator<? super TournamentAppTeam> COMPARATOR = new Comparator<TournamentAppTeam>() {
			@Override
			public int compare(TournamentAppTeam o1, TournamentAppTeam o2) {
				return o1.name.compareTo(o2.name);
			}
		};

		public final int cupId;
		public final int tournamentId;
		public final int id;
		public final String name;
		public final String color1;
		public final String color2;
		public final String color3;
		public final int categoryId;
		public final String categoryName;
		public final String categoryShortName;
		@ExternalPath("/tournamentapp/{cupId}/{tournamentId}/categories/{categoryId}")
		public String categoryUrl;
		public final TournamentAppNation nation;

		@ExternalPath("matches")
		public String matchesUrl;

		@ExternalPath("topScorers")
		public String topScorersUrl;

		@ExternalPath("infoText")
		public String infoTextUrl;

		public final Integer nameClubId;
		public final Integer nameClubTeams;
		public final String nameClubName;
		@ExternalPath("/tournamentapp/{cupId}/{tournamentId}/nameClubs/{nameClubId}")
		public String nameClubUrl;

		public int firstDivisionId;
		@ExternalPath("/tournamentapp/{cupId}/{tournamentId}/categories/{categoryId}/divisions/{firstDivisionId}")
		public String firstDivisionUrl;

		public List<TournamentAppDivision> divisions;

		public TournamentAppTeamStats stats;

		@ExternalPath("publicPlayers")
		public String publicPlayersUrl;
		public final String clubShirtImageUrl;

		public TournamentAppTeam(BaseTeam team, Cup cup, Tournament t) {
			this.cupId = cup.getId();
			this.tournamentId = t.getId();
			this.id = team.getId();
			RegistrationClub rc = team.getRegClub();
			// Club-derived fields come from the registration club. Without one, all three colors
			// default to "blue", and the player and top-scorer links are marked; the name club and
			// nation are handled in the same split further down.
			if (rc != null) {
				this.color1 = getColorName(rc.getColor1());
				this.color2 = getColorName(rc.getColor2());
				this.color3 = getColorName(rc.getColor3());
			} else {
				color1 = color2 = color3 = "blue";
				publicPlayersUrl = "IGNORE";
				topScorersUrl = "IGNORE";
			}
			LocalCategory lc = team.getLocalCategory();
			this.categoryId = lc.getId();
			this.categoryName = lc.getNameString();
			this.categoryShortName = lc.getShortName();
			if (rc != null) {
				this.nation = new TournamentAppNation(cup, t, rc.getNation());
				this.clubShirtImageUrl = ClubImageService.generateUrl(rc.getShirtType().getClubImageType(), rc.getColor1(), rc.getColor2(), rc.getColor3(), rc, rc.getNation());
				// The registration club's name club is dereferenced directly, so it is expected to
				// exist; nameClubTeams counts every team of that name club.
				NameClub nc;
				nc = rc.getNameClub();
				nc = rc.getNameClub();
				this.nameClubId = nc.getId();
				this.nameClubName = nc.getNameString();
				this.nameClubTeams = nc.getTeams().size();
			} else {
				this.nameClubUrl = "IGNORE";
				this.nation = new TournamentAppNation(cup, t, null);
				this.nameClubId = this.nameClubTeams = null;
				this.nameClubName = null;
				this.clubShirtImageUrl = null;
			}

			// firstDivisionId stays 0 when the team has no division, and its link is marked
			// instead.
			Division div = team.getDivision();
			if (div != null) {
				firstDivisionId = div.getId();
			} else {
				firstDivisionUrl = "IGNORE";
			}

			// The list starts empty and no code in this resource adds to it.
			this.divisions = new ArrayList<TournamentAppResource.TournamentAppDivision>();

			// Statistics come from MatchCache.getTeamMatchStatistics, which must supply all six
			// keys that TournamentAppTeamStats unboxes.
			stats = new TournamentAppTeamStats(MatchCache.me().getTeamMatchStatistics(team.getId()));
			Language l = LanguageImpl.english();
			name = team.getName().format("<*'team_simple'*>", cup.getFormats()).get(l);
		}

		/**
		 * Used when the requested id resolves to a Match instead of a team. Colors are "blue", the
		 * nation is the "--" placeholder, category and division come from the match's round, and
		 * every club link plus publicPlayersUrl is marked; topScorersUrl is left unset.
		 */
		public TournamentAppTeam(Match team, Cup cup, Tournament t) {
			this.cupId = cup.getId();
			this.tournamentId = t.getId();
			this.id = team.getId();
			this.color1 = color2 = color3 = "blue";
			LocalCategory lc = team.getRound().getDivision().getLocalCategory();
			this.categoryId = lc.getId();
			this.categoryName = lc.getNameString();
			this.categoryShortName = lc.getShortName();
			this.nation = new TournamentAppNation(cup, t, null);
			this.clubShirtImageUrl = null;

			Division div = team.getRound().getDivision();
			if (div != null) {
				firstDivisionId = div.getId();
			} else {
				firstDivisionUrl = "IGNORE";
			}

			this.publicPlayersUrl = "IGNORE";
			this.nameClubId = null;
			this.nameClubName = null;
			this.nameClubTeams = null;
			this.nameClubUrl = "IGNORE";

			this.divisions = new ArrayList<TournamentAppResource.TournamentAppDivision>();
			stats = new TournamentAppTeamStats(MatchCache.me().getTeamMatchStatistics(team.getId()));
			Language l = LanguageImpl.english();
			name = team.getName().format("<*'team_simple'*>", cup.getFormats()).get(l);
		}

	}

	/**
	 * An unset color is rendered as "-" instead of failing.
	 */
	private static String getColorName(Color c) {
		if (c == null) {
			return "-";
		} else {
			return c.getNameString();
		}
	}

	/**
	 * Win, loss and goal totals for one team, built from the MatchCache statistics map.
	 */
	public static class TournamentAppTeamStats {
		public final int matchCount;
		public final int won;
		public final int lost;
		public final int tied;
		public final int goalsWon;
		public final int goalsLost;

		/**
		 * Each field auto-unboxes an Integer from the map, so a missing key throws
		 * NullPointerException; the keys read are count, won, lost, tied, goalsWon and goalsLost.
		 */
		public TournamentAppTeamStats(Map<String, Integer> map) {
			matchCount = map.get("count");
			won = map.get("won");
			lost = map.get("lost");
			tied = map.get("tied");
			goalsWon = map.get("goalsWon");
			goalsLost = map.get("goalsLost");
		}
	}

	public static class TournamentAppPlayer {

		public final String name;
		public final int shirtNr;
		public final Integer goalCount;
		public final Integer yellowCards;
		public final Integer redCards;
		public final Integer matchesWon;
		public final Integer matchesLost;

		public TournamentAppPlayer(Player player, boolean withStats) {
			this.name = player.getNameString();
			// A player with no shirt number reads as 0 via Util.coalesce.
			this.shirtNr = Util.coalesce(player.getShirtNr(), 0);
			// With stats, goals and yellow and red cards are counted for the player, while
			// matchesWon and matchesLost come from the statistics of the player's team. Without
			// stats all five stay null, so teamTopScorers, which sorts on goalCount, must build
			// its players with stats.
			if (withStats) {
				this.goalCount = GoalImpl.getGoalsForPlayer(player.getId()).size();
				this.yellowCards = YellowCard.getCards(player).size();
				this.redCards = RedCard.getCards(player).size();
				Map<String, Integer> matchStats = MatchCache.me().getTeamMatchStatistics(player.getTeam().getId());
				this.matchesWon = matchStats.get("won");
				this.matchesLost = matchStats.get("lost");
			} else {
				this.goalCount = this.yellowCards = this.redCards = this.matchesWon = this.matchesLost = null;
			}
		}

	}

	/**
	 * Match view combining cached match data with the live entity for names, nations, publication
	 * state, period layout, venue and stream.
	 */
	@ExternalPath("tournamentapp/{cupId}/{tournamentId}/matches/{id}")
	public static class TournamentAppMatch {

		public final int cupId, tournamentId, id, divisionId;
		public final String divisionName;
		public final String roundName;
		public final int categoryId;
		public final String categoryName;
		public final String categoryShortName;
		public final String categoryStageName;
		public final String matchNr;
		public final String periodsString;
		public final String streamUrl;
		public final Stage.StageType stageType;

		@ExternalPath("/tournamentapp/{cupId}/{tournamentId}/teams/{homeTeamId}")
		public String homeUrl;
		@ExternalPath("/tournamentapp/{cupId}/{tournamentId}/teams/{awayTeamId}")
		public String awayUrl;

		public final int homeTeamId, awayTeamId;
		public final String homeTeamName, awayTeamName;
		public final String homeNationCode, awayNationCode;

		public final String homeClass, awayClass;

		@ExternalPath("/tournamentapp/{cupId}/{tournamentId}/arenas/{locationId}")
		public String locationUrl;
		public final int locationId;

		public final String locationName;
		public final Integer homeScore, awayScore;
		public final long startTime, zonedStartTime;
		public final String timeZone;
		public final boolean isLive, isFinished, isSchedulePublished;
		public final long matchLength;
		@ExternalPath("feed")
		public String feedUrl;
		@ExternalPath("availableComments")
		public String availableCommentsUrl;
		private boolean hideMatchResults;

		public TournamentAppMatch(CachedMatch cm, Cup cup, Tournament t) {
			this.cupId = cup.getId();
			this.tournamentId = t.getId();
			this.id = cm.getMatchId();
			this.matchNr = cm.getMatchNr().getMatchNr();
			this.divisionId = cm.getDivisionId();

			Match match = cm.getMatch();
			Division div = match.getRound().getDivision();
			LocalCategory lcat = div.getLocalCategory();
			this.categoryId = lcat.getId();
			this.categoryName = lcat.getNameString();
			this.categoryShortName = lcat.getShortName();
			// Joins the category short name with the stage's "name" entry, e.g. "B12" and "Group"
			// give "B12 Group".
			this.categoryStageName = lcat.getShortName() + " " + div.getStage().getName().get("name");
			this.divisionName = div.getName().format(cup.getFormats().format("<*'division_simple'*>"));
			this.roundName = match.getRound().getName().format(cup.getFormats().format("<*'round_simple'*>"));

			this.homeTeamName = cm.getFormattedHomeName(false);
			this.awayTeamName = cm.getFormattedAwayName(false);
			this.matchLength = new MatchTimeWrapper(match).getLength();
			this.homeTeamId = cm.getHomeId();
			this.awayTeamId = cm.getAwayId();

			// A side whose entity is not a Team gets an empty nation code; for a Team, getNation()
			// is dereferenced directly.
			Entity homeTeam = match.getHomeTeam();
			if (homeTeam instanceof Team)
				this.homeNationCode = ((Team) homeTeam).getNation().getCode();
			else
				this.homeNationCode = "";

			Entity awayTeam = match.getAwayTeam();
			if (awayTeam instanceof Team)
				this.awayNationCode = ((Team) awayTeam).getNation().getCode();
			else
				this.awayNationCode = "";

			// Publication is decided per match from the edition day at the cached day index, the
			// category and the cached stage id.
			EditionDay day = t.getEdition().getEditionDay(cm.getDayIndex());
			this.isSchedulePublished = MatchImpl.isMatchSchedulePublished(t.getEdition(), t.getSubCup(), day, categoryId, cm.getStageId());

			Stage stage = div.getStage();
			this.stageType = stage.getType();

			// Period count and first period length for this stage, e.g. lengths [20, 20] give
			// "2x20"; an empty list would make get(0) throw.
			List<Integer> periodLengths = match.getRuleTemplate().getPeriodLengths().getForStage(stage.getRank());
			this.periodsString = periodLengths.size() + "x" + periodLengths.get(0);

			// The simple class names of the entity types behind each side, resolved from the
			// cached class keys.
			Class<? extends EntityImpl> homeClass = EntityFactory.fetchClass(cm.getHomeClass());
			Class<? extends EntityImpl> awayClass = EntityFactory.fetchClass(cm.getAwayClass());
			this.homeClass = homeClass.getSimpleName();
			this.awayClass = awayClass.getSimpleName();

			this.locationId = cm.getArenaId();
			// A missing arena yields the name "---" and a marked location link, while locationId
			// still carries the cached arena id.
			Arena arena = (Arena) EntityFactory.get(cm.getArenaId());
			if (arena != null)
				this.locationName = arena.getName().format(cup.getFormats().format("<*'arena_simple'*>"));
			else {
				this.locationName = "---";
				this.locationUrl = "IGNORE";
			}
			// When the rule template hides match results, both scores are null whatever the cache
			// holds.
			this.hideMatchResults = cm.getRuleTemplate().getHideMatchResults();
			if (!cm.getRuleTemplate().getHideMatchResults()) {
				this.homeScore = cm.getHomeResult();
				this.awayScore = cm.getAwayResult();
			} else {
				this.homeScore = null;
				this.awayScore = null;
			}
			// startTime goes through Util.moveToUTC and zonedStartTime through
			// Util.moveToCupTimeZone from the same cached start; timeZone is the cup zone's id.
			this.startTime = Util.moveToUTC(cm.getStartTime());
			this.zonedStartTime = Util.moveToCupTimeZone(cm.getStartTime(), cup);
			this.timeZone = cup.getTimeZone().getID();
			this.isLive = cm.isLive();
			this.isFinished = cm.isFinished();

			// streamUrl is the first livestream video's external link, set only when such a video
			// exists, the arena exists and SolidTangoSourceImpl reports a source for that arena in
			// this edition; otherwise null.
			Video video = Util.first(VideoImpl.getLivestreamsByMatchId(this.id));

			if (video != null && arena != null && SolidTangoSourceImpl.hasSource(arena, t.getEdition().getId())) {
				streamUrl = video.getSetting(Video.Settings.EXTERNAL_LINK).get();
			} else {
				streamUrl = null;
			}
		}

	}

	/**
	 * Goal event view for the feed.
	 */
	public static class TournamentAppMatchGoal extends TournamentAppMatchEvent {

		public String scorerName;
		public Integer scorerNr;
		public String assistName;
		public Integer assistNr;

		public Goal.Actor side;

		public TournamentAppMatchGoal(Goal event, String playerName, String assistName, long relativeTime) {
			super(event, relativeTime);
			// Shirt numbers of 0 or less leave scorerNr and assistNr null. Names are set only when
			// the goal records a scorer or assist, so a number can appear without a name, and a
			// name without a number.
			if (event.getScorerNumber() > 0)
				this.scorerNr = event.getScorerNumber();
			if (event.hasScorer()) {
				this.scorerName = playerName;
			}
			if (event.getAssistShirtNr() > 0)
				this.assistNr = event.getAssistShirtNr();
			if (event.hasAssist()) {
				this.assistName = assistName;
			}
			side = event.getActor();
		}
	}

	/**
	 * Card event view; the feed uses it for every ActorEventImpl that gets past the Goal check.
	 */
	public static class TournamentAppMatchCard extends TournamentAppMatchEvent {

		public String playerName;
		public Integer playerNr;
		public Goal.Actor side;
		public String color;

		public TournamentAppMatchCard(ActorEventImpl event, String playerName, long relativeTime) {
			super(event, relativeTime);
			if (event.hasPlayer()) {
				this.playerName = playerName;
				this.playerNr = event.getShirtNumber();
			}
			side = event.getActor();
			// "red", "yellow" or "green" by event class, and null for any other actor event.
			color = (event instanceof RedCard) ? "red" : (event instanceof YellowCard) ? "yellow" : (event instanceof GreenCard) ? "green" : null;
		}
	}

	public static class TournamentAppMatchStart extends TournamentAppMatchEvent {

		/**
		 * A Start carries only the common event fields; its time in the feed marks where the
		 * running clock resumed.
		 */
		public TournamentAppMatchStart(Start event, long relativeTime) {
			super(event, relativeTime);
		}

	}

	public static class TournamentAppMatchStop extends TournamentAppMatchEvent {

		/**
		 * A Stop carries only the common event fields; the feed adds its finished span to the
		 * clock before listing it.
		 */
		public TournamentAppMatchStop(Stop event, long relativeTime) {
			super(event, relativeTime);
		}

	}

	public static class TournamentAppMatchBotComment extends TournamentAppMatchEvent {
		public String comment;

		public TournamentAppMatchBotComment(BotComment event, long relativeTime) {
			super(event, relativeTime);
			// The text is taken from the comment map under the English language id.
			comment = event.getComment().get(LanguageImpl.english().getId());
		}
	}

	public static class TournamentAppMatchMatchComment extends TournamentAppMatchEvent {
		public String comment;
		public Goal.Actor side;
		public String profilePictureUrl;

		public TournamentAppMatchMatchComment(MatchComment event, long relativeTime) {
			super(event, relativeTime);
			comment = event.getComment();
			// Read from the "side" setting with Goal.Actor.home passed as the fallback value.
			this.side = event.getSetting("side").getEnum(Goal.Actor.home);
			WebImageImpl pic = event.getAppUser().getProfilePic();
			// Without a profile picture, a two-letter avatar URL for a public avatar service is
			// built from the display name: first letter of the first word plus first letter of the
			// last word, or the second letter of a lone word. "Blue Sky Runner" gives "BR", "Bo"
			// gives "Bo", "X" gives "X". A blank name leaves parts[0] empty, so charAt(0) throws.
			if (pic == null) {
				String name = event.getAppUser().getDisplayName().trim();
				String [] parts = name.split(" ");

				char a = parts[0].charAt(0);
				String b = parts[0].length() > 1 ? String.valueOf(parts[0].charAt(1)) : "";
				if (parts.length > 1) {
					b = String.valueOf(parts[parts.length - 1].charAt(0));
				}

				profilePictureUrl = "https://ui-avatars.com/api/?name="+a+b;

			} else {
				profilePictureUrl = pic.getWebPath().getUrl();
			}
		}
	}

	/**
	 * Fields shared by all feed events. classId is the EntityFactory class id of the concrete
	 * event class; relativeTime is computed by the caller, the feed or postComment, not by the
	 * event. Every BaseEvent is assumed to be a BaseEventImpl.
	 */
	public abstract static class TournamentAppMatchEvent {

		int id;
		int classId;
		int period;
		long relativeTime;

		public TournamentAppMatchEvent(BaseEvent event, long relativeTime) {
			this.id = event.getId();
			this.classId = EntityFactory.lookupClassId(((BaseEventImpl) event).getClass());
			this.relativeTime = relativeTime;
			this.period = event.getPeriod();
		}
	}

	/**
	 * Live timing and an optional event list for one match, computed in one pass over the
	 * time-ordered events query. currentRelativeTime is a running clock in milliseconds that adds
	 * each span between a Start and the following Stop, plus the time since a Start still open at
	 * the end.
	 */
	public static class TournamentAppMatchFeed {
		public long liveStartTime;
		public long zonedLiveStartTime;
		public String timeZone;
		public boolean timeIsRunning;
		public long currentRelativeTime;
		public long generatedAtServerTimeUTC;
		public List<TournamentAppMatchEvent> events;

		public TournamentAppMatchFeed(CachedMatch cm, boolean includeEvents, Cup cup) {
			timeZone = cup.getTimeZone().getID();
			generatedAtServerTimeUTC = System.currentTimeMillis();
			// query_events orders by time, which the running clock below depends on.
			DataSet ds = query_events.runQuery(cm.getMatchId());
			// events stays null when events are not requested.
			if (includeEvents)
				events = new ArrayList<TournamentAppResource.TournamentAppMatchEvent>();
			// lastStartWasAt is -1 while the clock is stopped and holds the latest Start time
			// while it runs.
			long lastStartWasAt = -1;
			long lastPeriodStarted = 0;
			boolean hasFoundStart = false;
			while (ds.next()) {
				BaseEvent event = (BaseEvent) EntityFactory.create(ds);
				String playerName = ds.getString("playerName");
				String assistName = ds.getString("assistName");

				// A Start reopens the clock; while hasFoundStart is false it also sets
				// liveStartTime, its cup-zone copy and timeIsRunning.
				if (event instanceof Start) {
					long time = event.getTime().getTime();
					lastStartWasAt = time;

					if (!hasFoundStart) {
						liveStartTime = time;
						zonedLiveStartTime = Util.moveToCupTimeZone(liveStartTime, cup);
						timeIsRunning = true;
					}

					// On a Start of period 1 with no earlier Start, the clock is preset from the
					// rule template: the minutes at position equal to the period in the stage's
					// period lengths, times 60000. Without that entry it uses half the match
					// length with integer division, so a 25 minute match gives 12 × 60000 = 720000
					// ms. With neither, it stays 0.
					if (lastPeriodStarted == 0 && event.getPeriod() == 1) {
						Stage stage = EntityFactory.get(cm.getStageId(), StageImpl.class);
						RuleTemplate ruleTemplate = cm.getRuleTemplate();
						List<Integer> periodLengths = ruleTemplate.getPeriodLengths().getForStage(stage.getRank());
						Integer length = Util.listGet(periodLengths, event.getPeriod());
						if (length != null)
							currentRelativeTime = length * (long) (60 * 1000);
						else {
							// no period length defined, fall back to half the match length
							Integer matchLength = ruleTemplate.getMatchLengths().getForStage(stage.getRank());
							if (matchLength != null) {
								currentRelativeTime = (matchLength / 2) * (long) (60 * 1000);
							}
						}
					}
					// After a Start with a nonzero period, lastPeriodStarted is no longer 0, so
					// the preset above runs at most once.
					lastPeriodStarted = event.getPeriod();
				}
				// A Stop adds the span since the running Start, e.g. a Start at 10:00:00 and a
				// Stop at 10:20:00 add 1200000 ms; a Stop with no running Start only stops the
				// clock. This runs before the event is listed, so the Stop's own relative time
				// already includes that span.
				if (event instanceof Stop) {
					timeIsRunning = false;
					if (lastStartWasAt > -1) {
						long time = event.getTime().getTime();
						long passed = time - lastStartWasAt;
						currentRelativeTime += passed;
						lastStartWasAt = -1;
					}
				}
				// Each listed event gets the clock plus the time since the running Start: a goal
				// 90000 ms after a Start with the clock at 1200000 is placed at 1290000. A Start
				// gets passed = 0, since lastStartWasAt was just set to its own time.
				if (includeEvents) {
					long time = event.getTime().getTime();
					long passed = 0;
					if (lastStartWasAt > -1) {
						passed = time - lastStartWasAt;
					}
					if (event instanceof Start) {
						events.add(new TournamentAppMatchStart((Start) event, (currentRelativeTime + passed)));
					} else if (event instanceof Goal) {
						events.add(new TournamentAppMatchGoal((Goal) event, playerName, assistName, (currentRelativeTime + passed)));
					} else if (event instanceof ActorEventImpl) {
						events.add(new TournamentAppMatchCard((ActorEventImpl) event, playerName, (currentRelativeTime + passed)));
					} else if (event instanceof Stop) {
						events.add(new TournamentAppMatchStop((Stop) event, (currentRelativeTime + passed)));
					} else if (event instanceof BotComment) {
						events.add(new TournamentAppMatchBotComment((BotComment) event, (currentRelativeTime + passed)));
					} else if (event instanceof MatchComment) {
						events.add(new TournamentAppMatchMatchComment((MatchComment) event, (currentRelativeTime + passed)));
					} else {
						// Any other event type is printed to standard error and left out of the
						// list.
						System.err.println("Unhandled event type: " + event.getClass().getSimpleName());
					}
				}
			}
			// If the last Start has no Stop, the clock is advanced to the current server time, so
			// a live match's relative time grows with every request.
			if (lastStartWasAt > -1) {
				long time = System.currentTimeMillis();
				long passed = time - lastStartWasAt;
				currentRelativeTime += passed;
				lastStartWasAt = -1;
			}
		}

	}

	/**
	 * Arena view. surfaces is a LinkedHashSet, so the location's own surface comes first, then its
	 * children's in order, each name once.
	 */
	@ExternalPath("tournamentapp/{cupId}/{tournamentId}/arenas/{id}")
	public static class TournamentAppArena {

		public final int id;
		public final int cupId;
		public final int tournamentId;
		public final String name;
		public final Set<String> surfaces = new LinkedHashSet<String>();
		@ExternalPath("subArenas")
		public String subArenasUrl;
		@ExternalPath("matches")
		public String matchesUrl;
		@ExternalPath("info")
		public String infoUrl;
		public int rank;

		public TournamentAppArena(Location location, Tournament tournament) {
			this.id = location.getId();
			this.cupId = tournament.getCup().getId();
			this.tournamentId = tournament.getId();
			this.name = location.getName().format(tournament.getCup().getFormats().format("<*'arena_simple'*>"));
			// rank takes the location's getLft() value unchanged.
			this.rank = location.getLft();
			if (location instanceof Arena) {
				Surface surface = ((Arena) location).getSurface();
				if (surface != null) surfaces.add(surfaceToString(surface));
			}
			for (Arena a : location.getChildren(ArenaImpl.class)) {
				Surface surface = a.getSurface();
				if (surface != null) {
					surfaces.add(surfaceToString(surface));
				}
			}
		}

	}

	/**
	 * Cuts the trailing "Surface" off the class's simple name, e.g. ArtificialSurface gives
	 * "Artificial". PlasticSurface is swapped for ArtificialSurface first, so both read
	 * "Artificial". Every surface class name is expected to end in "Surface", which the
	 * fixed-length cut assumes.
	 */
	private static String surfaceToString(Surface surface) {
		Class<? extends Surface> cl = surface.getClass();
		if (cl.equals(PlasticSurface.class)) {
			cl = ArtificialSurface.class;
		}
		String name = cl.getSimpleName();

		name = name.substring(0, name.length() - "Surface".length());

		return name;
	}

	public static class TournamentAppArenaInfo {

		public String address;
		public String infoText;
		public Double lat, lng;

		/**
		 * address is street and city joined by one space; infoText is the location's LocationInfo
		 * description taken in English.
		 */
		public TournamentAppArenaInfo(Location location, Tournament t) {
			EntityAddressWrapper eaw = new EntityAddressWrapper(location);
			address = eaw.getStreet() + " " + eaw.getCity();
			infoText = EntityDescriptionWrapper.describe(location, EntityDescriptionWrapper.EntityDescriptionContext.LocationInfo).get(LanguageImpl.english());
			lat = eaw.getLatitude();
			lng = eaw.getLongitude();
		}

	}

	/**
	 * Bootstrap data for the app: every edition of the cup with its tournaments, and the sponsors
	 * of the cup's app, under the general cache taint.
	 */
	@Path("baseData")
	@GET
	public TournamentAppBaseData getBaseData() {
		common.context.Context.getContext().setCupId(cupId);
		wr.cacheMe(Taints.general);
		TournamentAppBaseData base = new TournamentAppBaseData();
		base.cupId = cupId;
		final Cup cup = EntityFactory.get(cupId, CupImpl.class);
		base.editions = Util.convertList(cup.getEditions(), new Util.Converter<Edition, TournamentAppEdition>() {

			@Override
			public TournamentAppEdition convert(Edition s) {
				return new TournamentAppEdition(s);
			}
		});

		App app = AppImpl.byCup(cup);
		base.sponsors = Util.convertList(new SponsoredEntityWrapper(app).getSponsors(), new Util.Converter<Sponsor, TournamentAppSponsor>() {

			@Override
			public TournamentAppSponsor convert(Sponsor s) {
				return new TournamentAppSponsor(s);
			}
		});
		return base;
	}

	@GET
	@Path("{tournamentId}")
	public TournamentAppTournament getTournament(@PathParam("tournamentId") String _tournamentId) {
		common.context.Context.getContext().setCupId(cupId);
		wr.cacheMe(Taints.general);
		final Cup cup = EntityFactory.get(cupId, CupImpl.class);
		final int tournamentId = TournamentAppResource.getTournamentId(cup, _tournamentId);
		final Tournament tournament = (Tournament) EntityFactory.get(tournamentId);
		return new TournamentAppTournament(tournament);
	}

	/**
	 * Resolves the tournament path segment. "latest" takes the latest published edition and
	 * "latest_unpublished" the latest edition, each paired with the cup's first sub-cup, so cups
	 * with several sub-cups reach only the first through these keywords. Any other value goes
	 * through Util.toInt.
	 */
	private static int getTournamentId(Cup cup, String _tournamentId) {

		int tournamentId = 0;
		if (Util.equals(_tournamentId, "latest")) {
			tournamentId = TournamentImpl.get(cup.getLatestPublishedEdition(), cup.getSubCups().get(0)).getId();
		} else if (Util.equals(_tournamentId, "latest_unpublished")) {
			tournamentId = TournamentImpl.get(cup.getLatestEdition(), cup.getSubCups().get(0)).getId();
		} else {
			tournamentId = Util.toInt(_tournamentId);
		}
		return tournamentId;
	}

	/**
	 * One nation per row of the nations query for the edition, sub-cup and the cup's own nation;
	 * each carries that row's teamCount column.
	 */
	@GET
	@Path("{tournamentId}/teamNations")
	public List<TournamentAppNation> listTeamNations(@PathParam("tournamentId") String _tournamentId) {
		common.context.Context.getContext().setCupId(cupId);
		wr.cacheMe(Taints.general);
		final Cup cup = EntityFactory.get(cupId, CupImpl.class);
		final int tournamentId = TournamentAppResource.getTournamentId(cup, _tournamentId);
		Tournament t = EntityFactory.get(tournamentId, TournamentImpl.class);

		final DataSet ds = NationImpl.query_getTeamsNations.runQuery(t.getEdition(), t.getSubCup(), cup.getNation());

		List<TournamentAppNation> nations = new ArrayList<TournamentAppResource.TournamentAppNation>();
		while (ds.next()) {
			Nation nation = (Nation) ds.getEntity();

			TournamentAppNation tan = new TournamentAppNation(cup, t, nation);
			tan.teamCount = ds.getInteger("teamCount");
			nations.add(tan);
		}

		return nations;
	}

	/**
	 * Single nation by code. teamsUrl is set to null here, replacing the "IGNORE" default the
	 * class starts with.
	 */
	@GET
	@Path("{tournamentId}/nations/{nationCode}")
	public TournamentAppNation getNation(@PathParam("tournamentId") String _tournamentId, @PathParam("nationCode") String nationCode) {
		common.context.Context.getContext().setCupId(cupId);
		wr.cacheMe(Taints.general);
		final Cup cup = EntityFactory.get(cupId, CupImpl.class);
		final int tournamentId = TournamentAppResource.getTournamentId(cup, _tournamentId);
		final Tournament t = EntityFactory.get(tournamentId, TournamentImpl.class);

		Nation nation = (Nation) NationImpl.getByCode.getEntity(nationCode);

		TournamentAppNation tan = new TournamentAppNation(cup, t, nation);
		tan.teamsUrl = null;

		return tan;
	}

	/**
	 * Teams of one nation in the tournament's edition and sub-cup, sorted by name.
	 */
	@GET
	@Path("{tournamentId}/nations/{nationCode}/teams")
	public List<TournamentAppTeam> listNationTeams(@PathParam("tournamentId") String _tournamentId, @PathParam("nationCode") String nationCode) {
		common.context.Context.getContext().setCupId(cupId);
		wr.cacheMe(Taints.general);
		final Cup cup = EntityFactory.get(cupId, CupImpl.class);
		final int tournamentId = TournamentAppResource.getTournamentId(cup, _tournamentId);
		final Tournament t = EntityFactory.get(tournamentId, TournamentImpl.class);

		Nation nation = (Nation) NationImpl.getByCode.getEntity(nationCode);

		List<Team> teams = NationImpl.query_getNationTeams.getEntities(Team.class, t.getEdition(), t.getSubCup(), nation);
		final List<TournamentAppTeam> result = Util.convertList(teams, new Util.Converter<Team, TournamentAppTeam>() {
			@Override
			public TournamentAppTeam convert(Team team) {
				return new TournamentAppTeam(team, cup, t);
			}
		});
		Collections.sort(result, TournamentAppTeam.COMPARATOR);
		return result;
	}

	/**
	 * The category is localized to the edition's initial stage. After lot publication only used
	 * real teams are listed, matching TournamentAppCategory's count; the result is sorted by name.
	 */
	@GET
	@Path("{tournamentId}/categories/{categoryId}/teams")
	public List<TournamentAppTeam> listTeams(@PathParam("tournamentId") String _tournamentId, @PathParam("categoryId") int categoryId) {
		common.context.Context.getContext().setCupId(cupId);
		wr.cacheMe(Taints.general);
		final Cup cup = EntityFactory.get(cupId, CupImpl.class);
		final int tournamentId = getTournamentId(cup, _tournamentId);
		final Tournament t = EntityFactory.get(tournamentId, TournamentImpl.class);

		Category cat = (Category) EntityFactory.get(categoryId, CategoryImpl.class);

		LocalCategory lc = cat.getLocal(t.getSubCup(), t.getEdition(), t.getEdition().getInitialStage());
		List<Team> teams = null;

		if (t.getEdition().hasStatusTag(t.getSubCup(), Edition.EditionStatusTags.Lot_published)) {
			teams = lc.getUsedRealTeams();
		} else {
			teams = lc.getTeams();
		}
		final List<TournamentAppTeam> result = Util.convertList(teams, new Util.Converter<Team, TournamentAppTeam>() {
			@Override
			public TournamentAppTeam convert(Team team) {
				return new TournamentAppTeam(team, cup, t);
			}
		});
		Collections.sort(result, TournamentAppTeam.COMPARATOR);
		return result;
	}

	/**
	 * A division is listed only when the lot is published and its stage is published for its local
	 * category; every other division converts to null before Util.notNull, so before lot
	 * publication none qualify.
	 */
	@GET
	@Path("{tournamentId}/categories/{categoryId}/divisions")
	public List<TournamentAppDivision> listDivisions(@PathParam("tournamentId") String _tournamentId, @PathParam("categoryId") int categoryId) {
		common.context.Context.getContext().setCupId(cupId);
		wr.cacheMe(Taints.general);
		final Cup cup = EntityFactory.get(cupId, CupImpl.class);
		final int tournamentId = TournamentAppResource.getTournamentId(cup, _tournamentId);
		final Tournament t = EntityFactory.get(tournamentId, TournamentImpl.class);

		Category cat = (Category) EntityFactory.get(categoryId, CategoryImpl.class);
		LocalCategory lc = cat.getLocal(t.getSubCup(), t.getEdition());

		final List<Division> divisions = lc.getDivisions();
		return Util.notNull(Util.convertList(divisions, new Util.Converter<Division, TournamentAppDivision>() {
			@Override
			public TournamentAppDivision convert(Division d) {
				if (t.getEdition().hasStatusTag(t.getSubCup(), Edition.EditionStatusTags.Lot_published) && d.getLocalCategory().isStagePublished(d.getStage())) {
					return new TournamentAppDivision(d, cup, lc, t);
				}
				return null;
			}
		}));
	}

	/**
	 * Besides the general taint, the response is tied to this division's id.
	 */
	@GET
	@Path("{tournamentId}/categories/{categoryId}/divisions/{divisionId}")
	public TournamentAppDivision getDivision(@PathParam("tournamentId") String _tournamentId, @PathParam("categoryId") int categoryId, @PathParam("divisionId") int divisionId) {
		common.context.Context.getContext().setCupId(cupId);
		wr.cacheMe(Taints.general);
		wr.cacheMe(Taints.division_id, divisionId);
		final Cup cup = EntityFactory.get(cupId, CupImpl.class);
		final int tournamentId = TournamentAppResource.getTournamentId(cup, _tournamentId);
		final Tournament t = EntityFactory.get(tournamentId, TournamentImpl.class);
		Category cat = (Category) EntityFactory.get(categoryId, CategoryImpl.class);
		LocalCategory lc = cat.getLocal(t.getSubCup(), t.getEdition());

		Division div = (Division) EntityFactory.get(divisionId);
		TournamentAppDivision tad = new TournamentAppDivision(div, cup, lc, t);

		return tad;
	}

	/**
	 * Builds the division table from DivisionWrapper.getTeamTable(true), tainted by the division
	 * and by every one of its matches, since the rows are computed from their results.
	 */
	@GET
	@Path("{tournamentId}/categories/{categoryId}/divisions/{divisionId}/teamtable")
	public TournamentAppDivisionTeamTable getTeamTable(@PathParam("tournamentId") String _tournamentId, @PathParam("categoryId") int categoryId, @PathParam("divisionId") int divisionId) {
		common.context.Context.getContext().setCupId(cupId);
		wr.cacheMe(Taints.division_id, divisionId);
		final Cup cup = EntityFactory.get(cupId, CupImpl.class);
		final int tournamentId = TournamentAppResource.getTournamentId(cup, _tournamentId);
		final Tournament t = EntityFactory.get(tournamentId, TournamentImpl.class);
		Category cat = (Category) EntityFactory.get(categoryId, CategoryImpl.class);
		LocalCategory lc = cat.getLocal(t.getSubCup(), t.getEdition());

		Division div = (Division) EntityFactory.get(divisionId);

		TournamentAppDivisionTeamTable tt = new TournamentAppDivisionTeamTable(cup, t, lc, div);

		for (Match m : div.getMatches()) {
			wr.cacheMe(Taints.match_id, m.getId());
		}

		// Team names use baseTeam_simple, switched to baseTeam_color when the category's rule
		// template hides table results.
		Format f = cup.getFormats();

		List<ConferenceTeamWrapper> teamWrappers = new DivisionWrapper(div).getTeamTable(true);

		for (ConferenceTeamWrapper ctw : teamWrappers) {
			BaseTeam team = ctw.getTeam();
			String team_name = team.getName().format(f.format("<*'baseTeam_simple'*>"));

			if (lc.getRuleTemplate().getHideTableResults()) {
				team_name = team.getName().format(f.format("<*'baseTeam_color'*>"));
			}
			// The nation code stays "xx" when the team has no registration club or the club has no
			// nation.
			String nationCode = "xx";
			if (team.getRegClub() != null && team.getRegClub().getNation() != null) {
				nationCode = team.getRegClub().getNation().getCode();
			}

			// Arguments follow the row constructor's order; the target stage rank is -1 when the
			// wrapper has no target.
			TournamentAppDivisionTeamTableTeam row = new TournamentAppDivisionTeamTableTeam(
					cup, t, ctw.getTarget() != null ? ctw.getTarget().getRank() : -1,
					ctw.getRank(), ctw.getTeamId(), team_name, nationCode,
					ctw.played(), ctw.won(), ctw.tied(), ctw.lost(), ctw.points(), ctw.goalsWon(), -ctw.goalsLost());

			tt.teamTable.add(row);
		}

		return tt;
	}

	/**
	 * All cached matches of the division, each tagged with its own match taint; no general taint
	 * is set here, unlike most list endpoints.
	 */
	@GET
	@Path("{tournamentId}/categories/{categoryId}/divisions/{divisionId}/matches")
	public List<TournamentAppMatch> getMatchesForDivision(@PathParam("tournamentId") String _tournamentId, @PathParam("categoryId") int categoryId, @PathParam("divisionId") int divisionId) {
		common.context.Context.getContext().setCupId(cupId);
		final Cup cup = EntityFactory.get(cupId, CupImpl.class);
		final int tournamentId = TournamentAppResource.getTournamentId(cup, _tournamentId);
		final Tournament t = EntityFactory.get(tournamentId, TournamentImpl.class);
		Category cat = (Category) EntityFactory.get(categoryId, CategoryImpl.class);
		LocalCategory lc = cat.getLocal(t.getSubCup(), t.getEdition());

		Division div = (Division) EntityFactory.get(divisionId);

		List<CachedMatch> cms = div.getCachedMatches();

		List<TournamentAppMatch> list = new ArrayList<TournamentAppMatch>();
		for (CachedMatch cm : cms) {
			wr.cacheMe(Taints.match_id, cm.getMatchId());
			list.add(new TournamentAppMatch(cm, cup, t));
		}

		return list;
	}

	/**
	 * One match by id straight from MatchCache, whatever its division; it shares the Java name of
	 * the list method, but the path differs.
	 */
	@GET
	@Path("{tournamentId}/matches/{id}")
	public TournamentAppMatch getMatchesForDivision(@PathParam("tournamentId") String _tournamentId, @PathParam("id") int matchId) {
		common.context.Context.getContext().setCupId(cupId);
		wr.cacheMe(Taints.match_id, matchId);
		final Cup cup = EntityFactory.get(cupId, CupImpl.class);
		final int tournamentId = TournamentAppResource.getTournamentId(cup, _tournamentId);
		final Tournament t = EntityFactory.get(tournamentId, TournamentImpl.class);
		CachedMatch cm = MatchCache.me().getMatch(matchId);
		return new TournamentAppMatch(cm, cup, t);
	}

	/**
	 * Events are included only when the include parameter contains "events", e.g. include=events;
	 * otherwise only the timing fields are filled.
	 */
	@GET
	@Path("{tournamentId}/matches/{id}/feed")
	@Produces("application/json;charset=utf-8")
	public TournamentAppMatchFeed getMatchFeed(@PathParam("tournamentId") String _tournamentId, @PathParam("id") int matchId, @QueryParam("include") String include) {
		common.context.Context.getContext().setCupId(cupId);
		wr.cacheMe(Taints.match_id, matchId);
		wr.cacheMe(Taints.results);
		final Cup cup = EntityFactory.get(cupId, CupImpl.class);
		final boolean includeEvents = (include != null && include.contains("events"));
		CachedMatch cm = MatchCache.me().getMatch(matchId);
		return new TournamentAppMatchFeed(cm, includeEvents, cup);
	}

	/**
	 * Tournament totals from StatisticsTool for the edition and sub-cup.
	 */
	@GET
	@Path("{tournamentId}/statistics")
	public TournamentAppTournamentStatistics getStatistics(@PathParam("tournamentId") String _tournamentId) {
		common.context.Context.getContext().setCupId(cupId);
		wr.cacheMe(Taints.general);
		final Cup cup = EntityFactory.get(cupId, CupImpl.class);
		final int tournamentId = TournamentAppResource.getTournamentId(cup, _tournamentId);
		final Tournament t = EntityFactory.get(tournamentId, TournamentImpl.class);
		Edition ed = t.getEdition();
		SubCup sc = t.getSubCup();
		StatisticsTool st = new StatisticsTool(ed, sc);
		TournamentAppTournamentStatistics stats = new TournamentAppTournamentStatistics();
		stats.teams = st.getTeamCount();
		stats.nations = st.getNationCount();
		stats.matches = st.getTotalMatches();
		stats.goals = st.getGoalCount();
		stats.playedMatches = st.getPlayedMatches();
		return stats;
	}

	/**
	 * Refuses with 403 until at least one of the lot, scheduling or teams publication tags is set
	 * for the sub-cup.
	 */
	@GET
	@Path("{tournamentId}/categories")
	public List<TournamentAppCategory> listCategories(@PathParam("tournamentId") String _tournamentId) {
		common.context.Context.getContext().setCupId(cupId);
		wr.cacheMe(Taints.general);
		final Cup cup = EntityFactory.get(cupId, CupImpl.class);
		final int tournamentId = TournamentAppResource.getTournamentId(cup, _tournamentId);
		final Tournament t = EntityFactory.get(tournamentId, TournamentImpl.class);
		final Edition ed = t.getEdition();
		final SubCup sc = t.getSubCup();
		boolean lot = ed.hasStatusTag(sc, Edition.EditionStatusTags.Lot_published);
		boolean sched = ed.hasStatusTag(sc, Edition.EditionStatusTags.Scheduling_published);
		boolean teams = ed.hasStatusTag(sc, Edition.EditionStatusTags.Teams_published);
		if (!lot && !sched && !teams) throw new WebApplicationException(Response.Status.FORBIDDEN);

		List<LocalCategory> cats = TournamentImpl.get(ed, sc).getLotCategories();
		return Util.convertList(cats, new Util.Converter<LocalCategory, TournamentAppCategory>() {
			@Override
			public TournamentAppCategory convert(LocalCategory s) {
				// Each lot category is localized again to the edition's initial stage before
				// building its view, the same localization category() uses.
				s = s.getLocal(sc, ed, ed.getInitialStage());
				return new TournamentAppCategory(s, cup, t);
			}
		});
	}

	@GET
	@Path("{tournamentId}/categories/{categoryId}")
	public TournamentAppCategory category(@PathParam("tournamentId") String _tournamentId, @PathParam("categoryId") int categoryId) {
		common.context.Context.getContext().setCupId(cupId);
		wr.cacheMe(Taints.general);
		final Cup cup = EntityFactory.get(cupId, CupImpl.class);
		final int tournamentId = TournamentAppResource.getTournamentId(cup, _tournamentId);
		final Tournament t = EntityFactory.get(tournamentId, TournamentImpl.class);
		Category cat = EntityFactory.get(categoryId, CategoryImpl.class);
		LocalCategory lc = cat.getLocal(t.getSubCup(), t.getEdition(), t.getEdition().getInitialStage());
		return new TournamentAppCategory(lc, cup, t);
	}

	/**
	 * The id may belong to a BaseTeam or to a Match; anything else, including an id that resolves
	 * to nothing, answers 400.
	 */
	@GET
	@Path("{tournamentId}/teams/{teamId}")
	public TournamentAppTeam team(@PathParam("tournamentId") String _tournamentId, @PathParam("teamId") int teamId) {
		common.context.Context.getContext().setCupId(cupId);
		wr.cacheMe(Taints.general);
		final Cup cup = EntityFactory.get(cupId, CupImpl.class);
		final int tournamentId = TournamentAppResource.getTournamentId(cup, _tournamentId);
		final Tournament t = EntityFactory.get(tournamentId, TournamentImpl.class);
		Entity team = EntityFactory.get(teamId);
		if (team instanceof BaseTeam)
			return new TournamentAppTeam((BaseTeam) team, cup, t);
		else if (team instanceof Match)
			return new TournamentAppTeam((Match) team, cup, t);
		throw new WebApplicationException(Response.Status.BAD_REQUEST);
	}

	@GET
	@Path("{tournamentId}/nameClubs/{nameClubId}")
	public TournamentAppNameClub nameClub(@PathParam("tournamentId") String _tournamentId, @PathParam("nameClubId") int nameClubId) {
		common.context.Context.getContext().setCupId(cupId);
		wr.cacheMe(Taints.general);
		final Cup cup = EntityFactory.get(cupId, CupImpl.class);
		final int tournamentId = TournamentAppResource.getTournamentId(cup, _tournamentId);
		final Tournament t = EntityFactory.get(tournamentId, TournamentImpl.class);
		NameClub nc = (NameClub) EntityFactory.get(nameClubId, NameClubImpl.class);
		return new TournamentAppNameClub(nc, cup, t);
	}

	/**
	 * Up to 1000 cached matches of the name club, the limit passed to getNameClubMatches, each
	 * tagged with its match taint.
	 */
	@GET
	@Path("{tournamentId}/nameClubs/{nameClubId}/matches")
	public List<TournamentAppMatch> nameClubMatches(@PathParam("tournamentId") String _tournamentId, @PathParam("nameClubId") int nameClubId) {
		common.context.Context.getContext().setCupId(cupId);
		final Cup cup = EntityFactory.get(cupId, CupImpl.class);
		final int tournamentId = TournamentAppResource.getTournamentId(cup, _tournamentId);
		final Tournament t = EntityFactory.get(tournamentId, TournamentImpl.class);
		NameClub nc = (NameClub) EntityFactory.get(nameClubId, NameClubImpl.class);
		List<CachedMatch> cms = MatchCache.me().getNameClubMatches(nc.getId(), 1000);

		List<TournamentAppMatch> list = new ArrayList<TournamentAppMatch>();
		for (CachedMatch cm : cms) {
			wr.cacheMe(Taints.match_id, cm.getMatchId());
			list.add(new TournamentAppMatch(cm, cup, t));
		}
		return list;
	}

	/**
	 * The club's teams from getTeams(true), in the order returned and without sorting or cache
	 * taints.
	 */
	@GET
	@Path("{tournamentId}/nameClubs/{nameClubId}/teams")
	public List<TournamentAppTeam> nameClubTeams(@PathParam("tournamentId") String _tournamentId, @PathParam("nameClubId") int nameClubId) {
		common.context.Context.getContext().setCupId(cupId);
		final Cup cup = EntityFactory.get(cupId, CupImpl.class);
		final int tournamentId = TournamentAppResource.getTournamentId(cup, _tournamentId);
		final Tournament t = EntityFactory.get(tournamentId, TournamentImpl.class);
		NameClub nc = (NameClub) EntityFactory.get(nameClubId, NameClubImpl.class);
		List<TournamentAppTeam> list = new ArrayList<TournamentAppTeam>();
		for (Team team : nc.getTeams(true)) {
			list.add(new TournamentAppTeam(team, cup, t));
		}
		return list;
	}


	/**
	 * A missing team gives an empty list instead of an error; only players marked public are
	 * listed, without statistics.
	 */
	@GET
	@Path("{tournamentId}/teams/{teamId}/publicPlayers")
	public List<TournamentAppPlayer> teamPublicPlayers(@PathParam("tournamentId")String _tournamentId, @PathParam("teamId") int teamId) {
		common.context.Context.getContext().setCupId(cupId);
		wr.cacheMe(Taints.general);
		wr.cacheMe(Taints.player);
		final Cup cup = EntityFactory.get(cupId, CupImpl.class);
		final int tournamentId = TournamentAppResource.getTournamentId(cup, _tournamentId);
		final Tournament t = EntityFactory.get(tournamentId, TournamentImpl.class);
		Team team = EntityFactory.get(teamId, TeamImpl.class);
		List<TournamentAppPlayer> list = new ArrayList<>();

		if (team == null)
			return list;

		List<Player> players = team.getPlayers();
		for (Player p : players) {
			if (p.isPublic())
				list.add(new TournamentAppPlayer(p, false));
		}
		return list;
	}

	/**
	 * The team description from TeamDescriber, called with 3000, passed through WebTool.stripWiki
	 * with both flags false.
	 */
	@GET
	@Path("{tournamentId}/teams/{teamId}/infoText")
	public String teamInfoText(@PathParam("tournamentId")String _tournamentId, @PathParam("teamId") int teamId) {
		common.context.Context.getContext().setCupId(cupId);
		wr.cacheMe(Taints.general);
		wr.cacheMe(Taints.player);
		final Cup cup = EntityFactory.get(cupId, CupImpl.class);
		final int tournamentId = TournamentAppResource.getTournamentId(cup, _tournamentId);
		final Tournament t = EntityFactory.get(tournamentId, TournamentImpl.class);
		Team team = EntityFactory.get(teamId, TeamImpl.class);

		String info = WebTool.stripWiki(new TeamDescriber(wr, team).describe(3000), false, false);

		return info;
	}

	/**
	 * Same filtering as publicPlayers but with statistics, sorted by goal count descending through
	 * a negated Integer.compare; Collections.sort is stable, so tied players keep their team
	 * order.
	 */
	@GET
	@Path("{tournamentId}/teams/{teamId}/topScorers")
	public List<TournamentAppPlayer> teamTopScorers(@PathParam("tournamentId") String _tournamentId, @PathParam("teamId") int teamId) {
		common.context.Context.getContext().setCupId(cupId);
		wr.cacheMe(Taints.general);
		wr.cacheMe(Taints.player);
		final Cup cup = EntityFactory.get(cupId, CupImpl.class);
		final int tournamentId = TournamentAppResource.getTournamentId(cup, _tournamentId);
		final Tournament t = EntityFactory.get(tournamentId, TournamentImpl.class);
		Team team = EntityFactory.get(teamId, TeamImpl.class);
		List<TournamentAppPlayer> list = new ArrayList<>();

		if (team == null)
			return list;

		List<Player> players = team.getPlayers();
		for (Player p : players) {
			if (p.isPublic())
				list.add(new TournamentAppPlayer(p, true));
		}

		Collections.sort(list, new Comparator<TournamentAppPlayer>() {
			@Override
			public int compare(TournamentAppPlayer o1, TournamentAppPlayer o2) {
				return -Integer.compare(o1.goalCount, o2.goalCount);
			}
		});

		return list;
	}

	/**
	 * Runs the search for the query in the tournament's edition and sub-cup and builds two groups:
	 * teams of clubs matching by name, and teams found by nation. usedTeamIds keeps any team from
	 * appearing twice across all passes.
	 */
	@GET
	@Path("{tournamentId}/searchTeams")
	public List<TournamentAppTeam> searchTeams(@PathParam("tournamentId") String _tournamentId, @QueryParam("q") String q) {
		common.context.Context.getContext().setCupId(cupId);
		wr.cacheMe(Taints.general);
		final Cup cup = EntityFactory.get(cupId, CupImpl.class);
		final int tournamentId = TournamentAppResource.getTournamentId(cup, _tournamentId);
		final Tournament t = EntityFactory.get(tournamentId, TournamentImpl.class);

		SearchData data = Search.generateSearchData(t.getEdition(), t.getSubCup(), wr.getLanguage(), q);
		List<TournamentAppTeam> nameResult = new ArrayList<TournamentAppTeam>();
		List<TournamentAppTeam> nationResult = new ArrayList<TournamentAppTeam>();
		Set<Integer> usedTeamIds = new HashSet<>();

		// Once the lot is published, teams without a division are skipped in every pass.
		boolean isLotPublished = t.getEdition().hasStatusTag(t.getSubCup(), Edition.EditionStatusTags.Lot_published);

		// find normal results by name
		for (NameClub nc : data.getNameClubs()) {
			// First pass: teams of the clubs matched by name.
			for (Team team : data.getTeams(nc)) {
				if (team.getDivision() == null && isLotPublished) continue;
				if (usedTeamIds.contains(team.getId())) continue;

				nameResult.add(new TournamentAppTeam(team, cup, t));
				usedTeamIds.add(team.getId());
			}
		}

		// With a nation in the query, clubs matching both search and nation are used; if there are
		// none, clubs across the whole nation are used instead.
		if (data.hasNation()) {
			// find normal results by nation
			if (data.getNameClubsInNation().size() > 0) {
				for (NameClub nc : data.getNameClubsInNation()) {
					for (Team team : data.getTeams(nc)) {
						if (team.getDivision() == null && isLotPublished) continue;
						if (usedTeamIds.contains(team.getId())) continue;

						nationResult.add(new TournamentAppTeam(team, cup, t));
						usedTeamIds.add(team.getId());
					}
				}
			}
			// else find results in whole nation
			else {
				// Fills at most 100 teams: the outer check stops visiting clubs after 100, the
				// inner one stops adding in mid-club. With 98 collected and a club of five new
				// teams, two are added and three skipped.
				int i = 0;
				for (NameClub nc : data.getAllNameClubsInNation()) {
					if (i < 100) {
						for (Team team : data.getTeams(nc)) {
							if (team.getDivision() == null && isLotPublished) continue;
							if (i >= 100) continue;
							if (usedTeamIds.contains(team.getId())) continue;

							nationResult.add(new TournamentAppTeam(team, cup, t));
							usedTeamIds.add(team.getId());
							++i;
						}
					}
				}
			}
		}
		// if no nation specified, go through the name results again
		else {
			// With no nation, the name clubs are walked again; usedTeamIds drops every team the
			// first pass already took.
			for (NameClub nc : data.getNameClubs()) {
				for (Team team : data.getTeams(nc)) {
					if (team.getDivision() == null && isLotPublished) continue;
					if (usedTeamIds.contains(team.getId())) continue;

					nationResult.add(new TournamentAppTeam(team, cup, t));
					usedTeamIds.add(team.getId());
				}
			}
		}

		// Each group is sorted by name on its own and then concatenated, so name hits always
		// precede nation hits.
		Collections.sort(nameResult, TournamentAppTeam.COMPARATOR);
		Collections.sort(nationResult, TournamentAppTeam.COMPARATOR);

		List<TournamentAppTeam> result = new ArrayList<TournamentAppTeam>();
		result.addAll(nameResult);
		result.addAll(nationResult);

		return result;
	}

	/**
	 * Locations with the Arena feature in the edition, sorted by name through WeightUtil, under
	 * the location taint.
	 */
	@GET
	@Path("{tournamentId}/arenas")
	public List<TournamentAppArena> getArenas(@PathParam("tournamentId") String _tournamentId) {
		common.context.Context.getContext().setCupId(cupId);
		wr.cacheMe(Taints.location);
		final Cup cup = EntityFactory.get(cupId, CupImpl.class);
		final int tournamentId = TournamentAppResource.getTournamentId(cup, _tournamentId);
		final Tournament t = EntityFactory.get(tournamentId, TournamentImpl.class);
		List<Location> locations = LocationImpl.getLocationsByEditionFeature(t.getEdition(), Capability.Feature.Arena);
		WeightUtil.sortLocationsByName(locations);
		List<TournamentAppArena> list = new ArrayList<TournamentAppArena>();
		for (Location l : locations) {
			list.add(new TournamentAppArena(l, t));
		}
		return list;
	}

	@GET
	@Path("{tournamentId}/arenas/{id}")
	public TournamentAppArena getArena(@PathParam("tournamentId") String _tournamentId, @PathParam("id") int arenaId) {
		common.context.Context.getContext().setCupId(cupId);
		wr.cacheMe(Taints.location);
		final Cup cup = EntityFactory.get(cupId, CupImpl.class);
		final int tournamentId = TournamentAppResource.getTournamentId(cup, _tournamentId);
		final Tournament t = EntityFactory.get(tournamentId, TournamentImpl.class);
		Location l = (Location) EntityFactory.get(arenaId);
		return new TournamentAppArena(l, t);
	}

	@GET
	@Path("{tournamentId}/arenas/{id}/info")
	public TournamentAppArenaInfo getArenaInfo(@PathParam("tournamentId") String _tournamentId, @PathParam("id") int arenaId) {
		common.context.Context.getContext().setCupId(cupId);
		wr.cacheMe(Taints.location);
		wr.cacheMe(Taints.entity_description);
		wr.cacheMe(Taints.text);
		final Cup cup = EntityFactory.get(cupId, CupImpl.class);
		final int tournamentId = TournamentAppResource.getTournamentId(cup, _tournamentId);
		final Tournament t = EntityFactory.get(tournamentId, TournamentImpl.class);
		Location l = (Location) EntityFactory.get(arenaId);
		return new TournamentAppArenaInfo(l, t);
	}

	/**
	 * Flattens two levels below the location: each Arena child, in WeightUtil.sortArenas order,
	 * followed by its Arena grandchildren. A child is listed when it has matches in this edition
	 * or the request comes from an admin; a grandchild needs matches whatever the request.
	 */
	@GET
	@Path("{tournamentId}/arenas/{id}/subArenas")
	public List<TournamentAppArena> getSubArenas(@PathParam("tournamentId") String _tournamentId, @PathParam("id") int arenaId) {
		common.context.Context.getContext().setCupId(cupId);
		wr.cacheMe(Taints.location);
		wr.cacheMe(Taints.match);
		final Cup cup = EntityFactory.get(cupId, CupImpl.class);
		final int tournamentId = TournamentAppResource.getTournamentId(cup, _tournamentId);
		final Tournament t = EntityFactory.get(tournamentId, TournamentImpl.class);
		Location l = (Location) EntityFactory.get(arenaId);

		EditionLocationWrapper elw = new EditionLocationWrapper(t.getEdition());
		List<Arena> children = Util.notNull(Util.convertList(elw.getChildren(l), new Util.Converter<Location, Arena>() {
			@Override
			public Arena convert(Location s) {
				return (s instanceof Arena) ? (Arena) s : null;
			}
		}));

		WeightUtil.sortArenas(children);
		List<TournamentAppArena> list = new ArrayList<TournamentAppArena>();
		for (Location child : children) {
			List<CachedMatch> cms = MatchCache.me().getArenaMatches(child.getId(), t.getEdition().getId());
			if (cms.size() > 0 || wr.isAdmin())
				list.add(new TournamentAppArena(child, t));

			List<Location> grandChildren = elw.getChildren(child);
			for (Location grandChild : grandChildren) {
				if (grandChild instanceof Arena) {
					cms = MatchCache.me().getArenaMatches(grandChild.getId(), t.getEdition().getId());
					if (cms.size() > 0)
						list.add(new TournamentAppArena(grandChild, t));
				}
			}
		}
		return list;
	}

	/**
	 * Cached matches played at the location during this edition, each tagged with its match taint.
	 */
	@GET
	@Path("{tournamentId}/arenas/{id}/matches")
	public List<TournamentAppMatch> getArenaMatches(@PathParam("tournamentId") String _tournamentId, @PathParam("id") int arenaId) {
		common.context.Context.getContext().setCupId(cupId);
		wr.cacheMe(Taints.location);
		final Cup cup = EntityFactory.get(cupId, CupImpl.class);
		final int tournamentId = TournamentAppResource.getTournamentId(cup, _tournamentId);
		final Tournament t = EntityFactory.get(tournamentId, TournamentImpl.class);
		Location l = (Location) EntityFactory.get(arenaId);
		List<CachedMatch> cms = MatchCache.me().getArenaMatches(l.getId(), t.getEdition().getId());
		List<TournamentAppMatch> list = new ArrayList<TournamentAppMatch>();
		for (CachedMatch cm : cms) {
			wr.cacheMe(Taints.match_id, cm.getMatchId());
			list.add(new TournamentAppMatch(cm, cup, t));
		}
		return list;
	}

	/**
	 * ids is comma-separated, e.g. "12,34" gives team 12's matches followed by team 34's; a match
	 * between two listed teams appears once per team.
	 */
	@GET
	@Path("{tournamentId}/teams/{ids}/matches")
	public List<TournamentAppMatch> getTeamsMatches(@PathParam("tournamentId") String _tournamentId, @PathParam("ids") String ids) {
		common.context.Context.getContext().setCupId(cupId);
		final Cup cup = EntityFactory.get(cupId, CupImpl.class);
		final int tournamentId = TournamentAppResource.getTournamentId(cup, _tournamentId);
		final Tournament t = EntityFactory.get(tournamentId, TournamentImpl.class);

		List<CachedMatch> cms = new ArrayList<CachedMatch>();
		for (String _id : ids.split(",")) {
			int id = Util.toInt(_id);
			cms.addAll(MatchCache.me().getTeamMatches(id));
		}

		List<TournamentAppMatch> list = new ArrayList<TournamentAppMatch>();
		for (CachedMatch cm : cms) {
			wr.cacheMe(Taints.match_id, cm.getMatchId());
			list.add(new TournamentAppMatch(cm, cup, t));
		}
		return list;
	}

	public static class TournamentAppMeConsent {
		public boolean highscores;
		public boolean use;
		public boolean share;
		public boolean tos;

		public TournamentAppMeConsent(boolean hasHighscoreConsent, boolean hasUsageConsent,
				boolean hasShareConsent, boolean hasAcceptedTos) {
			this.highscores = hasHighscoreConsent;
			this.use = hasUsageConsent;
			this.share = hasShareConsent;
			this.tos = hasAcceptedTos;
		}
	}

	/**
	 * Friend entry. team and player are null when the friend has no team in the edition; the
	 * player also needs findMatchingPlayer to find one and is built with statistics.
	 */
	public static class TournamentAppMeFriend {
		public int id;
		public String name;
		public TournamentAppTeam team;
		public TournamentAppPlayer player;
		public SkillsArena.Skills skills;
		public String profilePicUrl;

		public TournamentAppMeFriend(AppUser s, Tournament t) {
			id = s.getId();
			name = s.getDisplayName();
			Team team = s.getTeam(t.getEdition());
			if (team != null) {
				this.team = new TournamentAppTeam(team, t.getCup(), t);
				Player player = s.findMatchingPlayer(t.getEdition());
				if (player != null) {
					this.player = new TournamentAppPlayer(player, true);
				}
			}
			this.skills = SkillsArena.getSkills(s.getId(), t.getEdition());
			this.profilePicUrl = (s.getProfilePic() != null ? s.getProfilePic().getWebPath().getUrl() : null);
		}
	}

	/**
	 * Profile of the logged-in user for one tournament: nation (placeholder when unset), consents,
	 * team and matching player for the edition, friends, QR code, bracelet and picture.
	 */
	@ExternalPath("tournamentapp/{cupId}/{tournamentId}/me")
	public static class TournamentAppMe {

		public int tournamentId;
		public int cupId;
		public String name;
		public String email;
		@ExternalPathReset
		public TournamentAppNation nation;
		public TournamentAppMeConsent consent;
		@ExternalPathReset
		public TournamentAppTeam team;
		@ExternalPathReset
		public TournamentAppPlayer player;

		public SkillsArena.Skills skills;

		public List<TournamentAppMeFriend> friends;
		public String qrCode;
		public String bracelet;
		public String profilePicUrl;

		public TournamentAppMe(AppUser user, Tournament t) {
			this.tournamentId = t.getId();
			this.cupId = t.getCup().getId();
			this.name = user.getDisplayName();
			this.email = user.getEmail();
			this.nation = new TournamentAppNation(t.getCup(), t, user.getNation());
			this.consent = new TournamentAppMeConsent(user.hasHighscoreConsent(), user.hasUsageConsent(), user.hasShareConsent(), user.hasAcceptedTos());
			Team team = user.getTeam(t.getEdition());
			if (team != null) {
				this.team = new TournamentAppTeam(team, t.getCup(), t);
				Player pl = user.findMatchingPlayer(t.getEdition());
				if (pl != null) {
					this.player = new TournamentAppPlayer(pl, true);
				}
			}
			this.skills = SkillsArena.getSkills(user.getId(), t.getEdition());
			friends = Util.convertList(user.getFriends(), new Util.Converter<AppUser, TournamentAppMeFriend>() {

				@Override
				public TournamentAppMeFriend convert(AppUser s) {
					return new TournamentAppMeFriend(s, t);
				}
			});
			// Built from the cup alpha name and user id, e.g. alpha "abc" and user 42 give
			// "ABC_42".
			this.qrCode = generateUserQrCode(user, t);
			this.bracelet = user.getBracelet(t.getEdition());
			if (user.getProfilePic() != null) {
				profilePicUrl = user.getProfilePic().getWebPath().getUrl();
			}
		}
	}

	/**
	 * Null when the request has no app install or AppUserSessions has no user for it.
	 */
	private AppUser getAppUser() {
		AppInstall install = AppResourceUtil.getAppInstall(wr);
		if (install == null) return null;
		return AppUserSessions.getUser(install);
	}

	/**
	 * Never cached, since the result depends on the session; with no logged-in user the body is
	 * null rather than an error. The account endpoints below return through this method after
	 * changing the user or session.
	 */
	@GET
	@Path("{tournamentId}/me")
	public TournamentAppMe getMe(@PathParam("tournamentId") String _tournamentId) {
		wr.noCache();

		AppUser user = getAppUser();
		if (user == null) return null;

		common.context.Context.getContext().setCupId(cupId);
		final Cup cup = EntityFactory.get(cupId, CupImpl.class);
		final int tournamentId = TournamentAppResource.getTournamentId(cup, _tournamentId);
		final Tournament t = EntityFactory.get(tournamentId, TournamentImpl.class);
		return new TournamentAppMe(user, t);
	}

	/**
	 * Consent fields are Long values; createAccount requires consent_use and tos_accept to be
	 * present and passes all four on to the user.
	 */
	public static class CreateAccountPayload {
		public String email;
		public String password;
		public String name;
		public String nationCode;
		public Integer teamId;
		public Long consent_use;
		public Long consent_share;
		public Long consent_highscore;
		public Long tos_accept;
	}

	public static class TournamentAppError {
		public String error;

		public TournamentAppError(String error) {
			this.error = error;
		}
	}

	/**
	 * Registers an app user for the cup, logs them in on the requesting install and returns their
	 * profile.
	 */
	@POST
	@Path("{tournamentId}/createAccount")
	public TournamentAppMe createAccount(@PathParam("tournamentId") String _tournamentId, CreateAccountPayload cap) {
		common.context.Context.getContext().setCupId(cupId);
		final Cup cup = EntityFactory.get(cupId, CupImpl.class);
		final int tournamentId = TournamentAppResource.getTournamentId(cup, _tournamentId);
		final Tournament t = EntityFactory.get(tournamentId, TournamentImpl.class);
		AppInstall install = AppResourceUtil.getAppInstall(wr);

		// Checks run in this order and the first failure answers 400 with a message: usage
		// consent, terms, a name of at least 3 characters, an email of at least 6 characters
		// containing "@", a password of at least 6, then a known nation.
		if (cap.consent_use == null) {
			throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new TournamentAppError("You must consent to the usage of your personal information")).build());
		}
		if (cap.tos_accept == null) {
			throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new TournamentAppError("You must accept our terms of service")).build());
		}
		if (cap.name.length() < 3) {
			throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new TournamentAppError("You must enter your name")).build());
		}
		if (cap.email.length() < 6 || !cap.email.contains("@")) {
			throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new TournamentAppError("You must enter your email correctly")).build());
		}
		if (cap.password.length() < 6) {
			throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new TournamentAppError("You must choose a longer password")).build());
		}

		// The email is normalized after the length checks and before lookup, so the uniqueness
		// test and the stored address both use the normalized form.
		cap.email = Util.normalizeEmail(cap.email);
		Nation nation = (Nation) NationImpl.getByCode.getEntity(cap.nationCode);
		AppUser user;

		if (nation == null) {
			throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new TournamentAppError("You must choose a country")).build());
		}

		// Lookup and creation share one lock on the class, so two concurrent requests with the
		// same email in this JVM cannot both pass the existence check; a duplicate answers 409.
		// Only cup, name and email are set inside the lock.
		synchronized (TournamentAppResource.class) {
			AppUser existing = AppUserImpl.findUser(cup, cap.email);
			if (existing != null) throw new WebApplicationException(Response.status(Response.Status.CONFLICT).entity(new TournamentAppError("The email is already used. Try logging in or reseting your password.")).build());
			user = AppUserImpl.constructFromUsername("");
			user.setCup(t.getCup());
			user.setName(cap.name);
			user.setEmail(cap.email);
		}

		user.setPassword(cap.password);
		user.setNationId(nation.getId());
		user.setUsageConsent(cap.consent_use);
		user.setShareConsent(cap.consent_share);
		user.setAcceptTos(cap.tos_accept);
		user.setHighscoreConsent(cap.consent_highscore);

		// An optional team is attached for the edition only when the id resolves to an entity.
		if (cap.teamId != null) {
			Team team = (Team) EntityFactory.get((int) cap.teamId);
			if (team != null) {
				user.setTeam(t.getEdition(), team);
			}
		}

		// Login must happen before getMe, which reads the user back from the install's session.
		user.login(install);
		return getMe(_tournamentId);
	}

	public static class LoginPayload {
		public String email;
		public String password;
	}

	/**
	 * The email is normalized as in createAccount; an unknown email answers 404 and a wrong
	 * password 401. On success every session of the install is cleared before logging in, so
	 * earlier users on that install are dropped.
	 */
	@POST
	@Path("{tournamentId}/login")
	public TournamentAppMe login(@PathParam("tournamentId") String _tournamentId, LoginPayload lp) {
		common.context.Context.getContext().setCupId(cupId);
		final Cup cup = EntityFactory.get(cupId, CupImpl.class);
		final int tournamentId = TournamentAppResource.getTournamentId(cup, _tournamentId);
		final Tournament t = EntityFactory.get(tournamentId, TournamentImpl.class);

		lp.email = Util.normalizeEmail(lp.email);
		AppInstall install = AppResourceUtil.getAppInstall(wr);
		AppUser user = AppUserImpl.findUser(t.getCup(), lp.email);
		if (user == null) {
			throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).entity(new TournamentAppError("No user with that email")).build());
		}
		if (user.testPassword(lp.password)) {
			AppUserSessions.clearSessions(install);
			user.login(install);
			return getMe(_tournamentId);
		} else {
			throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).entity(new TournamentAppError("Incorrect password")).build());
		}
	}

	/**
	 * Clears every session of the install, then returns getMe so the response reflects the cleared
	 * state.
	 */
	@POST
	@Path("{tournamentId}/logout")
	public TournamentAppMe logout(@PathParam("tournamentId") String _tournamentId) {
		common.context.Context.getContext().setCupId(cupId);
		final Cup cup = EntityFactory.get(cupId, CupImpl.class);
		final int tournamentId = TournamentAppResource.getTournamentId(cup, _tournamentId);
		final Tournament t = EntityFactory.get(tournamentId, TournamentImpl.class);

		AppInstall install = AppResourceUtil.getAppInstall(wr);
		AppUserSessions.clearSessions(install);
		return getMe(_tournamentId);
	}

	public static class ResetPasswordPayload {
		public String email;
	}

	/**
	 * Replaces the user's password with a generated one and mails it to the given address through
	 * the cup's system recovery mail; an unknown email answers 404. The password is changed before
	 * the mail is built and sent.
	 */
	@POST
	@Path("{tournamentId}/resetPassword")
	public void resetPassword(@PathParam("tournamentId") String _tournamentId, ResetPasswordPayload rpp) {
		common.context.Context.getContext().setCupId(cupId);
		final Cup cup = EntityFactory.get(cupId, CupImpl.class);
		final int tournamentId = TournamentAppResource.getTournamentId(cup, _tournamentId);
		final Tournament t = EntityFactory.get(tournamentId, TournamentImpl.class);

		AppUser user = AppUserImpl.findUser(cup, rpp.email);
		if (user == null) {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
		String password = Util.generatePassword();
		user.setPassword(password);

		String cupName = cup.getNameString();
		Receiver receiver = Receiver.fromEmail(null, "", rpp.email, LanguageImpl.english());
		// Subject and body are formatted with the cup name; the body fills address, cup name, new
		// password and cup name in that order, with CRLF line breaks.
		Mail mail = new MailBuilder(null, null, null).systemMail(TextMailManager.TextMailPath.RecoveryMail).buildMail(MessageActor.make(cup, false), receiver, String.format("Reset password for %s app", cupName), String.format("Hello!\r\nSomeone requested a new password for your email address %s. It was requested from the %s app.\r\nA new password has been generated for you.\r\n\r\nYour new password is: %s\r\n\r\nRegards,\r\n%s", rpp.email, cupName, password, cupName));
		Mailer.mail(mail);
	}

	public static class BefriendPayload {
		public String code;
	}

	/**
	 * The code is tried first as a cup-wide user code, then as a bracelet code of the edition; if
	 * neither matches, the answer is 404.
	 */
	@POST
	@Path("{tournamentId}/me/befriend")
	public TournamentAppMe befriend(@PathParam("tournamentId") String _tournamentId, BefriendPayload bp) {
		AppUser user = getAppUser();
		if (user == null) {
			throw new WebApplicationException(Response.Status.UNAUTHORIZED);
		}

		common.context.Context.getContext().setCupId(cupId);
		final Cup cup = EntityFactory.get(cupId, CupImpl.class);
		final int tournamentId = TournamentAppResource.getTournamentId(cup, _tournamentId);
		final Tournament t = EntityFactory.get(tournamentId, TournamentImpl.class);

		AppUser friend = AppUserImpl.byCupCode(t.getCup(), bp.code);

		if (friend == null) {
			friend = AppUserImpl.byBracelet(t.getEdition(), bp.code);
		}

		if (friend != null) {
			user.addFriend(friend);
			return getMe(_tournamentId);
		} else {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
	}

	public static class UpdatePasswordPayload {
		public String oldPassword;
		public String newPassword;
	}

	/**
	 * Blank fields or a wrong old password leave the password unchanged and still return the
	 * profile as usual.
	 */
	@POST
	@Path("{tournamentId}/me/updatePassword")
	public TournamentAppMe updatePassword(@PathParam("tournamentId") String _tournamentId, UpdatePasswordPayload upp) {
		AppUser user = getAppUser();
		if (user == null) {
			throw new WebApplicationException(Response.Status.UNAUTHORIZED);
		}

		common.context.Context.getContext().setCupId(cupId);
		final Cup cup = EntityFactory.get(cupId, CupImpl.class);
		final int tournamentId = TournamentAppResource.getTournamentId(cup, _tournamentId);
		final Tournament t = EntityFactory.get(tournamentId, TournamentImpl.class);

		if (StringUtils.isBlank(upp.oldPassword) || StringUtils.isBlank(upp.newPassword)) return getMe(_tournamentId);
		if (user.testPassword(upp.oldPassword)) {
			user.setPassword(upp.newPassword);
		}
		return getMe(_tournamentId);
	}

	public static class UpdateProfilePayload {
		public String oldPassword;
		public String newPassword;
		public String name;
		public String email;
		public String nationCode;
		public Integer teamId;
	}

	/**
	 * The password changes only when both fields are non-blank and the old one is correct. The
	 * name is set from the payload every time, null included; email and nation change only when
	 * non-blank, the nation only when its code resolves; the team is set whenever teamId is
	 * present.
	 */
	@POST
	@Path("{tournamentId}/me/updateProfile")
	public TournamentAppMe updateProfile(@PathParam("tournamentId") String _tournamentId, UpdateProfilePayload upp) {
		AppUser user = getAppUser();
		if (user == null) {
			throw new WebApplicationException(Response.Status.UNAUTHORIZED);
		}

		common.context.Context.getContext().setCupId(cupId);
		final Cup cup = EntityFactory.get(cupId, CupImpl.class);
		final int tournamentId = TournamentAppResource.getTournamentId(cup, _tournamentId);
		final Tournament t = EntityFactory.get(tournamentId, TournamentImpl.class);

		if (!StringUtils.isBlank(upp.oldPassword) && !StringUtils.isBlank(upp.newPassword) && user.testPassword(upp.oldPassword)) {
			user.setPassword(upp.newPassword);
		}

		user.setName(upp.name);

		if (!StringUtils.isBlank(upp.email)) {
			user.setEmail(upp.email);
		}
		if (!StringUtils.isBlank(upp.nationCode)) {
			Nation nation = (Nation) NationImpl.getByCode.getEntity(upp.nationCode);
			if (nation != null) {
				user.setNationId(nation.getId());
			}
		}
		if (upp.teamId != null) {
			Team team = (Team) EntityFactory.get((int) upp.teamId);
			user.setTeam(t.getEdition(), team);
		}


		return getMe(_tournamentId);
	}

	public static class ConnectBraceletPayload {
		public String code;
	}

	/**
	 * Stores the given code as the user's bracelet for the tournament's edition and returns the
	 * updated profile.
	 */
	@POST
	@Path("{tournamentId}/me/connectBracelet")
	public TournamentAppMe connectBracelet(@PathParam("tournamentId") String _tournamentId, ConnectBraceletPayload cbp) {
		AppUser user = getAppUser();
		if (user == null) {
			throw new WebApplicationException(Response.Status.UNAUTHORIZED);
		}

		common.context.Context.getContext().setCupId(cupId);
		final Cup cup = EntityFactory.get(cupId, CupImpl.class);
		final int tournamentId = TournamentAppResource.getTournamentId(cup, _tournamentId);
		final Tournament t = EntityFactory.get(tournamentId, TournamentImpl.class);

		user.setBracelet(t.getEdition(), cbp.code);
		return getMe(_tournamentId);
	}

	/**
	 * Saves the multipart "file" part as a new web image for the cup and edition, makes it the
	 * user's profile picture and posts it for distribution.
	 */
	@POST
	@Path("{tournamentId}/me/uploadProfilePic")
	@Consumes("multipart/form-data")
	public TournamentAppMe uploadProfilePic(@PathParam("tournamentId") String _tournamentId,
	                                        @FormDataParam("file") InputStream uploadedInputStream,
	                                        @FormDataParam("file") FormDataContentDisposition fileDetail) {

		AppUser user = getAppUser();
		if (user == null) {
			throw new WebApplicationException(Response.Status.UNAUTHORIZED);
		}

		common.context.Context.getContext().setCupId(cupId);
		final Cup cup = EntityFactory.get(cupId, CupImpl.class);
		final int tournamentId = TournamentAppResource.getTournamentId(cup, _tournamentId);
		final Tournament t = EntityFactory.get(tournamentId, TournamentImpl.class);

		try {
			String filename = fileDetail.getFileName();
			// The client's filename is reduced by Util.toUnlimitedAlphaName before the image
			// record is created with cup, edition, the client's remote address and the current
			// time.
			filename = Util.toUnlimitedAlphaName(filename);
			WebFileImpl webFile = EntityFactory.construct(WebImageImpl.class, t.getCup(), t.getEdition(), filename, wr.getRequest().getRemoteAddr(), new Date().getTime(), null);

			String filePath = webFile.getFilePath();
			// Creates the directory part of the generated path; mkdirs also returns false when the
			// directory already exists, so the isDirectory test keeps that case from failing.
			String dir = filePath.substring(0, filePath.lastIndexOf("/"));
			if (!new File(dir).mkdirs() && !new File(dir).isDirectory()) {
				throw new RuntimeException("Could not create dir: " + dir);
			}

			File file = new File(filePath);

			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));

			// The stream is copied and closed before hashing, so Util.md5 reads the complete file.
			Util.copyStream(uploadedInputStream, out);
			out.close();
			webFile.setHash(Util.md5(file));
			webFile.tag(t.getCup());
			webFile.tag(user);
			user.setProfilePic(webFile);

			// The file is sent to the Postbox with "DISTRIBUTE" only after tagging and assignment;
			// any exception in the block is logged and rethrown as a WebApplicationException,
			// which JAX-RS answers with 500.
			Postbox.me().send(webFile, "DISTRIBUTE");
		} catch (Exception e) {
			Logga.Crash(e);
			throw new WebApplicationException(e);
		}
		return getMe(_tournamentId);
	}

	/**
	 * Highscore list for one skill in the tournament's edition, under the app taint.
	 */
	@GET
	@Path("{tournamentId}/skills/{skill}/highscore")
	public List<SkillsArena.HighscoreItem> getHighscoreList(@PathParam("tournamentId")String _tournamentId, @PathParam("skill") String skill) {
		wr.cacheMe(Taints.app);
		common.context.Context.getContext().setCupId(cupId);
		final Cup cup = EntityFactory.get(cupId, CupImpl.class);
		final int tournamentId = TournamentAppResource.getTournamentId(cup, _tournamentId);
		final Tournament t = EntityFactory.get(tournamentId, TournamentImpl.class);

		return SkillsArena.getHighscore(t.getEdition(), skill);
	}

	/**
	 * Canned comment offered to the client. The public constructor builds the id as saying name,
	 * underscore, upper-cased side, e.g. FORZA with home gives "FORZA_HOME"; postComment reads
	 * back only the part before the underscore.
	 */
	public static class TournamentAppCommentTemplate {
		public final String id;
		public final String comment;

		private TournamentAppCommentTemplate(String id, String comment) {
			this.id = id;
			this.comment = comment;
		}

		public TournamentAppCommentTemplate(Goal.Actor side, Sayings saying, String comment) {
			this(saying.name() + "_" + side.name().toUpperCase(), comment);
		}
	}

	/**
	 * Comment choices for one match. The transient ids match the placeholder names of the template
	 * on this class; home and away each hold three templates when the match is ready.
	 */
	@ExternalPath("tournamentapp/{cupId}/{tournamentId}/matches/{matchId}")
	public static class TournamentAppAvailableCommentsResponse {
		transient int cupId;
		transient int tournamentId;
		transient int matchId;

		public List<TournamentAppCommentTemplate> home = new ArrayList<TournamentAppResource.TournamentAppCommentTemplate>();
		public List<TournamentAppCommentTemplate> away = new ArrayList<TournamentAppResource.TournamentAppCommentTemplate>();
		@ExternalPath("comment")
		String commentUrl;
	}

	/**
	 * Offers three canned comments per side, chosen by match state: before any Start, after the
	 * match is finished, or while it runs. A match whose isReady is false gets empty lists.
	 */
	@GET
	@Path("{tournamentId}/matches/{matchId}/availableComments")
	public TournamentAppAvailableCommentsResponse getAvailableComments(@PathParam("tournamentId") String _tournamentId, @PathParam("matchId") int matchId) {
		common.context.Context.getContext().setCupId(cupId);
		final Cup cup = EntityFactory.get(cupId, CupImpl.class);
		final int tournamentId = TournamentAppResource.getTournamentId(cup, _tournamentId);
		final Tournament t = EntityFactory.get(tournamentId, TournamentImpl.class);
		CachedMatch cm = MatchCache.me().getMatch(matchId);

		TournamentAppAvailableCommentsResponse resp = new TournamentAppAvailableCommentsResponse();
		resp.cupId = cup.getId();
		resp.tournamentId = t.getId();
		resp.matchId = matchId;

		if (!cm.getMatch().isReady())
			return resp;

		// One pass over the time-ordered events records whether any Start exists and the time of
		// each side's latest goal; 0 means no goal.
		boolean started = false;
		boolean finished = cm.isFinished();
		long last_home_score_time = 0;
		long last_away_score_time = 0;
		long now = System.currentTimeMillis();

		DataSet ds = query_events.runQuery(cm.getMatchId());
		while (ds.next()) {
			BaseEvent event = (BaseEvent) EntityFactory.create(ds);
			if (event instanceof Start)
				started = true;
			if (event instanceof Goal) {
				Goal g = (Goal) event;
				if (g.getActor() == Goal.Actor.home) {
					last_home_score_time = g.getTime().getTime();
				}
				if (g.getActor() == Goal.Actor.away) {
					last_away_score_time = g.getTime().getTime();
				}
			}
		}

		String homeTeamName = cm.getFormattedHomeName(false);
		String awayTeamName = cm.getFormattedAwayName(false);

		// Before kickoff the texts cheer each team by name; after the final whistle they praise
		// the game and referee.
		if (!started) {
			resp.home.add(new TournamentAppCommentTemplate(Goal.Actor.home, Sayings.FORZA, Sayings.FORZA.say(homeTeamName)));
			resp.home.add(new TournamentAppCommentTemplate(Goal.Actor.home, Sayings.CHEERING, Sayings.CHEERING.say(homeTeamName)));
			resp.home.add(new TournamentAppCommentTemplate(Goal.Actor.home, Sayings.LETSGO, Sayings.LETSGO.say(homeTeamName)));

			resp.away.add(new TournamentAppCommentTemplate(Goal.Actor.away, Sayings.FORZA, Sayings.FORZA.say(awayTeamName)));
			resp.away.add(new TournamentAppCommentTemplate(Goal.Actor.away, Sayings.CHEERING, Sayings.CHEERING.say(awayTeamName)));
			resp.away.add(new TournamentAppCommentTemplate(Goal.Actor.away, Sayings.LETSGO, Sayings.LETSGO.say(awayTeamName)));

		} else if (finished) {
			resp.home.add(new TournamentAppCommentTemplate(Goal.Actor.home, Sayings.WELLPLAYED, Sayings.WELLPLAYED.say(homeTeamName)));
			resp.home.add(new TournamentAppCommentTemplate(Goal.Actor.home, Sayings.GREATGAME, Sayings.GREATGAME.say(homeTeamName)));
			resp.home.add(new TournamentAppCommentTemplate(Goal.Actor.home, Sayings.THANKYOUREFEREE, Sayings.THANKYOUREFEREE.say(homeTeamName)));

			resp.away.add(new TournamentAppCommentTemplate(Goal.Actor.away, Sayings.WELLPLAYED, Sayings.WELLPLAYED.say(awayTeamName)));
			resp.away.add(new TournamentAppCommentTemplate(Goal.Actor.away, Sayings.GREATGAME, Sayings.GREATGAME.say(awayTeamName)));
			resp.away.add(new TournamentAppCommentTemplate(Goal.Actor.away, Sayings.THANKYOUREFEREE, Sayings.THANKYOUREFEREE.say(awayTeamName)));

		} else {
			resp.home.add(new TournamentAppCommentTemplate(Goal.Actor.home, Sayings.GO, Sayings.GO.say(homeTeamName)));
			resp.home.add(new TournamentAppCommentTemplate(Goal.Actor.home, Sayings.KEEPUP, Sayings.KEEPUP.say(homeTeamName)));
			resp.home.add(new TournamentAppCommentTemplate(Goal.Actor.home, Sayings.NICEPLAY, Sayings.NICEPLAY.say(homeTeamName)));

			resp.away.add(new TournamentAppCommentTemplate(Goal.Actor.away, Sayings.GO, Sayings.GO.say(awayTeamName)));
			resp.away.add(new TournamentAppCommentTemplate(Goal.Actor.away, Sayings.KEEPUP, Sayings.KEEPUP.say(awayTeamName)));
			resp.away.add(new TournamentAppCommentTemplate(Goal.Actor.away, Sayings.NICEPLAY, Sayings.NICEPLAY.say(awayTeamName)));

			// Within three minutes (180000 ms) of a side's latest goal, that side's list is
			// replaced by goal reactions: a goal 120000 ms ago qualifies, while with no goal the
			// time is 0 and the difference is far larger.
			if (now - last_home_score_time < 3 * 60 * 1000) {
				resp.home.clear();
				resp.home.add(new TournamentAppCommentTemplate(Goal.Actor.home, Sayings.WONDERFUL, Sayings.WONDERFUL.say(homeTeamName)));
				resp.home.add(new TournamentAppCommentTemplate(Goal.Actor.home, Sayings.NICEGOAL, Sayings.NICEGOAL.say(homeTeamName)));
				resp.home.add(new TournamentAppCommentTemplate(Goal.Actor.home, Sayings.CLAP, Sayings.CLAP.say(homeTeamName)));
			}

			if (now - last_away_score_time < 3 * 60 * 1000) {
				resp.away.clear();
				resp.away.add(new TournamentAppCommentTemplate(Goal.Actor.away, Sayings.WONDERFUL, Sayings.WONDERFUL.say(awayTeamName)));
				resp.away.add(new TournamentAppCommentTemplate(Goal.Actor.away, Sayings.NICEGOAL, Sayings.NICEGOAL.say(awayTeamName)));
				resp.away.add(new TournamentAppCommentTemplate(Goal.Actor.away, Sayings.CLAP, Sayings.CLAP.say(awayTeamName)));
			}
		}
		return resp;
	}

	/**
	 * Canned comment texts. say replaces every "X" with the team name, so FORZA with "Lions" gives
	 * "Forza Lions"; texts without X come back unchanged.
	 */
	public enum Sayings {
		FORZA("Forza X"),
		CHEERING("Cheering for X"),
		LETSGO("Lets go X"),
		WELLPLAYED("Well played!"),
		GREATGAME("Great game!"),
		THANKYOUREFEREE("Thank you referee"),
		GO("Go X"),
		KEEPUP("Keep up the good work!"),
		NICEPLAY("Nice play!"),
		WONDERFUL("Wonderful!"),
		NICEGOAL("Nice goal!"),
		/**
		 * Built from one code point above 0xFFFF, which Character.toChars returns as a surrogate
		 * pair.
		 */
		CLAP(new String(Character.toChars(0x1F44F)))
		;


		private String saying;

		private Sayings(String saying) {
			this.saying = saying;
		}
		public String say(String team) {
			return saying.replace("X", team);
		}

	}

	/**
	 * commentId is a template id such as "FORZA_HOME"; side alone chooses which team name fills
	 * the text, apart from the id's suffix.
	 */
	public static class PostCommentPayload {
		String commentId;
		Goal.Actor side;
	}

	/**
	 * Posts one canned comment for the logged-in user on a match and returns it as a feed event.
	 */
	@POST
	@Path("{tournamentId}/matches/{matchId}/comment")
	public TournamentAppMatchMatchComment postComment(@PathParam("tournamentId") String _tournamentId, @PathParam("matchId") int matchId, PostCommentPayload pcp) {

		common.context.Context.getContext().setCupId(cupId);
		final Cup cup = EntityFactory.get(cupId, CupImpl.class);
		final int tournamentId = TournamentAppResource.getTournamentId(cup, _tournamentId);
		final Tournament t = EntityFactory.get(tournamentId, TournamentImpl.class);
		CachedMatch cm = MatchCache.me().getMatch(matchId);

		String homeTeamName = cm.getFormattedHomeName(false);
		String awayTeamName = cm.getFormattedAwayName(false);
		String teamName = pcp.side == Goal.Actor.home ? homeTeamName : awayTeamName;

		// Only the saying name before "_" is used; Sayings.valueOf throws IllegalArgumentException
		// for an unknown name.
		String [] parts = pcp.commentId.split("_");
		String commentId = parts[0];

		Sayings saying = Sayings.valueOf(commentId);
		String comment = saying.say(teamName);

		AppUser user = getAppUser();
		if (user == null) {
			throw new WebApplicationException(Response.Status.UNAUTHORIZED);
		}

		// The comment is constructed with 0 and the match id, then given the current time and the
		// side setting; reload runs after those writes and before getRelativeTime is read.
		MatchComment mc = MatchCommentImpl.construct(user, comment, 0, matchId);

		System.out.println("TournamentApp Comments :: setTime("+new Date().getTime()+")");
		((BaseEventImpl)mc).setTime(new Date());
		mc.getSetting("side").setEnum(pcp.side);
		mc = EntityFactory.reload(mc);
		long reltime = mc.getRelativeTime().getTime();
		System.out.println("TournamentApp Comments :: reltime = "+reltime+"");

		return new TournamentAppMatchMatchComment(mc, reltime);
	}

	/**
	 * Removes a match comment the logged-in user wrote on this match and returns the feed with
	 * events. Another user's comment, or one with no user, answers 403; an id that is not a
	 * comment, or a comment from another match, answers 400.
	 */
	@DELETE
	@Path("{tournamentId}/matches/{matchId}/comments/{id}")
	public TournamentAppMatchFeed postComment(@PathParam("tournamentId") String _tournamentId, @PathParam("matchId") int matchId, @PathParam("id") int id) {

		common.context.Context.getContext().setCupId(cupId);
		final Cup cup = EntityFactory.get(cupId, CupImpl.class);
		final int tournamentId = TournamentAppResource.getTournamentId(cup, _tournamentId);
		final Tournament t = EntityFactory.get(tournamentId, TournamentImpl.class);
		CachedMatch cm = MatchCache.me().getMatch(matchId);

		AppUser user = getAppUser();
		if (user == null) {
			throw new WebApplicationException(Response.Status.UNAUTHORIZED);
		}

		Entity e = EntityFactory.get(id);

		if (e instanceof MatchComment) {
			MatchComment mc = (MatchComment) e;

			if (mc.getAppUser() == null || mc.getAppUser().getId() != user.getId()) {
				throw new WebApplicationException(Response.Status.FORBIDDEN);
			}

			if (mc.getMatchId() == matchId) {
				mc.remove();
				return getMatchFeed(_tournamentId, matchId, "events");
			}

		} else {
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}

		throw new WebApplicationException(Response.Status.BAD_REQUEST);
	}

	private static String generateUserQrCode(AppUser user, Tournament t) {
		return (t.getCup().getAlphaName().toUpperCase() + "_" + user.getId());
	}

	/**
	 * Events of one match with scorer and assist names from left joins, so events without players
	 * still appear with null names. Ordered by time, which the feed's clock and the latest-goal
	 * times both rely on; the %d slot takes the match id.
	 */
	@Cached(Taints.results)
	private static final Query query_events = new Query(TournamentAppResource.class, 0, "SELECT events.*, player.name AS playerName, assist.name AS assistName \r\n" +
			"\t\t\t\t\tFROM cm.view_events AS events\r\n" +
			"\t\t\t\t\tLEFT JOIN cm.players AS player ON player.id=playerid\r\n" +
			"\t\t\t\t\tLEFT JOIN cm.players AS assist ON assist.id=assistplayerid\r\n" +
			"\t\t\t\t\tWHERE matchid = %d \r\n" +
			"\t\t\t\t\tORDER BY time");
}
