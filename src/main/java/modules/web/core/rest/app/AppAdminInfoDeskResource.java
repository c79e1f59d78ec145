/*
 * Serves the admin app's info desk over JAX-RS. It offers a text search that finds teams by name,
 * registration contact person, team leader or player, plus a detailed team view and endpoints to
 * add, edit and remove team leaders or send a player SMS. Each endpoint first checks the caller's
 * app-admin right against the edition in the edition field. Endpoints that take a team id then
 * reject teams of any other edition with 400. The team view is built in one pass by the
 * InfoDeskTeamResponse constructor, and the leader endpoints change the leader post, then rebuild
 * and return that same view.
 */
package modules.web.core.rest.app;

import com.google.common.base.Predicate;

import common.CountMap;
import common.Util;
import common.events.HappeningManager;
import common.events.payloads.TeamleaderAssignedPayload;
import common.name.Format;
import common.search.Search;
import common.search.SearchData;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DELETE;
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
import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.common.iface.QrCode;
import modules.cup.iface.Cup;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.LocalCategory;
import modules.cup.iface.Match;
import modules.cup.iface.NameClub;
import modules.cup.iface.Player;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.cup.iface.Teamleader;
import modules.cup.impl.TeamImpl;
import modules.cup.impl.TeamleaderImpl;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchCache;
import modules.lodging.iface.Lodging;
import modules.lodging.iface.LodgingEntity;
import modules.lodging.iface.LodgingRegClub;
import modules.lodging.iface.TeamLodger;
import modules.lodging.impl.LodgingEntityImpl;
import modules.regman.iface.RegClubForm;
import modules.regman.iface.Revision;
import modules.regman.impl.PostImpl;
import modules.regman.impl.forms.club.RegClubFormImpl;
import modules.regman.impl.forms.team.TeamTeamleaderSubFormImpl;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.club.RegClubPostWrapper;
import modules.regman.wrap.team.TeamArrivalSubPostWrapper;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper;
import modules.regman.wrap.team.TeamPlayerSubPostWrapper.TeamPlayerFields;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.regman.wrap.team.TeamTeamleaderSubPostWrapper;
import modules.schedule.iface.Arena;
import modules.web.app.AppInstallQrCodes;
import modules.web.core.WebRequest;
import modules.web.core.rest.app.AppAdminCheckInResource.ExternalTransportRow;
import modules.web.core.rest.app.AppAdminInfoDeskResource.ExternalInfoDeskSearchResult.ExternalInfoDeskSearchResultTeam;
import modules.web.core.rest.model.reg.ExternalTeamArrivalPost;
import modules.web.core.util.generator.UrlGenerator;

import org.apache.commons.lang.StringUtils;

public class AppAdminInfoDeskResource {

	/**
	 * Finds team-leader posts whose name, email and phone, joined into one lower-cased string,
	 * contain the term, so one case-insensitive LIKE covers all three. In the format-style
	 * template the doubled percent signs give literal wildcards around the %s term, and %d limits
	 * rows to one team-leader sub-form. Each row carries the leader's name, email and phone in
	 * front of the full team columns.
	 */
	private static final Query query_byTeamleaders = new Query(AppAdminInfoDeskResource.class, 
		0,
		"SELECT ttspw.name AS leaderName, ttspw.email AS leaderEmail, ttspw.phone AS leaderPhone, teams.* \r\n" +
				"	FROM regman.view_teamleaderposts AS ttspw, cm.entityView_teams AS teams \r\n" +
				"	WHERE lower(ttspw.name||ttspw.email||ttspw.phone) LIKE lower('%%%s%%')\r\n" +
				"	AND ttspw.formid = %d \r\n" +
				"	AND teams.id = teamid"
	);

