/*
 * Serves JSON for a streaming overlay under the path "streaming". The arenas call lists the arenas
 * of the request's edition, or of the cup's latest edition, each with a link to its per-day match
 * list. That list comes from the match cache and adds team colours, flag codes, a stream URL, a
 * state and a link to the follow call. The follow call rebuilds the live score by replaying the
 * match's cached events in order. The static debug and noBot flags override some of these outputs.
 */
package modules.web.core.rest;

import com.sun.jersey.api.core.ResourceContext;

import common.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import modules.EntityFactory;
import modules.common.iface.Capability;
import modules.common.iface.Color;
import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.common.iface.Location;
import modules.common.impl.LanguageImpl;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Team;
import modules.cup.impl.TeamImpl;
import modules.cup.results.iface.BaseEvent;
import modules.cup.results.iface.Goal;
import modules.cup.results.impl.GoalImpl;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchCache;
import modules.schedule.iface.Arena;
import modules.schedule.impl.ArenaImpl;
import modules.web.app.iface.BotComment;
import modules.web.core.WebRequest;
import modules.web.core.rest.streaming.model.ArenaInfo;
import modules.web.core.rest.streaming.model.ArenaList;
import modules.web.core.rest.streaming.model.MatchInfo;
import modules.web.core.rest.streaming.model.MatchList;
import modules.web.tools.EntityTool;
import modules.web.tools.NameTool;
import modules.web.website.iface.Video;
import modules.web.website.impl.VideoImpl;

@Path("streaming")
public class StreamingResource
{
	/**
	 * When debug is true, a fixed stream URL and a fixed bot comment are used; when noBot is true,
	 * every bot comment is cleared after events are replayed.
	 */
	private static boolean debug = false;
	private static boolean noBot = true;

	@Context
	WebRequest wr;

	@Context
	ResourceContext resourceContext;

	@Context
	UriInfo uriInfo;

	@GET
	@Path("arenas")
	@Produces("application/json;charset=iso8859-1")
	public ArenaList arenas()
	{
		EntityTool entityTool = new EntityTool(wr);

		NameTool nameTool = new NameTool(wr);

		ArenaList list = new ArenaList();
		list.arenas = new ArrayList<ArenaInfo>();

		Edition edition = wr.getEdition();
		if (edition == null)
			edition = wr.getCup().getLatestEdition();
		// Only locations with the Arena feature for this edition are considered.
		List<Location> locations = entityTool.getLocationsByEditionFeature(edition.getId(), Capability.Feature.Arena.name());


		for (Location l : locations)
		{
			Location arena = l;
			List<Location> arenas = Arrays.asList(arena);

			Location headArena;
			// A location whose parent is also an arena is treated as a sub-arena and its parent as
			// the head; otherwise the location is its own head.
			if (arena.getLocation().supportsFeature(Capability.Feature.Arena))
				headArena = arena.getLocation();
			else
				headArena = arena;

			List<Arena> subArenas = Util.convertList((List<Arena>) (List<?>) headArena.getChildren(ArenaImpl.class, edition));
			// A head arena with children is replaced by its children. For a head with children A
			// and B, entries for A and B are produced. If B is itself among the locations, it is
			// skipped here and listed when the loop reaches B.
			if (arena == headArena && !subArenas.isEmpty())
			{
				arena = subArenas.get(0);
				arenas = (List<Location>) (List<?>) subArenas;
			}

			for (Location l2 : arenas)
			{
				// Sub-arenas that are in the list themselves are listed on their own
				if (l2 != l && locations.contains(l2))
					continue;
				Arena a = (Arena) l2;

				List<EditionDay> arenaDays = a.getPlayDays(edition);

				ArenaInfo arenaInfo = new ArenaInfo();
				arenaInfo.name = nameTool.getName(a, "<*'arena_simple'*>");
				// The literal TIMESTAMP segment sits where arenaMatches expects a millisecond day
				// timestamp, and 0 in that position selects a default day.
				arenaInfo.matchesUrl = UriBuilder.fromUri(wr.getRequestedURL()).path(a.getId() + "").path("TIMESTAMP").path("matches").build().toASCIIString();
				list.arenas.add(arenaInfo);


				a.getChildren(ArenaImpl.class, edition);
				if (arenaDays.size() > 0)
				{
				}
			}

		}

		return list;
	}

