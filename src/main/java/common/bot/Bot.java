/*
 * Bot runs goal events through a single background worker and turns each into an automatic match
 * comment. trigger() puts events on a blocking queue, and a daemon thread takes them in order and
 * passes only external goals to handleGoal. handleGoal builds a BotGoalData from a goal statistics
 * query and the match, cup and team entities. It may add the previous edition's playoff result
 * through findOldResults, then asks BotMessageUtil for a matching template. The first comment that
 * gets created is timestamped and pushed; in developer context, or for a match that is not live or
 * is finished, comments are only printed.
 */
package common.bot;

import common.FieldObject;
import common.HashListMap;
import common.Util;
import common.bot.messages.BotGoalCommentTemplate;
import common.bot.messages.BotMessageUtil;
import common.cache.Cached;
import common.cache.Taints;
import common.compare.TeamResultComparator;
import common.context.Context;
import common.log.Logga;
import common.name.Name;
import common.name.Nameable;
import common.name.composite.CompositeName;
import common.name.composite.ObjectFieldName;
import common.pusher.PusherManager;

import db.DataSet;
import db.Query;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import modules.EntityFactory;
import modules.common.iface.Entity;
import modules.common.iface.Language;
import modules.cup.iface.Category;
import modules.cup.iface.Cup;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.Match;
import modules.cup.iface.Playoff;
import modules.cup.iface.Team;
import modules.cup.impl.CategoryImpl;
import modules.cup.impl.CupImpl;
import modules.cup.impl.DivisionImpl;
import modules.cup.impl.LastEvent;
import modules.cup.impl.MatchImpl;
import modules.cup.impl.TeamImpl;
import modules.cup.results.iface.Goal;
import modules.cup.results.impl.GoalImpl;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchCache;
import modules.web.app.iface.BotComment;
import modules.web.core.rest.app.AppMatchResource;

public class Bot
{
	/**
	 * The single %d receives the goal id passed from handleGoal; the leading 0 argument is fixed.
	 */
	@Cached(Taints.results)
	static private final Query getGoalData = new Query(Bot.class, 1, "SELECT * FROM cm.goal_statistics(0,%d)");

	private static Bot me;

	/**
	 * Synchronized so that concurrent first calls build exactly one Bot, and therefore start
	 * exactly one worker thread.
	 */
	public synchronized static Bot me()
	{
		if(me == null)
		{
			me = new Bot();
		}

		return me;
	}

	/**
	 * Daemon thread, so a waiting worker does not keep the JVM alive.
	 */
	private class BotWorkingThread extends Thread
	{
		public BotWorkingThread()
		{
			super("BotThread");

			setDaemon(true);
		}

		@Override
		public void run()
		{
			// The outer loop restarts consumption after any exception escapes handle(). The
			// failing message has already been taken off the queue, and the 5 second sleep slows
			// down repeated crashes. An interrupt during the sleep is swallowed and the loop
			// carries on.
			while(true)
			{
				try
				{
					for(;;)
					{
						BotQueueItem message = queue.take();

						Logga.Debug("Bot","Handling message");

						handle(message);
					}
				}
				catch(Exception e)
				{
					Logga.Crash(e);
				}

				try
				{
					Thread.sleep(5000);
				}
				catch(InterruptedException e)
				{
				}
			}
		}
	}

	/**
	 * Carries one event from trigger() to the worker thread; handle() reads only the message
	 * field.
	 */
	private static class BotQueueItem
	{
		public final String channel;
		public final String eventName;
		public final Serializable message;
		public final int serial;

		public BotQueueItem(String channel,String eventName,Serializable message,int serial)
		{
			this.channel = channel;
			this.eventName = eventName;
			this.message = message;
			this.serial = serial;

		}
	}

	/**
	 * Unbounded, so put() never waits for capacity; this queue is the only state shared between
	 * callers of trigger() and the worker thread.
	 */
	private BlockingQueue<BotQueueItem> queue = new LinkedBlockingQueue<BotQueueItem>();

	private Bot()
	{
		new BotWorkingThread().start();
	}