	/**
	 * Same pattern as the leader query, but it matches only the player's name and returns it as
	 * playerName alongside the team columns.
	 */
	private static final Query query_byPlayers = new Query(AppAdminInfoDeskResource.class, 
		1,
		"SELECT tpspw.name AS playerName, teams.* \r\n" +
				"	FROM regman.view_playerposts AS tpspw, cm.entityView_teams AS teams \r\n" +
				"	WHERE lower(tpspw.name) LIKE lower('%%%s%%')\r\n" +
				"	AND tpspw.formid = %d \r\n" +
				"	AND teams.id = teamid"
	);

	
	/**
	 * Matches the club registration's contact name, email and phone as one string, and returns
	 * registration-club rows joined through their post id. The caller expands each row into all
	 * teams of that club.
	 */
	private static final Query query_byContactPerson = new Query(AppAdminInfoDeskResource.class,
		2,
		"SELECT rcpw.contactname, rcpw.contactemail, rcpw.contactphone, rc.*\r\n" +
			"				FROM regman.view_regclubposts AS rcpw, club.registrationClubs AS rc\r\n" +
			"				WHERE lower(rcpw.contactname||rcpw.contactemail||rcpw.contactphone) LIKE lower('%%%s%%')\r\n" +
			"				AND rcpw.formid = %d \r\n" +
			"				AND rc.postId = rcpw.id");

	
	/**
	 * Injected per request; supplies the caller's language and is what the right checks are made
	 * against.
	 */
	@Context
	WebRequest wr;
	
	/**
	 * Must be set through setEdition before any endpoint runs, since every endpoint reads it for
	 * right checks, sub-cups and the cup.
	 */
	private Edition edition;
	
	public AppAdminInfoDeskResource() {}

	public void setEdition(Edition edition) {
		this.edition = edition;
	}
	
	/**
	 * The search in this class only produces Team, ContactPerson, Leader and Player.
	 */
	public static enum MatchCause {
		Team,
		Leader,
		ContactPerson, 
		Player,
		Nation,
		Referee,
		Place
	}
	
	public static class ExternalInfoDeskSearchResult {
		public static class ExternalInfoDeskSearchResultTeam {
			public int id;
			public String name;
			public MatchCause matchCause; 
			public String matchCauseInfo;
			
			/**
			 * The display name puts the short category in parentheses after the simple team name.
			 * matchCauseInfo holds the matched contact, leader or player name, and is empty for
			 * hits on the team name itself.
			 */
			public ExternalInfoDeskSearchResultTeam(Team team, Cup cup, 
					MatchCause matchCause, String matchCauseInfo) {
				this.id = team.getId();
				this.name = team.getName().format("<*'team_simple'*> (<*'team_shortcat'*>)", cup.getFormats()).get();
				this.matchCause = matchCause;
				this.matchCauseInfo = matchCauseInfo;
			}
		}
		
		public List<ExternalInfoDeskSearchResultTeam> teams = new ArrayList<ExternalInfoDeskSearchResultTeam>();
	}
	
	@Path("search")
	@GET
	public ExternalInfoDeskSearchResult search(@QueryParam("q") String q) {
		AppInstallQrCodes.requireRight(wr, edition, QrCode.AppAdminRight.InfoDeskReadOnly, QrCode.AppAdminRight.InfoDeskFullAccess);
		SubCup sc = edition.getSubCups().get(0);
		Cup cup = edition.getCup();
		
		RegClubForm<?> form = RegClubFormImpl.getForm(edition, sc);
		SearchData data = Search.generateSearchData(edition, sc, wr.getLanguage(), q);
		
		ExternalInfoDeskSearchResult result = new ExternalInfoDeskSearchResult();
		
		// Terms under three characters return an empty list: "ab" yields no teams, while "abc"
		// runs all four searches. The search data is already generated before this point.
		if (q.length() < 3) {
			// name search and too little data --> return empty
			return result;
		}
		
		// Every team of every matching name club counts as a Team hit with empty cause info.
		for (NameClub nc : data.getNameClubs()) {
			for (Team team : data.getTeams(nc)) {
				result.teams.add(new ExternalInfoDeskSearchResultTeam(team, cup, MatchCause.Team, ""));
			}
		}
		
		// the term ends up inside an SQL string literal, so quotes are doubled
		String term = q.replace("'", "''");
		
		// The term is passed with the whole club form; every team of a matched registration club
		// is listed with the contact name as cause info.
		DataSet ds = query_byContactPerson.runQuery(term, form);
		while (ds.next()) {
			RegistrationClub rc = (RegistrationClub) EntityFactory.create(ds);
			String contactName = ds.getString("contactName");
			for (Team team : rc.getTeams()) {
				result.teams.add(new ExternalInfoDeskSearchResultTeam(team, cup, MatchCause.ContactPerson, contactName));
			}
		}
		
		// Rows here are team entities, so each row gives exactly one hit, tagged with the matched
		// leader's name.
		ds = query_byTeamleaders.runQuery(term, form.getTeamSubForm().getTeamleaderSubForm());
		while (ds.next()) {
			Team team = (Team) EntityFactory.create(ds);
			String leaderName = ds.getString("leaderName");
			result.teams.add(new ExternalInfoDeskSearchResultTeam(team, cup, MatchCause.Leader, leaderName));
		}
		
		// Like the leader loop: one hit per matching player post, so a team with two matching
		// players appears twice.
		ds = query_byPlayers.runQuery(term, form.getTeamSubForm().getPlayerSubForm());
		while (ds.next()) {
			Team team = (Team) EntityFactory.create(ds);
			String playerName = ds.getString("playerName");
			result.teams.add(new ExternalInfoDeskSearchResultTeam(team, cup, MatchCause.Player, playerName));
		}
		
		// Orders by display name using String.compareTo, which is case-sensitive. Collections.sort
		// is stable, so hits with the same name keep the order Team, ContactPerson, Leader,
		// Player.
		Collections.sort(result.teams, new Comparator<ExternalInfoDeskSearchResultTeam>() {
			@Override
			public int compare(ExternalInfoDeskSearchResultTeam o1, ExternalInfoDeskSearchResultTeam o2) {
				return o1.name.compareTo(o2.name);
			}
		});
		
		return result;
	}
	