	@GET
	@Path("arenas/{arenaId}/{day}/matches")
	@Produces("application/json;charset=iso8859-1")
	public MatchList arenaMatches(@PathParam("arenaId") int arenaId, @PathParam("day") long timestamp)
	{
		MatchList list = new MatchList();
		list.matches = new ArrayList<MatchInfo>();

		Edition edition = wr.getEdition();
		if (edition == null)
			edition = wr.getCup().getLatestEdition();
		EditionDay day = null;

		// Timestamp 0 picks the second play day for the cup named "partille" and the first play
		// day for other cups; any other value picks the edition day containing that instant.
		if (timestamp == 0)
		{
			if (wr.getCup().getAlphaName().equals("partille"))
				day = edition.getPlayDays().get(1);
			else
				day = Util.first(edition.getPlayDays());
		}
		else
			day = edition.getEditionDay(new Date(timestamp));

		// With no matching day, an empty match list is returned.
		if (day == null)
			return list;

		EntityTool entityTool = new EntityTool(wr);

		NameTool nameTool = new NameTool(wr);

		List<CachedMatch> matches = MatchCache.me().getArenaDayMatches(arenaId, day.getYear(), day.getMonth(), day.getDay());

		for (CachedMatch cm : matches)
		{
			MatchInfo info = new MatchInfo();
			info.id = cm.getMatchId();
			info.matchNr = cm.getMatchNr().getMatchNr();
			info.homeTeamName = nameTool.getName(cm.getMatchId(), entityTool.getMatchClass(), "<*'matchActor_short' format='source(home)'*>");
			info.awayTeamName = nameTool.getName(cm.getMatchId(), entityTool.getMatchClass(), "<*'matchActor_short' format='source(away)'*>");

			// Colour and flag are filled only when the home id resolves to a Team; otherwise those
			// fields stay unset.
			Entity e_homeTeam = TeamImpl.SQL.getEntity(cm.getHomeId());
			if (e_homeTeam != null && e_homeTeam instanceof Team)
			{
				Team homeTeam = (Team) e_homeTeam;
				Color c = homeTeam.getRegClub().getColor1();
				if (c != null)
					info.homeColor = c.toJavaColor();
				info.homeFlagCode = homeTeam.getNation() == null ? "" : homeTeam.getNation().getCode();
			}
			Entity e_awayTeam = TeamImpl.SQL.getEntity(cm.getAwayId());
			if (e_awayTeam != null && e_awayTeam instanceof Team)
			{
				Team awayTeam = (Team) e_awayTeam;
				Color c = awayTeam.getRegClub().getColor1();
				if (c != null)
					info.awayColor = c.toJavaColor();
				info.awayFlagCode = awayTeam == null ? "" : awayTeam.getNation() == null ? "" : awayTeam.getNation().getCode();
			}
			// The follow URL points at this resource's follow endpoint on the results host of the
			// current environment, scoped by cup id and edition id.
			info.followMatchUrl = "http://results." + Cup.Environment.getCurrent().baseDomain() + "/" + wr.getCupId() + "," + edition.getId() + ",rest/streaming/follow/"
					+ cm.getMatchId();


			List<Video> videos = VideoImpl.getVideosByMatchId(cm.getMatchId());
			// With several videos, the last one's stream URL is kept; with none, streamUrl stays
			// unset.
			for (Video video : videos)
			{
				if (debug)
					info.streamUrl = "rtmp://origin1.solidtango.com/origin/1p7ddlau";
				else
					info.streamUrl = video.getSetting(Video.Settings.STREAM_TO_URL).get();

			}

			// Finished takes precedence over live, and a match that is neither is reported as
			// None.
			info.state = cm.isFinished() ? MatchInfo.MatchInfoState.Finished : (cm.isLive() ? MatchInfo.MatchInfoState.Live : MatchInfo.MatchInfoState.None);
			list.matches.add(info);
		}

		return list;
	}

	/**
	 * Per-side data for the follow call; the latest fields record the score and scorer right after
	 * that side's most recent goal.
	 */
	public class FollowMatchActor
	{
		public String name;
		public String uppername;
		public int score;
		/**
		 * Defaults to black when the club has no first colour.
		 */
		public int[] color =
		{ 0, 0, 0 };
		public String flagCode;
		public int latestShirtNr;
		public String latestPersonName;
		public int latestHomeScore;
		public int latestAwayScore;
	};

	public class FollowMatch
	{
		public int matchId;
		public FollowMatchActor home = new FollowMatchActor();
		public FollowMatchActor away = new FollowMatchActor();
		public int lastEventId;

