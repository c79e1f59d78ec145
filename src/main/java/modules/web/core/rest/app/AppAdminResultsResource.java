/*
 * Serves results entry for one edition; the cups/{id}/results locator creates this resource and
 * supplies the edition through setEdition. Each read or write resolves the calling install and
 * asks AppInstallQrCodes whether it holds results rights for the arena concerned, answering 406
 * without an install and 403 without the right. Arena listings come from cached match data, with a
 * fallback that steps through play days. Results are written through MatchResultWrapper and
 * cleared by removing match events, and both write endpoints finish by calling match() to return
 * the refreshed match. The live and basket-live paths are further sub-resource locators keyed by
 * match id.
 */
package modules.web.core.rest.app;

import com.sun.jersey.api.core.ResourceContext;

import common.Util;
import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.Taints;
import common.pusher.PusherManager;

import db.DataSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import modules.EntityFactory;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;
import modules.cup.impl.MatchImpl;
import modules.cup.results.iface.BaseEvent;
import modules.cup.results.iface.Goal;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchCache;
import modules.cup.wrap.MatchResultWrapper;
import modules.cup.wrap.MatchTimeWrapper;
import modules.schedule.iface.Arena;
import modules.web.app.AppInstallQrCodes;
import modules.web.app.iface.AppInstall;
import modules.web.core.WebRequest;
import modules.web.service.applet.Get;

public class AppAdminResultsResource {
	
	@Context WebRequest wr;
	@Context ResourceContext context;
	/**
	 * Set by the parent locator before any handler runs, and read by the handlers; it stays null
	 * if this resource is obtained any other way.
	 */
	private Edition edition;

	public void setEdition(Edition edition) {
		this.edition = edition;
	}	

	/**
	 * JSON shape for one arena: its id, display label and the matches converted for the app.
	 */
	public static class AdminAppArenaResponse {
		public int arenaId;
		public String arenaName;
		public List<AppMatchResource.ExternalAppMatch> matches = new ArrayList<AppMatchResource.ExternalAppMatch>();
	}	
	

	/**
	 * Lists matches for one arena on which the install may enter results.
	 */
	@GET
	@Path("arena/{arenaId}")
	public AdminAppArenaResponse arena(@PathParam("arenaId") int arenaId) {
		AppInstall install = AppResourceUtil.getAppInstall(wr);
		if (install == null) throw new WebApplicationException(Response.Status.NOT_ACCEPTABLE);
		
		// Rights are checked before the arena entity is loaded, so a caller without rights gets
		// 403 before any arena data is read.
		if (!AppInstallQrCodes.hasResultsForArena(install, arenaId))
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		
		Arena arena = (Arena) EntityFactory.get(arenaId);
		Cup cup = edition.getCup();
		AdminAppArenaResponse response = new AdminAppArenaResponse();
		response.arenaId = arenaId;
		response.arenaName = arena.getName().format(cup.getFormats().format("<*'arena_simple'*>"));
		
		// First reads the arena's cached match set; only when that is empty does it look for
		// matches by play day.
		DataSet ds = Get.getCachedMatches(arena);
		List<CachedMatch> matches = MatchCache.me().readMatches(ds);
		if (matches.isEmpty()) {
			// Starts from the day getThisOrNextPlayDay returns for the current time.
			EditionDay day = edition.getThisOrNextPlayDay(new Date());
			
			if (day != null) {
				// Move on through the play days until one has matches on this arena
				matches = MatchCache.me().getArenaDayMatches(arenaId, day.getYear(), day.getMonth(), day.getDay());
				// If that day has no matches on this arena, day.next() is tried until a day has
				// matches or next() returns null; when none has any, matches stays empty and the
				// response lists no matches.
				while (matches.isEmpty() && day != null) {
					day = day.next();
					if (day != null)
						matches = MatchCache.me().getArenaDayMatches(arenaId, day.getYear(), day.getMonth(), day.getDay());
				}
			}else{
				day = Util.first(edition.getPlayDays());
			}
		}
		
		// Each cached match is converted together with its full Match entity, the request, the
		// edition and the cup.
		for (CachedMatch m : matches) {
			response.matches.add(new AppMatchResource.ExternalAppMatch(m.getMatch(), m, wr, edition, cup));
		}
		
		return response;
	}
	