	/**
	 * Response body of the team view and of all three leader endpoints; all its data is gathered
	 * in its constructor.
	 */
	public static class InfoDeskTeamResponse {
		public static class InfoDeskPlayer {
			public int id;
			public String name;
			public Integer shirtNr;
			public String birthDate;
			public Integer height;
			public String otherClub;
			
			/**
			 * Only fields listed in the form's player field list are filled; the rest stay null,
			 * while id is always set. A form without BirthDate, for example, leaves birthDate null
			 * for every player.
			 */
			public InfoDeskPlayer(Player player, List<TeamPlayerFields> playerFields) {
				this.id = player.getId();
				
				if (playerFields.contains(TeamPlayerFields.Name)) {
					this.name = player.getNameString();
				}
				if (playerFields.contains(TeamPlayerFields.ShirtNr)) {
					this.shirtNr = player.getShirtNr();
				}
				if (playerFields.contains(TeamPlayerFields.BirthDate)) {
					this.birthDate = player.getBirthDate();
				}
				if (playerFields.contains(TeamPlayerFields.Height)) {
					this.height = player.getHeight();
				}
				// The other club comes from the player's registration post, not from the player
				// entity.
				if (playerFields.contains(TeamPlayerFields.OtherClub)) {
					TeamPlayerSubPostWrapper tpspw = player.getPostWrapper();
					this.otherClub = tpspw.getOtherClub();
				}
			}
		}
		
		public int teamId;
		public String name;
		public long checkinDate = 0;
		public List<InfoDeskPlayer> players = new ArrayList<InfoDeskTeamResponse.InfoDeskPlayer>();
		public String category;
		public String categoryShortName;
		public String numericPublicAccessCode;
		public String secretOverrideCode;
		
		/**
		 * Both lists stay null unless the cup uses the transport module; hasTransport tells the
		 * client which case applies.
		 */
		public List<ExternalTransportRow> transportArrivalRows;
		public List<ExternalTransportRow> transportDepartureRows;
		public boolean hasTransport;
		
		public static class InfoDeskTeamContactPerson {
			private String name;
			private String email;
			private String phone;
			
			public InfoDeskTeamContactPerson(String contactName, String contactEmail, String contactPhone) {
				this.name = contactName;
				this.email = contactEmail;
				this.phone = contactPhone;
			}
		}
		private InfoDeskTeamContactPerson contactPerson;
		
