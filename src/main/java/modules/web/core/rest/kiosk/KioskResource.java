/*
 * Serves kiosk data for the request's cup and edition: a team search, the latest and coming
 * matches, and a team page with its matches and group table. The nested response types turn teams,
 * cached matches and table rows into flat public fields, formatting names with the cup's own
 * formats. Their ExternalPath annotations describe team links that name an id field. The latest
 * and coming match lists come from MatchCache, capped at 200 each. Day and time strings share two
 * static formatters that are locked while in use.
 */
package modules.web.core.rest.kiosk;

import com.sun.jersey.api.core.ResourceContext;

import common.name.Name;
import common.search.SearchData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;

import modules.EntityFactory;
import modules.cup.iface.Conference;
import modules.cup.iface.Division;
import modules.cup.iface.NameClub;
import modules.cup.iface.Team;
import modules.cup.impl.TeamImpl;
import modules.cup.results.iface.Goal;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.ConferenceTeamWrapper;
import modules.cup.wrap.DivisionWrapper;
import modules.cup.wrap.MatchCache;
import modules.cup.wrap.TeamResultWrapper;
import modules.web.core.WebRequest;
import modules.web.core.rest.providers.ExternalPath;
import modules.web.core.util.generator.UrlGenerator;
import modules.web.tools.AssetTool;
import modules.web.tools.SearchTool;
import modules.web.tools.WebTool;

@Path("kiosk")
public class KioskResource {
	@Context ResourceContext context;
	@Context WebRequest wr;
	
	/**
	 * Get the assets version number.
	 */
	@Path("assetsVersionNumber")
	@GET
	public int getAssetsVersionNumber() {
		return AssetTool.getVersion();
	}
	
	/**
	 * Search teams with the given query.
	 */
	@Path("search")
	@GET
	public	List<ExternalSearchTeamResponse> search(@QueryParam ("q") String q) {
		// Runs the advanced search with a null second argument, then walks the teams grouped under
		// each name club in the results.
		SearchTool st = new SearchTool(wr);
		SearchData data = st.advancedSearch(q, null);
		
		List<ExternalSearchTeamResponse> result = new ArrayList<ExternalSearchTeamResponse>();
		
		for (NameClub nc : data.getNameClubs()) {
			// Only teams placed in a division are listed.
			for (Team team : data.getTeams(nc)) {
				if (team.getDivision() != null)
					result.add(new ExternalSearchTeamResponse(team, wr));
			}
		}
		
		return result;
	}
	
	/**
	 * Gets the latest results.
	 */
	@Path("latest")
	@GET
	public List<ExternalMatchResponse> latest() {
		List<ExternalMatchResponse> matches = new ArrayList<ExternalMatchResponse>();
		// Both lists come from MatchCache for the request's edition, with at most 200 matches
		// each. latest() and coming() differ only in which cache method they call.
		for (CachedMatch cm : MatchCache.me().getLatestResults(wr.getEdition().getId(), 200)) {
			matches.add(new ExternalMatchResponse(cm, wr));
		}
		return matches;
	}
	
	/**
	 * Gets the coming matches.
	 */
	@Path("coming")
	@GET
	public List<ExternalMatchResponse> coming() {
		List<ExternalMatchResponse> matches = new ArrayList<ExternalMatchResponse>();
		for (CachedMatch cm : MatchCache.me().getComingMatches(wr.getEdition().getId(), 200)) {
			matches.add(new ExternalMatchResponse(cm, wr));
		}
		return matches;
	}

	@ExternalPath("/kiosk/team/{id}")
	public static class ExternalSearchTeamResponse {
		public int id;
		public String name;
		public String category;
		@ExternalPath
		public String url;
		
		public ExternalSearchTeamResponse(Team team, WebRequest wr) {
			// The cup's team_simple format is resolved once per team and applied to the team's
			// name. This constructor does not assign url.
			String format = wr.getCup().getFormats().format("<*'team_simple'*>");
			
			id = team.getId();
			name = team.getName().format(format);
			category = team.getCategory().getNameString();
		}
	}	
	
	/**
	 * SimpleDateFormat keeps mutable state, so these shared instances are used only inside blocks
	 * synchronized on themselves. Both use the JVM's default locale and time zone, so in an
	 * English locale a start at 14:05 on 3 June gives "3 Jun" and "14:05".
	 */
	private static SimpleDateFormat dayFormat = new SimpleDateFormat("d MMM");
	private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	
	@ExternalPath("/kiosk/team/{homeId}")
	public static class ExternalMatchResponse {
		public String arena;
		public String day;
		public String time;
		public String category;
		public String categoryShortName;
		public String division;
		public String homeTeam;
		public int homeId;
		@ExternalPath("/kiosk/team/{homeId}") public String homeTeamUrl;		
		public String awayTeam;
		public int awayId;
		@ExternalPath("/kiosk/team/{awayId}") public String awayTeamUrl;
		
		public Goal.Actor winner;
		public boolean finished;		
		public ExternalMatchResultResult result;
		