		public String latestBotComment;
		public int latestGoalId;

		public int latestBotCommentId;
	}

	@Path("follow/{matchId}")
	@GET
	@Produces("application/json;charset=iso8859-1")
	public FollowMatch followMatch(@PathParam("matchId") int matchId)
	{
		// If the cache returns null for this id, the first getMatchId call throws a
		// NullPointerException.
		CachedMatch cm = MatchCache.me().getMatch(matchId);

		FollowMatch response = new FollowMatch();
		response.matchId = matchId;
		EntityTool entityTool = new EntityTool(wr);
		NameTool nameTool = new NameTool(wr);
		response.home.name = nameTool.getName(cm.getMatchId(), entityTool.getMatchClass(), "<*'matchActor_short' format='source(home)'*>");
		response.home.uppername = response.home.name.toUpperCase();

		response.away.name = nameTool.getName(cm.getMatchId(), entityTool.getMatchClass(), "<*'matchActor_short' format='source(away)'*>");
		response.away.uppername = response.away.name.toUpperCase();

		LanguageImpl.svenska();
		Language en = LanguageImpl.english();

		Entity e_homeTeam = TeamImpl.SQL.getEntity(cm.getHomeId());
		if (e_homeTeam != null && e_homeTeam instanceof Team)
		{
			Team homeTeam = (Team) e_homeTeam;
			Color c = homeTeam.getRegClub().getColor1();
			if (c != null)
				response.home.color = new int[]
				{ c.red(), c.green(), c.blue() };
			response.home.flagCode = homeTeam.getNation() == null ? "" : homeTeam.getNation().getCode();
		}
		Entity e_awayTeam = TeamImpl.SQL.getEntity(cm.getAwayId());
		if (e_awayTeam != null && e_awayTeam instanceof Team)
		{
			Team awayTeam = (Team) e_awayTeam;
			Color c = awayTeam.getRegClub().getColor1();
			if (c != null)
				response.away.color = new int[]
				{ c.red(), c.green(), c.blue() };
			response.away.flagCode = awayTeam == null ? "" : awayTeam.getNation() == null ? "" : awayTeam.getNation().getCode();
		}


		// Scores accumulate goal values in event order. For example, home 1, away 1, home 1 leaves
		// home.latest at 2-1 and away.latest at 1-1, with totals 2 and 1.
		List<BaseEvent> events = MatchCache.me().getEvents(matchId);
		int homeScore = 0;
		int awayScore = 0;
		for(BaseEvent event:events)
		{
			if(event instanceof GoalImpl)
			{
				GoalImpl goal = (GoalImpl)event;

				if(goal.getActor() == Goal.Actor.home)
				{
					homeScore += goal.getValue();

					response.home.latestAwayScore = awayScore;
					response.home.latestHomeScore = homeScore;

					response.home.latestShirtNr = goal.getShirtNumber();
					response.home.latestPersonName = goal.getPlayer()==null?null:goal.getPlayer().getNameString();

				}
				if(goal.getActor() == Goal.Actor.away)
				{
					awayScore += goal.getValue();

					response.away.latestAwayScore = awayScore;
					response.away.latestHomeScore = homeScore;

					response.away.latestShirtNr = goal.getShirtNumber();
					response.away.latestPersonName = goal.getPlayer()==null?null:goal.getPlayer().getNameString();
				}

				// This is a new goal = all comments are obsolete
				response.latestBotComment = null;

				response.latestGoalId = event.getId();

			}
			if(event instanceof BotComment)
			{
				BotComment bc = (BotComment)event;

				// The comment is reloaded before reading, and only an English text is used;
				// comments without one are skipped.
				bc = EntityFactory.reload(bc);

				if(bc.getComment().containsKey(en.getId()))
				{
					String comment = bc.getComment().get(en.getId());
					response.latestBotComment = comment;

					response.latestBotCommentId = event.getId();
				}
			}
			// Ends as the id of the final event, or 0 when there are no events.
			response.lastEventId = event.getId();

		}

		if(debug)
		{
			response.latestBotComment = "This was a nice goal that is pretty long text yes?";
			response.latestBotCommentId = 13;
		}
		// Because this runs after the debug block, noBot wins when both flags are set.
		if(noBot)
		{
			response.latestBotComment = null;
			response.latestBotCommentId = 0;
		}

		response.home.score = homeScore;
		response.away.score = awayScore;

		return response;
	}

}