		/**
		 * Also used as the request body of addLeader and editLeader. Those endpoints read its
		 * name, email, phone and role directly; its id is not read, since editLeader takes the
		 * leader id from the path.
		 */
		public static class InfoDeskTeamLeader {
			private String name;
			private String email;
			private String phone;
			private TeamTeamleaderSubFormImpl.TeamLeaderRoles role;
			private int id;
			public InfoDeskTeamLeader(Teamleader leader) {
				this.name = leader.getNameString();
				this.email = leader.getEmail();
				this.phone = leader.getPhone();
				this.role = leader.getRole();
				this.id = leader.getId();
			}
		}
		public List<InfoDeskTeamLeader> leaders = new ArrayList<InfoDeskTeamLeader>();
		
		public static class InfoDeskMatch {
			public final String divisionName;
			public final String roundName;
			public final String categoryName;
			public final String categoryShortName;
			public final String categoryStageName;
			public final String matchNr;
			public final String homeTeamName,awayTeamName;
			public final String homeNationCode, awayNationCode;
			public final String locationName;
			public final long startTime;
			public final long zonedStartTime;
			public final String timeZone;
			public final int homeScore, awayScore;
			
			private boolean isFinished;
			
			/**
			 * Text fields are rendered with the cup's formats. A side that is not a Team gets an
			 * empty nation code, and a match with no arena found gets "---" as its location.
			 */
			public InfoDeskMatch(CachedMatch cm, Edition edition) {
				Cup cup = edition.getCup();

				this.matchNr = cm.getMatchNr().getMatchNr();

				// descriptions
				Match match = cm.getMatch();
				Division div = EntityFactory.get(cm.getDivisionId());
				LocalCategory lcat = div.getLocalCategory();
				this.categoryName = lcat.getNameString();
				this.categoryShortName = lcat.getShortName();
				// Short category name, a space, then the stage's "name" text; for example short
				// name "U12" and stage "Group" give "U12 Group".
				this.categoryStageName = lcat.getShortName()+" "+div.getStage().getName().get("name");
				this.divisionName = div.getName().format(cup.getFormats().format("<*'division_simple'*>"));
				this.roundName = match.getRound().getName().format(cup.getFormats().format("<*'round_simple'*>"));
				final String formatHome = cup.getFormats().format("<*'matchActor_short' format='source(home)'*>");
				final String formatAway = cup.getFormats().format("<*'matchActor_short' format='source(away)'*>");
				this.homeTeamName = cm.getName().format(formatHome);
				this.awayTeamName = cm.getName().format(formatAway);

				Entity homeTeam = match.getHomeTeam();
				if (homeTeam instanceof Team) {
					this.homeNationCode = ((Team)homeTeam).getNation().getCode();
				} else {
					this.homeNationCode = "";
				}
				Entity awayTeam = match.getAwayTeam();
				if (awayTeam instanceof Team) {
					this.awayNationCode = ((Team)awayTeam).getNation().getCode();
				} else {
					this.awayNationCode = "";
				}

				Arena arena = EntityFactory.get(cm.getArenaId());
				if (arena != null) {
					this.locationName = arena.getName().format(cup.getFormats().format("<*'arena_simple'*>"));
				} else {
					this.locationName = "---";					
				}
				this.homeScore = cm.getHomeResult();
				this.awayScore = cm.getAwayResult();

				// Both times come from the same raw start time: startTime is moved to UTC, and
				// zonedStartTime to the cup's zone. timeZone carries that zone's id for the
				// client.
				this.startTime = Util.moveToUTC(cm.getStartTime());
				this.isFinished = cm.isFinished();
				
				this.zonedStartTime = Util.moveToCupTimeZone(cm.getStartTime(), cup);
				this.timeZone = cup.getTimeZone().getID();
			}
		}
		public List<InfoDeskMatch> matches = new ArrayList<InfoDeskMatch>();
		
		private String teamScheduleLink;
		
		public CountMap<String> lodging;
		public List<TeamPlayerFields> playerFields;
		
		private String lineupPdfUrl;
		private String schedulePdfUrl;
		