		public ExternalMatchResponse(CachedMatch cm, WebRequest wr) {
			// Four cup formats are resolved for each match, each pointing a simple format at one
			// part of the match name. The same Name then yields the arena, home, away and division
			// strings.
			String arenaFormat = wr.getCup().getFormats().format("<*'arena_simple' format='source(arena)'*>");
			String homeTeamFormat = wr.getCup().getFormats().format("<*'matchActor_simple' format='source(home)'*>");
			String awayTeamFormat = wr.getCup().getFormats().format("<*'matchActor_simple' format='source(away)'*>");
			String divisionFormat = wr.getCup().getFormats().format("<*'division_simple' format='source(division)'*>");
			
			Name name = cm.getName();
			
			arena = name.format(arenaFormat);
			homeTeam = name.format(homeTeamFormat);
			awayTeam = name.format(awayTeamFormat);
			
			homeId = cm.getHomeId();
			awayId = cm.getAwayId();
			
			// Each formatter is locked on its own because both are static and shared by every
			// request building match responses.
			synchronized (dayFormat) {
				day = dayFormat.format(new Date(cm.getStartTime()));
			}
			synchronized (timeFormat) {
				time = timeFormat.format(new Date(cm.getStartTime()));
			}
			
			// winner and finished are sent as is, even when the score below is hidden.
			winner = cm.getWinner();
			finished =cm.isFinished();
			
			// Category name and short name use inline name references rather than cup formats.
			category = name.format("<'category.name'>");
			categoryShortName = name.format("<'category.shortName'>");
			division = name.format(divisionFormat);
			
			result = new ExternalMatchResultResult(cm);			
		}
	}
	
	public static class ExternalMatchResultResult {
		public int home;
		public int away;
		
		public ExternalMatchResultResult(CachedMatch cm) {
			// When the rule template hides match results, the score is reported as 0 to 0 whatever
			// was played.
			if (cm.getRuleTemplate().getHideMatchResults()) {
				home = 0;
				away = 0;				
			} else {
				home = cm.getHomeResult();
				away = cm.getAwayResult();
			}
		}
	}
	
	@GET
	@Path("team/{teamId}")
	public ExternalTeamResponse get(@PathParam ("teamId") int teamId) {
		// An id that resolves to no team returns null rather than a team response.
		Team team = EntityFactory.get(teamId, TeamImpl.class);
		
		if (team != null) {
			return new ExternalTeamResponse(team, wr);
		}
		
		return null;		
	}

	@ExternalPath("/kiosk/team/{teamId}")
	public static class ExternalGroupTableRowReponse {
		public int teamId;
		public String team;
		@ExternalPath public String teamUrl;
		public int played;
		public int won;
		public int tied;
		public int lost;
		public int points;
		public int goalsWon;
		public int goalsLost;
		
		
		/**
		 * The team name arrives already formatted from the caller, and each table figure is read
		 * by string key from the ConferenceTeamWrapper.
		 */
		public ExternalGroupTableRowReponse(String name, ConferenceTeamWrapper ctw, WebRequest wr) {
			team = name;
			teamId = ctw.getTeam().getId();
			
			played = ctw.get("played");
			won = ctw.get("won");
			tied = ctw.get("tied");
			lost = ctw.get("lost");
			points = ctw.get("points");
			goalsWon = ctw.get("goalsWon");
			goalsLost = ctw.get("goalsLost");
		}
	}
	
	
	/**
	 * Builds a kiosk team page URL from the request's URL generator. It calls rest(true) on the
	 * ids generator and sets a KioskTeamUrl path, which also switches the generator to the results
	 * host.
	 */
	private static String generateTeamUrl(int teamId, WebRequest wr) {
		UrlGenerator urlgen = new WebTool(wr).getUrlGenerator();
		urlgen.getIdsGenerator().rest(true);
		urlgen.setPath(new KioskTeamUrl(teamId));
		return urlgen.getUrl();
	}
	
	@ExternalPath("")
	public static class ExternalTeamResponse {
		public int id;
		public String name;
		public String category;
		public String division;
		public List<ExternalGroupTableRowReponse> groupTable;
		
		public List<ExternalMatchResponse> matches;
		
		public ExternalTeamResponse(Team team, WebRequest wr) {
			String format = wr.getCup().getFormats().format("<*'team_simple'*>");
			String divisionFormat = wr.getCup().getFormats().format("<*'division_simple'*>");
			
			id = team.getId();
			name = team.getName().format(format);
			category = team.getCategory().getNameString();
			
			// The team's matches come from MatchCache and are built the same way as in the latest
			// and coming lists.
			matches = new ArrayList<ExternalMatchResponse>();
			for (CachedMatch cm : MatchCache.me().getTeamMatches(team.getId())) {
				matches.add(new ExternalMatchResponse(cm, wr));
			}
			
			groupTable = new ArrayList<ExternalGroupTableRowReponse>();

			// When the rule template hides table results, division stays null and groupTable stays
			// empty, although matches are still filled.
			if (!team.getLocalCategory().getRuleTemplate().getHideTableResults()) {
				TeamResultWrapper wrapper = new TeamResultWrapper(team);
				
				Division d = team.getDivision();
				
				if (d != null) {
					division = d.getName().format(divisionFormat);
				}
				
				// Only a Conference division yields table rows. Each row's team name uses the same
				// team_simple format as the response name.
				if (d instanceof Conference) {
					DivisionWrapper wrapper2 = new DivisionWrapper(d);
	
					for (ConferenceTeamWrapper ctw : wrapper2.getTeamTable()) {
						String teamName = ctw.getTeam().getName().format(format);
						groupTable.add(new ExternalGroupTableRowReponse(teamName, ctw, wr));
					}
				}
			}
		}
		
	}
}