	/**
	 * Returns one match. The caller gives only a match id, so the rights check uses the arena id
	 * from the cached match.
	 */
	@GET
	@Path("match/{matchId}")
	public AppMatchResource.ExternalAppMatch match(@PathParam("matchId") int matchId) {
		AppInstall install = AppResourceUtil.getAppInstall(wr);
		if (install == null) throw new WebApplicationException(Response.Status.NOT_ACCEPTABLE);
		
		Match match = EntityFactory.get(matchId, MatchImpl.class);
		CachedMatch cm = match.getCachedMatch();
		Cup cup = edition.getCup();

		if (!AppInstallQrCodes.hasResultsForArena(install, cm.getArenaId()))
			throw new WebApplicationException(Response.Status.FORBIDDEN);

		return new AppMatchResource.ExternalAppMatch(match, cm, wr, edition, cup);			
	}
	
	
	/**
	 * These locators only confirm that the match exists, answering 404 otherwise, before handing
	 * it to the sub-resource.
	 */
	@Path("basketlive/{id}")
	public AppBasketliveResource basketlive(@PathParam("id") int id) {
		Match match = EntityFactory.get(id, MatchImpl.class);
		if (match == null) throw new WebApplicationException(Response.Status.NOT_FOUND);
		AppBasketliveResource res = context.getResource(AppBasketliveResource.class);
		res.setMatch(match);
		return res;
	}	
	
	@Path("live/{id}")
	public AppLiveResource live(@PathParam("id") int id) {
		Match match = EntityFactory.get(id, MatchImpl.class);
		if (match == null) throw new WebApplicationException(Response.Status.NOT_FOUND);
		AppLiveResource res = context.getResource(AppLiveResource.class);
		res.setMatch(match);
		return res;
	}	

	
	/**
	 * Body for setting a result: totals for plain matches, per-period arrays for matches won by
	 * periods, and a walkover flag.
	 */
	public static class SetResultPayload {
		public int home;
		public int away;
		public int[] homePeriodScores;
		public int[] awayPeriodScores;
		public boolean walkover;
	}
	
	public static class ResultSetResponse {
	}
	
	@PUT
	@Path("match/{matchId}/result")
	public AppMatchResource.ExternalAppMatch setResult(@PathParam("matchId") int matchId, SetResultPayload payload) {
		AppInstall install = AppResourceUtil.getAppInstall(wr);
		if (install == null) throw new WebApplicationException(Response.Status.NOT_ACCEPTABLE);
		
		Match match = EntityFactory.get(matchId, MatchImpl.class);
		CachedMatch cm = match.getCachedMatch();

		if (!AppInstallQrCodes.hasResultsForArena(install, cm.getArenaId()))
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		
		// Points the request Context at the match's own cup, reached through round, division and
		// edition, before anything is written.
		common.context.Context.getContext().setCupId(match.getRound().getDivision().getEdition().getCup().getId());
		
		// A finished match is reopened first, so the result below is written onto an unfinished
		// match and then finished again.
		if (match.isFinished())
			match.setFinished(false);

		MatchResultWrapper mrw = new MatchResultWrapper(match);
		
		// When the rule template wins by periods, goal counts are set per period index. For
		// example, home [2,1] and away [0,3] set period 0 to 2-0 and period 1 to 1-3. The away
		// array must be at least as long as the home array, because both are indexed up to the
		// home array's length.
		if (cm.getRuleTemplate().getWinByPeriods()) {
			for (int i=0; i<payload.homePeriodScores.length; i++) {
				mrw.setGoalCount(payload.homePeriodScores[i], Goal.Actor.home, i);
				mrw.setGoalCount(payload.awayPeriodScores[i], Goal.Actor.away, i);
			}
			mrw.finishMatch(payload.walkover);
		} else {
			// Without period scoring only the home and away totals are used, and the period arrays
			// are ignored.
			mrw.finishMatch(payload.home, payload.away, payload.walkover);
		}
		
		// Returns through match(), which repeats the install and rights checks, so the response
		// reflects the stored state.
		return match(matchId);
	}	
	
	@DELETE
	@Path("match/{matchId}/result")
	public AppMatchResource.ExternalAppMatch clearResult(@PathParam("matchId") int matchId) {
		AppInstall install = AppResourceUtil.getAppInstall(wr);
		if (install == null) throw new WebApplicationException(Response.Status.NOT_ACCEPTABLE);

		Match match = EntityFactory.get(matchId, MatchImpl.class);
		CachedMatch cm = match.getCachedMatch();

		if (!AppInstallQrCodes.hasResultsForArena(install, cm.getArenaId()))
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		
		common.context.Context.getContext().setCupId(match.getRound().getDivision().getEdition().getCup().getId());
		
		// The match's events are read through the time wrapper; each is then removed once the
		// match has been reopened.
		MatchTimeWrapper mtw = new MatchTimeWrapper(match, edition);
		
		List<BaseEvent> events = mtw.getEvents();
		
		match.setFinished(false);
		
		for (BaseEvent event : events)
			event.remove();
		
		// After the events are removed, a change for the match is pushed, the wrapper is updated,
		// and clears are broadcast for both the cup's results key and this match's key.
		PusherManager.pushMatchHugeChange(match.getId());
		
		mtw.update();
		
		CacheManager.me().broadcastClear(new CacheKey(edition.getCup().getId(), Taints.results));
		CacheManager.me().broadcastClear(new CacheKey(edition.getCup().getId(), Taints.match_id, match.getId()));
		
		return match(matchId);
	}
	
}