		/**
		 * Resolves the team's registration post, its club post and its registration club first,
		 * because players, contact person, URLs, lodging and transport all hang off those.
		 */
		public InfoDeskTeamResponse(Team team, Edition edition) {
			SubCup subcup = edition.getSubCups().get(0);
			Format formats = edition.getCup().getFormats();
			Language lang = edition.getCup().getDefaultLanguage();
			RegClubForm<?> form = RegClubFormImpl.getForm(edition, subcup);
			TeamSubPostWrapper tspw = team.getSubPostWrapper();
			RegClubPostWrapper rcpw = tspw.getParent();
			RegistrationClub rc = rcpw.getRegClub();
			this.teamId = team.getId();
			this.name = team.getName().format(formats.format("<*'team_simple'*>"));
			this.checkinDate = tspw.getCheckinDate().getTime();
			this.category = team.getCategory().getNameString();
			this.categoryShortName = team.getCategory().getShortName();
			this.numericPublicAccessCode = tspw.getNumericPublicAccessCode();
			// Derived from the post wrapper and the access code, so it must come after
			// numericPublicAccessCode is assigned.
			this.secretOverrideCode = TeamSubPostWrapper.generateSecretOverrideCode(tspw, numericPublicAccessCode);
			List<TeamPlayerSubPostWrapper.TeamPlayerFields> playerFields =
				 		 			form.getTeamSubForm().getPlayerSubForm().getPlayerFields();
			this.playerFields = playerFields;
			for (Player player : team.getPlayers()) {
				InfoDeskPlayer p = new InfoDeskPlayer(player, playerFields);
				this.players.add(p);
			}
			this.contactPerson = new InfoDeskTeamContactPerson(rcpw.getContactName(), rcpw.getContactEmail(), rcpw.getContactPhone());
			for (Teamleader tl : team.getTeamleaders()) {
				this.leaders.add(new InfoDeskTeamLeader(tl));
			}
			// Matches come from the shared match cache, not from a database query.
			for (CachedMatch cm : MatchCache.me().getMatchesWithTeam(team.getId())) {
				this.matches.add(new InfoDeskMatch(cm, edition));
			}
			
			// Link to the public team schedule on the results host, scoped by cup, language and
			// edition.
			UrlGenerator urlGen = makeUrlGenerator(edition);
			urlGen.getIdsGenerator().editionName(edition.getId());
			urlGen.setHostType(UrlGenerator.HostType.Results);
			urlGen.setPath("/team/"+teamId+"/matches");
			this.teamScheduleLink = urlGen.getAbsoluteUrl();

			// Builds a PdfService request that renders the team's matches through the matches
			// print wrapper and stylesheet. The matches are passed as a comma-separated id list,
			// for example "101,205" for two cached matches.
			UrlGenerator schedulePdfUrlGen = makeUrlGenerator(edition);
			schedulePdfUrlGen.getIdsGenerator().editionName(edition.getId()).service(true);
			schedulePdfUrlGen.setHostType(UrlGenerator.HostType.Results);
			schedulePdfUrlGen.setPath("PdfService");
			schedulePdfUrlGen.addParam("pw", "modules.cup.wrap.MatchesPrintWrapper");
			schedulePdfUrlGen.addParam("xslt", "matches.xslt");
			schedulePdfUrlGen.addParam("title", "Matches for "+this.name + " ("+this.categoryShortName+")");
			List<String> ids = new ArrayList<String>();
			// The cache is queried again here; the ids come from the same team id as the match
			// list above.
			for (CachedMatch cm : MatchCache.me().getMatchesWithTeam(team.getId())) {
				ids.add(""+cm.getMatchId());
			}
			schedulePdfUrlGen.addParam("ids", Util.join(ids, ","));
			this.schedulePdfUrl = schedulePdfUrlGen.getAbsoluteUrl();

			
			// The lineup PDF path is built from the registration post id and the team post id, not
			// from entity ids.
			UrlGenerator lineUpUrlGen = makeUrlGenerator(edition);
			lineUpUrlGen.getIdsGenerator().editionName(edition.getId()).rest(true);
			lineUpUrlGen.setHostType(UrlGenerator.HostType.Results);
			lineUpUrlGen.setPath("/reg/"+rcpw.getPost().getId()+
				"/teams/"+tspw.getPost().getId()+
				"/players/lineup.pdf");
			lineUpUrlGen.addParam("debug", 1);
			this.lineupPdfUrl = lineUpUrlGen.getAbsoluteUrl();
			
			// Keyed by lodging name. Only club lodging entities count, and each adds the persons
			// this team has there.
			this.lodging = new CountMap<String>();
			String lodgingNameFormat = formats.format("<*'arena_simple'*>");
			List<LodgingEntity> les = LodgingEntityImpl.getLodgingEntities(rc);
			for (LodgingEntity<?> le : les) {
				if (le instanceof LodgingRegClub) {
					LodgingRegClub lrc = (LodgingRegClub) le;
					TeamLodger lodger = lrc.getTeamLodger(team);
					Lodging l = lrc.getLodging();
					// An entry without a lodging is recorded under "(---)". A team with no lodger
					// on the entry still adds its key, with 0 persons.
					if (l!=null) {
						String lodging = l.getName().format(lodgingNameFormat);
						int persons = 0;
						if (lodger!=null) {
							persons = lodger.getPersons();
						}
						this.lodging.add(lodging, persons);
					} else {
						int persons = 0;
						if (lodger!=null) {
							persons = lodger.getPersons();
						}
						this.lodging.add("(---)", persons);
					}
				}
			}
			
			this.hasTransport = edition.getCup().uses(Cup.Modules.transport);
			if (hasTransport) {
				List<ExternalTeamArrivalPost> arrivals = new ArrayList<ExternalTeamArrivalPost>();
				// Only arrivals that are not marked removed and have transport active feed the
				// rows.
				for (TeamArrivalSubPostWrapper taspw : tspw.getArrivals().without("removed")) {
					if (taspw.isTransportActive()) {
						arrivals.add(new ExternalTeamArrivalPost(taspw, lang));
					}
				}
				
				// Rows are keyed by direction plus the post's key, so an arrival and a departure
				// with the same key stay separate. Each arrival post feeds one arrival row and one
				// departure row.
				Map<String, ExternalTransportRow> rows = new HashMap<String, ExternalTransportRow>();
				
				for (ExternalTeamArrivalPost etap : arrivals) {
					String arrivalKey = "Arrival_"+etap.arrivalKey; // TODO: can we use objectNames plus mTag (arrivalMethod)?
					ExternalTransportRow arrivalRow = rows.get(arrivalKey);
					if (arrivalRow == null) {
						arrivalRow = new ExternalTransportRow();
						rows.put(arrivalKey, arrivalRow);
					}
					// Posts that share a key merge into one row: team names become a comma list,
					// persons are summed, and method, time, line and similar fields end up as the
					// last post's values. Two posts with key X and 12 and 8 persons give one row
					// "Arrival_X" with 20 persons and teams "A, B".
					if (!StringUtils.isBlank(arrivalRow.teams)) {
						arrivalRow.teams += ", ";
					}
					arrivalRow.teams += etap.teamName;
					arrivalRow.key = etap.arrivalKey;
					arrivalRow.method = etap.arrivalMethod.toString();
					arrivalRow.direction = "arrival";
					arrivalRow.travelCenter = etap.arrivalTravelCenter == null ? "" : etap.arrivalTravelCenter.name;
					arrivalRow.line = etap.arrivalLine;
					arrivalRow.lodging = etap.lodgingDescription;
					arrivalRow.time = etap.arrivalDate;
					arrivalRow.persons += etap.arrivalPersons; 
					String n = etap.arrivalNotes;
					// A note is appended only if its trimmed, lower-cased text is not already in
					// the row's notes; appended notes are separated by "<br/> ". Existing "Late
					// bus" therefore absorbs a new "late bus ".
					if (n != null && !arrivalRow.notes.toLowerCase().contains(n.toLowerCase().trim())) {
						if (!StringUtils.isBlank(arrivalRow.notes)) {
							arrivalRow.notes += "<br/> ";
						}
						arrivalRow.notes += etap.arrivalNotes;
					}
					
					// Mirrors the arrival merge, using the departure key, method, time, persons
					// and notes of the same post.
					String departureKey = "Departure_"+etap.departureKey; // TODO: can we use objectNames plus mTag (arrivalMethod)?
					ExternalTransportRow departureRow = rows.get(departureKey);
					if (departureRow == null) {
						departureRow = new ExternalTransportRow();
						rows.put(departureKey, departureRow);
					}
					if (!StringUtils.isBlank(departureRow.teams)) {
						departureRow.teams += ", ";
					}
					departureRow.teams += etap.teamName;
					departureRow.key = etap.departureKey;
					departureRow.method = etap.departureMethod.toString();
					departureRow.direction = "departure";
					departureRow.travelCenter = etap.departureTravelCenter == null ? "" : etap.departureTravelCenter.name;
					departureRow.line = etap.departureLine;
					departureRow.lodging = etap.lodgingDescription;
					departureRow.time = etap.departureDate;
					departureRow.persons += etap.departurePersons;
					n = etap.departureNotes;
					if (n != null && !departureRow.notes.toLowerCase().contains(n.toLowerCase().trim())) {
						if (!StringUtils.isBlank(departureRow.notes)) {
							departureRow.notes += "<br/> ";
						}
						departureRow.notes += etap.departureNotes;
					}
				}

				// Splits the merged rows by the direction set above, so every row lands in exactly
				// one of the two lists.
				this.transportArrivalRows = Util.filter(rows.values(), new Predicate<AppAdminCheckInResource.ExternalTransportRow>() {
					@Override
					public boolean apply(ExternalTransportRow input) {
						return input.direction.equals("arrival");
					}
				});
				this.transportDepartureRows = Util.filter(rows.values(), new Predicate<AppAdminCheckInResource.ExternalTransportRow>() {
					@Override
					public boolean apply(ExternalTransportRow input) {
						return input.direction.equals("departure");
					}
				});
				
			}
		}
	}
	
	
	@GET
	@Path("team/{teamId}")
	public InfoDeskTeamResponse team(@PathParam("teamId") int teamId) {
		AppInstallQrCodes.requireRight(wr, edition, QrCode.AppAdminRight.InfoDeskReadOnly, QrCode.AppAdminRight.InfoDeskFullAccess);
		Team team = EntityFactory.get(teamId);
		
		if (!team.getEdition().equals(edition)) {
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}
		
		TeamSubPostWrapper tspw = (TeamSubPostWrapper) PostWrapper.byId(teamId);
		
		return new InfoDeskTeamResponse(team, edition);
	}
	