	/**
	 * Returns as soon as the event is queued, and the worker handles it later in arrival order. If
	 * the caller is interrupted during put(), the event is dropped after its stack trace is
	 * printed.
	 */
	public void trigger(String channel,String eventName,Serializable message,int serial)
	{
		BotQueueItem msg = new BotQueueItem(channel,eventName,message,serial);

		try
		{
			queue.put(msg);
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Messages of any other type are ignored without logging.
	 */
	private void handle(BotQueueItem message)
	{
		Serializable msg = message.message;

		if(msg instanceof AppMatchResource.ExternalGoal)
		{
			handleGoal((AppMatchResource.ExternalGoal)msg);
		}
	}

	/**
	 * Describes the latest playoff match, in the previous edition, of the team that corresponds to
	 * the scoring team; findOldResults fills it in. rank stays null when there is no placement.
	 */
	public static class LastEditionData
	{
		public Playoff playoff;
		public Edition edition;
		public CachedMatch match;
		public Entity opponent;
		public Team team;
		public String status;
		public Integer rank;

		/**
		 * Builds a name rooted at the edition's name with each field under its own key. roundName
		 * is the match name rendered through the cup's round_simple format. edition, playoff,
		 * match, opponent and team are all dereferenced here, so they must be set before this is
		 * called.
		 */
		public Name getName()
		{
			CompositeName name = new CompositeName(edition.getName());

			name.add("playoff", playoff.getName());
			name.add("match", match.getName());
			name.add("opponent", new Nameable(opponent).getName());
			name.add("team", team.getName());
			name.add("status", status);
			name.add("rank", rank);

			name.add("roundName",
					match.getName().format(
							edition.getCup().getFormats().format("<*'round_simple' format='source(round)'*>")));

			return name;
		}
	}

	/**
	 * Holds every value a goal comment template can refer to; getName exposes the public fields
	 * through ObjectFieldName together with some derived keys.
	 */
	public static class BotGoalData extends FieldObject
	{
		public int teamRankTotal;
		public int teamRankTotalPerMatch;
		public int teamRankCategory;
		public int teamRankCategoryPerMatch;
		public int teamRankStage;
		public int teamRankStagePerMatch;
		public int teamRankNation;
		public int teamRankNationPerMatch;
		public int playerRankTotal;
		public int playerRankTotalPerMatch;
		public int playerRankCategory;
		public int playerRankCategoryPerMatch;
		public int playerRankNation;
		public int playerRankNationPerMatch;

		public int teamMadeGoals;
		public int teamLostGoals;
		public int teamMadeGoalsInStage;
		public int teamLostGoalsInStage;
		public String teamMadeGoalsPerMatch;
		public int teamMatches;
		public int teamMatchesInStage;
		public int teamMatchesPlayed;
		public int teamMatchesPlayedInStage;
		
		public int teamGoalStreak;
		public int teamGoalStreakInMatch;
		public int playerRealGoalStreak;
		public int playerFakeGoalStreak;

		public int teamWonMatches;
		public int teamLostMatches;
		public int teamTiedMatches;
		public int teamMatchStreak;

		public int opponentWonMatches;
		public int opponentLostMatches;
		public int opponentTiedMatches;
		public int opponentMatchStreak;

		public int opponentMatchesPlayed;

		public int teamScore;
		public int opponentScore;
		public int homeScore;
		public int awayScore;
		public int playerMadeGoals;
		public int timeLeft;

		public boolean canTie;
		public boolean isInPenalties;
		public boolean isPlayoff;

		public int period;

		public double fractionLeft = 1;

		public boolean hasPlayer;

		public int matchId;
		public String scorerName;
		public int scorerNumber;

		public List<Language> languages;

		public String teamName;
		public String opponentName;
		public String cupName;
		public String arenaName;

		public Category c;

		public String teamLastMatchStatus;
		public String opponentLastMatchStatus;

		public LastEditionData lastEditionData;

		/**
		 * Reads only the first row and does not check the result of next(), so the query is
		 * expected to return one row per goal id.
		 */
		public void setGoalData(DataSet ds)
		{
			ds.next();

			teamRankTotal = ds.getInt("teamRankTotal");
			teamRankTotalPerMatch = ds.getInt("teamRankTotalPerMatch");
			teamRankCategory = ds.getInt("teamRankCategory");
			teamRankCategoryPerMatch = ds.getInt("teamRankCategoryPerMatch");
			teamRankStage = ds.getInt("teamRankStage");
			teamRankStagePerMatch = ds.getInt("teamRankStagePerMatch");
			teamRankNation = ds.getInt("teamRankNation");
			teamRankNationPerMatch = ds.getInt("teamRankNationPerMatch");
			playerRankTotal = ds.getInt("playerRankTotal");
			playerRankTotalPerMatch = ds.getInt("playerRankTotalPerMatch");
			playerRankCategory = ds.getInt("playerRankCategory");
			playerRankCategoryPerMatch = ds.getInt("playerRankCategoryPerMatch");
			playerRankNation = ds.getInt("playerRankNation");
			playerRankNationPerMatch = ds.getInt("playerRankNationPerMatch");

			teamMadeGoals = ds.getInt("teamMadeGoals");
			teamLostGoals = ds.getInt("teamLostGoals");
			teamMadeGoalsInStage = ds.getInt("teamMadeGoalsInStage");
			teamLostGoalsInStage = ds.getInt("teamLostGoalsInStage");
			teamMatches = ds.getInt("teamMatches");
			teamMatchesInStage = ds.getInt("teamMatchesInStage");
			teamMatchesPlayed = ds.getInt("teamMatchesPlayed");
			teamMatchesPlayedInStage = ds.getInt("teamMatchesPlayedInStage");

			// The +1 keeps the divisor positive for a team with no played matches. For example, 6
			// goals in 2 played matches gives 6 / 3 = 2.0, formatted as "2"; the pattern prints no
			// fraction digits and groups digits in pairs.
			teamMadeGoalsPerMatch = new DecimalFormat("#,##").format(teamMadeGoals / (teamMatchesPlayed + 1.));

			teamGoalStreak = ds.getInt("teamGoalStreak");
			teamGoalStreakInMatch = ds.getInt("teamGoalStreakInMatch");
			playerRealGoalStreak = ds.getInt("playerRealGoalStreak");
			playerFakeGoalStreak = ds.getInt("playerFakeGoalStreak");

			teamWonMatches = ds.getInt("teamWonMatches");
			teamLostMatches = ds.getInt("teamLostMatches");
			teamTiedMatches = ds.getInt("teamTiedMatches");
			teamMatchStreak = ds.getInt("teamMatchStreak");

			opponentWonMatches = ds.getInt("opponentWonMatches");
			opponentLostMatches = ds.getInt("opponentLostMatches");
			opponentTiedMatches = ds.getInt("opponentTiedMatches");
			opponentMatchStreak = ds.getInt("opponentMatchStreak");
			// Derived rather than queried, for example 3 won + 1 lost + 2 tied = 6 played.
			opponentMatchesPlayed = opponentWonMatches + opponentLostMatches + opponentTiedMatches;

			teamScore = ds.getInt("teamScore");
			opponentScore = ds.getInt("opponentScore");
			playerMadeGoals = ds.getInt("playerMadeGoals");
			// Decided from the string form of the column, so an empty or null playerMadeGoals
			// marks the goal as having no known scorer.
			hasPlayer = !Util.isNullOrEmpty(ds.getString("playerMadeGoals"));

			teamLastMatchStatus = ds.getString("teamLastMatchStatus");
			opponentLastMatchStatus = ds.getString("opponentLastMatchStatus");
		}

		/**
		 * scoreDiffUp is how far the team trails and scoreDiffDown how far it leads; for example,
		 * team 1 against opponent 3 gives up = 2 and down = -2. c must already be set, as
		 * handleGoal does, and lastEdition appears only when findOldResults found data.
		 */
		public Name getName()
		{
			CompositeName name = new CompositeName(new ObjectFieldName(this));

			name.add("scoreDiffUp", opponentScore - teamScore);
			name.add("scoreDiffDown", teamScore - opponentScore);

			name.add("category",c.getName());

			if(lastEditionData != null)
				name.add("lastEdition",lastEditionData.getName());

			return name;
		}

		public String format(String string)
		{
			return getName().format(string);
		}
	}

	/**
	 * setGoalData must run first, because homeScore, awayScore and the findOldResults decision all
	 * read values that come from the query.
	 */
	private void handleGoal(AppMatchResource.ExternalGoal goal)
	{
		BotGoalData data = new BotGoalData();

		data.matchId = goal.matchId;
		data.scorerName = goal.scorerName;
		data.scorerNumber = goal.scorerShirtNr;

		data.setGoalData(getGoalData.runQuery(goal.id));

		Match match = EntityFactory.get(data.matchId, MatchImpl.class);
		CachedMatch cmatch = MatchCache.me().getMatch(data.matchId);
		Cup cup = EntityFactory.get(cmatch.getCupId(),CupImpl.class);
		Team home = EntityFactory.get(cmatch.getHomeId(),TeamImpl.class);
		Team away = EntityFactory.get(cmatch.getAwayId(),TeamImpl.class);

		data.isInPenalties = match.isPenalties();
		data.canTie = cmatch.canTie() && !cmatch.isPlayoff();
		data.isPlayoff = cmatch.isPlayoff();
		data.languages = cup.getLanguages();

		String formatHome = "";
		String formatAway = "";

		// If both teams' clubs have the same name, the team_simple format is used; otherwise the
		// plain home and away names are used.
		if(Util.equals(home.getRegClub().getNameClub(),away.getRegClub().getNameClub()))
		{
			formatHome = cup.getFormats().format("<*'team_simple' format='source(home)'*>");
			formatAway = cup.getFormats().format("<*'team_simple' format='source(away)'*>");
		}
		else
		{
			formatHome = cup.getFormats().format("<'home.name'>");
			formatAway = cup.getFormats().format("<'away.name'>");
		}

		String formatArena = cup.getFormats().format("<*'arena_simple' format='source(arena)'*>");

		data.arenaName = cmatch.getName().format(formatArena);
		data.cupName = cup.getNameString();
		// teamName is the scoring side and opponentName the other side. If actor is neither home
		// nor away, both names fall back to the home team.
		data.teamName = goal.actor == Goal.Actor.away ? cmatch.getName().format(formatAway) : cmatch.getName().format(formatHome);
		data.opponentName = goal.actor == Goal.Actor.home ? cmatch.getName().format(formatAway) : cmatch.getName().format(formatHome);
		// Maps the scorer's view back to the home/away view, so an away goal with teamScore 2 and
		// opponentScore 1 gives home 1 and away 2.
		data.homeScore = goal.actor == Goal.Actor.home ? data.teamScore : data.opponentScore;
		data.awayScore = goal.actor == Goal.Actor.away ? data.teamScore : data.opponentScore;

		data.c = EntityFactory.get(cmatch.getCategoryId(),CategoryImpl.class);

		// Previous-edition data is looked up only when the team has played no match in the current
		// stage; any actor other than home selects the away team.
		if(data.teamMatchesPlayedInStage == 0)
			findOldResults(data,cmatch.getEdition(),goal.actor == Goal.Actor.home ? home : away);

		Logga.Debug("Bot",""+data);

		// Allows up to 20 attempts, calling findGoalMessage afresh each time. The loop stops early
		// only once a comment has been created and pushed.
		for(int i = 0;i < 20;i++)
		{
			BotGoalCommentTemplate message = BotMessageUtil.findGoalMessage(data);

			// In this branch comments are rendered and printed to stdout but never pushed, and all
			// 20 iterations run.
			if(Context.getContext().isDeveloperContext() || cmatch.getLastEvent().getState() != LastEvent.States.alive || match.isFinished())
			{
				if(message == null)
					continue;

				HashListMap<Integer,String> comment = new HashListMap<>();
				message.getComment(data,comment);

				System.out.println(comment);

				continue;
			}

			if(message != null)
			{
				BotComment bc = message.create(data, cup.getBotCommentScheme());

				if(bc != null)
				{
					// The comment is stamped 4000 ms after the goal's relative time, and the Date
					// returned by the goal entity is shifted in place.
					Date date = EntityFactory.get(goal.id,GoalImpl.class).getRelativeTime();

					date.setTime(date.getTime() + 4000);

					bc.setRelativeTime(date);

					PusherManager.pushEvent(bc);

					break;
				}
			}
		}
	}

	/**
	 * Returns without changing data at each missing step: no previous edition, no corresponding
	 * team, no latest match, or a division that is not a playoff.
	 */
	private void findOldResults(BotGoalData data,Edition edition,Team team)
	{
		if(edition.getPrevious() == null)
			return;

		List<Team> teams = team.getCorrespondingTeam(edition.getPrevious());

		if(teams.isEmpty())
			return;

		// Only the first team in TeamResultComparator order is used.
		Collections.sort(teams,new TeamResultComparator());

		Team t = teams.get(0);

		CachedMatch cm = MatchCache.me().getLatestTeamMatch(t.getId(),true);

		if(cm == null)
			return;

		Match m = cm.getMatch();

		Division div = DivisionImpl.SQL.getEntity(cm.getDivisionId());

		// The instanceof test already rejects null, since instanceof is false for null.
		if(div instanceof Playoff == false || div == null)
			return;

		Playoff playoff = (Playoff)div;
		new CompositeName();
		cm.getActor(t.getId());

		LastEditionData eData = new LastEditionData();

		eData.playoff = playoff;
		eData.edition = edition.getPrevious();
		eData.match = cm;
		// The opponent is the away team when t played at home, otherwise the home team.
		eData.opponent = cm.getHomeId() == t.getId() ? m.getAwayTeam() : m.getHomeTeam();
		eData.team = t;
		eData.status = cm.getResultState(t.getId());

		// The placement is looked up for the current team rather than for t; getSecond() supplies
		// the rank.
		if(MatchCache.me().getTeamPlacement(team) != null)
		{
			eData.rank = MatchCache.me().getTeamPlacement(team).getSecond();
		}

		data.lastEditionData = eData;
	}
}