	@POST
	@Path("team/{teamId}/leaders")
	public InfoDeskTeamResponse addLeader(@PathParam("teamId") int teamId, InfoDeskTeamResponse.InfoDeskTeamLeader leader) {
		AppInstallQrCodes.requireRight(wr, edition, QrCode.AppAdminRight.InfoDeskFullAccess);
		if (StringUtils.isBlank(leader.name)) {
			throw new WebApplicationException(Response.Status.BAD_REQUEST);			
		}
		if (!StringUtils.contains(leader.email, "@")) {
			throw new WebApplicationException(Response.Status.BAD_REQUEST);						
		}
		if (leader.role == null) {
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}
		
		
		Team team = EntityFactory.get(teamId);
		
		if (!team.getEdition().equals(edition)) {
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}
		
		TeamSubPostWrapper tspw = team.getSubPostWrapper();
		
		// The new post is filled in, marked PENDING and manifested before the event is published,
		// so listeners see the completed post. An event is published for every added leader.
		TeamTeamleaderSubPostWrapper ttspw = tspw.addTeamleader(leader.name);
		ttspw.setEmail(leader.email);
		ttspw.setPhone(leader.phone);
		ttspw.getRoleValue().set(leader.role);
		ttspw.setStatus(Revision.Status.PENDING);
		ttspw.manifest();
		
		HappeningManager.me().publish(new TeamleaderAssignedPayload(ttspw));
		
		return new InfoDeskTeamResponse(team, edition);
	}
	
	@PUT
	@Path("team/{teamId}/leaders/{id}")
	public InfoDeskTeamResponse editLeader(@PathParam("teamId") int teamId, @PathParam("id") int id, InfoDeskTeamResponse.InfoDeskTeamLeader leader) {
		AppInstallQrCodes.requireRight(wr, edition, QrCode.AppAdminRight.InfoDeskFullAccess);
		SubCup sc = edition.getSubCups().get(0);
        Cup cup = edition.getCup();
        RegClubForm<?> form = RegClubFormImpl.getForm(edition, sc);
		if (StringUtils.isBlank(leader.name)) {
			throw new WebApplicationException(Response.Status.BAD_REQUEST);			
		}
		if (!StringUtils.contains(leader.email, "@")) {
			throw new WebApplicationException(Response.Status.BAD_REQUEST);						
		}
		if (leader.role == null) {
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}
		
		
		Team team = EntityFactory.get(teamId);
		
		if (!team.getEdition().equals(edition)) {
			throw new WebApplicationException(Response.Status.BAD_REQUEST);			
		}
		
		TeamSubPostWrapper tspw = team.getSubPostWrapper();
		
		Teamleader teamleader = EntityFactory.get(id, TeamleaderImpl.class);
		// Finds the leader's post through its entity relation in the team-leader sub-form. If that
		// post's parent is not this team's post, the call fails with 400, so a leader id from
		// another team cannot be edited through this team.
		TeamTeamleaderSubPostWrapper ttspw = PostWrapper.findEntityPostsByRelationAndForm(teamleader, 
				PostImpl.RelationTypes.Teamleader, form.getTeamSubForm().getTeamleaderSubForm());
		if (ttspw.getParent().getPost().getId() != tspw.getPost().getId()) {
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}
		
		// Compared before changeEmail, because afterwards the stored email would equal the new
		// one.
		boolean emailChanged = !Util.equals(ttspw.getEmail(), leader.email);
		
		ttspw.changeEmail(leader.email);
		ttspw.setPhone(leader.phone);
		ttspw.getRoleValue().set(leader.role);

		ttspw.setStatus(Revision.Status.PENDING);
		ttspw.manifest();
		
		// The assignment event is sent again only when the email differs; phone or role changes
		// alone publish nothing.
		if (emailChanged) {
			HappeningManager.me().publish(new TeamleaderAssignedPayload(ttspw));
		}
		
		return new InfoDeskTeamResponse(team, edition);
	}
	
	@DELETE
	@Path("team/{teamId}/leaders/{id}")
	public InfoDeskTeamResponse removeLeader(@PathParam("teamId") int teamId, @PathParam("id") int id) {
		AppInstallQrCodes.requireRight(wr, edition, QrCode.AppAdminRight.InfoDeskFullAccess);
		SubCup sc = edition.getSubCups().get(0);
        Cup cup = edition.getCup();
        RegClubForm<?> form = RegClubFormImpl.getForm(edition, sc);
		
		Team team = EntityFactory.get(teamId);
		
		if (!team.getEdition().equals(edition)) {
			throw new WebApplicationException(Response.Status.BAD_REQUEST);			
		}
		
		TeamSubPostWrapper tspw = team.getSubPostWrapper();
		
		Teamleader teamleader = EntityFactory.get(id, TeamleaderImpl.class);
		TeamTeamleaderSubPostWrapper ttspw = PostWrapper.findEntityPostsByRelationAndForm(teamleader, 
				PostImpl.RelationTypes.Teamleader, form.getTeamSubForm().getTeamleaderSubForm());
		if (ttspw.getParent().getPost().getId() != tspw.getPost().getId()) {
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}
		
		ttspw.setRemoved();
		ttspw.removeManifestation();
		
		return new InfoDeskTeamResponse(team, edition);
	}

	public static class SendSMSResponse {
	}
	
	public static class SendSMSPayload {
		String phoneNumber;
	}
	
	@POST
	@Path("team/{teamId}/sendPlayerSMS")
	public SendSMSResponse sendSMS(@PathParam("teamId") int teamId, SendSMSPayload payload) {
		AppInstallQrCodes.requireRight(wr, edition, QrCode.AppAdminRight.CheckIn);
		Team team = EntityFactory.get(teamId, TeamImpl.class);
		if (!team.getEdition().equals(edition)) {
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}
		TeamSubPostWrapper tspw = team.getSubPostWrapper();
		RegClubPostWrapper rcpw = tspw.getParent();
		String phoneNumber = payload.phoneNumber;
		AppAdminCheckInResource.sendPlayerSMS(tspw, rcpw, phoneNumber, edition);
		return new SendSMSResponse();
	}
	
	/**
	 * Base generator scoped to the cup id and the cup's default language; each caller adds the
	 * edition, host type and path itself.
	 */
	private static UrlGenerator makeUrlGenerator(Edition edition) {
		UrlGenerator urlGen = new UrlGenerator();
		urlGen.getIdsGenerator().cup(edition.getCup().getId());
		urlGen.getIdsGenerator().lang(edition.getCup().getDefaultLanguage());
		return urlGen;
	}

}
