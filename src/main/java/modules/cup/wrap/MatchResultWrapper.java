/*
 * Reads and rewrites the score of one match, where the score is the sum of goal entities for each
 * side. Once the match is finished, reads use stored totals from the cash tables; before that they
 * sum the live goal rows. All queries are cached under the results taint. Writes run as tasks
 * through TaskManager: SetGoalCountTask moves a side's goal rows to a target count, and
 * SetScorersTask reassigns goal values to named players. finishMatch sets a final score, marks the
 * match finished and clears the cup's cached results. Changes are then announced by
 * notifyMatchResult to the push, SolidTango and Streamify channels.
 */
package modules.cup.wrap;

import common.HashListMap;
import common.Util;
import common.Util.Converter;
import common.cache.CacheKey;
import common.cache.CacheManager;
import common.cache.Cached;
import common.cache.Taints;
import common.pusher.PusherManager;
import common.solidtango.SolidTangoQueue;
import common.streamify.StreamifyQueue;
import common.task.BooleanResult;
import common.task.Local;
import common.task.LocalWhenDeveloping;
import common.task.MapResult;
import common.task.Task;
import common.task.TaskListener;
import common.task.TaskManager;
import common.task.TaskResult;

import db.DataSet;
import db.Filter;
import db.Query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import modules.EntityFactory;
import modules.cup.iface.ActorEvent;
import modules.cup.iface.Cup;
import modules.cup.iface.Match;
import modules.cup.iface.Player;
import modules.cup.iface.RuleTemplate;
import modules.cup.iface.Team;
import modules.cup.impl.ActorEventImpl;
import modules.cup.impl.MatchImpl;
import modules.cup.impl.PlayerImpl;
import modules.cup.results.iface.Goal;
import modules.cup.results.iface.Goal.Actor;
import modules.cup.results.impl.GoalImpl;
import modules.cup.results.impl.Start;
import modules.web.tools.StatisticsTool;
import modules.web.tools.StatisticsTool.PlayerStatistic;

public class MatchResultWrapper
{
	/**
	 * COALESCE turns a match or role with no stored row into 0, so callers never see a null total.
	 */
	@Cached (Taints.results)
	private static final Query getResultFromCache =
			new Query(MatchResultWrapper.class, 0,
					"SELECT COALESCE(sum(goals),0) FROM cash.matchResults WHERE matchId = %d AND role = '%s'\n");

	/**
	 * Sums goal values per actor, giving one row for each side that has goals.
	 */
	@Cached (Taints.results)
	@Filter ("actor=%s")
	private static final Query getResultForReal =
			new Query(MatchResultWrapper.class, 1,
					"SELECT COALESCE(SUM(value),0), actor FROM cm.entityView_goals WHERE matchId = %d GROUP BY actor \n--H?mta riktiga (live) resultat\n");

	@Cached (Taints.results)
	private static final Query getPeriodResultFromCache =
			new Query(MatchResultWrapper.class, 4,
					"SELECT COALESCE(sum(goals),0) FROM cash.periodResults WHERE matchId = %d AND role = '%s' AND period = %d\n");

	/**
	 * COALESCE also yields 0 when periodsWon is null in the stored row.
	 */
	@Cached (Taints.results)
	private static final Query getPeriodsWon =
			new Query(MatchResultWrapper.class, 48347576,
					"SELECT COALESCE(periodsWon,0) FROM cash.matchResults WHERE matchId = %d AND role = '%s'");

	@Cached (Taints.results)
	private static final Query getPeriodResultForReal =
			new Query(MatchResultWrapper.class, 5,
					"SELECT COALESCE(SUM(value),0) FROM cm.entityView_goals WHERE matchId = %d AND actor = '%s' AND period = %d \n--H?mta riktiga (live) resultat\n");

	/**
	 * Only positive-valued goals are returned, ordered by value, so the largest goal comes last;
	 * setResult trims scores from that end.
	 */
	@Cached (Taints.results)
	private static final Query getGoals =
			new Query(MatchResultWrapper.class, 6,
					"SELECT * FROM cm.entityView_goals WHERE matchId = %d AND actor = '%s' AND value > 0 ORDER by value");

	/**
	 * The period argument is used twice; passing -1 makes "%d = -1" true and returns the side's
	 * goals from every period, ordered by time.
	 */
	@Cached (Taints.results)
	private static final Query getGoalsWithPeriod =
			new Query(MatchResultWrapper.class, 7,
					"SELECT *  FROM cm.entityView_goals WHERE matchId = %d AND actor = '%s' AND (period = %d OR %d = -1) ORDER BY time ASC");

	/**
	 * Gives one row per player and side with that player's summed value in one period, highest
	 * first. The join on playerId leaves out goals that have no player.
	 */
	@Cached (Taints.results)
	private final static Query query_getPlayerGoals_byMatch =
			new Query(MatchResultWrapper.class, 8,
					"SELECT players.*, goals.actor, sum(goals.value) AS totalPoints " +
							"\tFROM cm.entityView_goals AS goals, cm.players " +
							"\tWHERE goals.matchId = %d " +
							"\t\tAND goals.playerId = players.id " +
							"\t\tAND goals.period = %d " +
							"\tGROUP BY players.id, goals.actor" +
							"\tORDER BY totalPoints DESC");

	/**
	 * Null when built from an id only; getMatch loads it on first use.
	 */
	private Match match;
	private int matchId;

	/**
	 * Brings one side's goal rows, in one period or in all periods when period is -1, to a target
	 * total, and notifies only if something changed.
	 */
	@LocalWhenDeveloping
	private static class SetGoalCountTask extends Task
	{
		private static final long serialVersionUID = 6872826736962769660L;

		private Match match;
		private Actor actor;
		private int period;
		private int goals;

		public SetGoalCountTask(Match match, Actor actor, int period, int goals)
		{
			this.match = match;
			this.actor = actor;
			this.period = period;
			this.goals = goals;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception
		{
			List<Goal> gs = MatchResultWrapper.getGoalsWithPeriod
					.getEntities(Goal.class, match, actor, period, period);

			// The current total comes from the match's cached view; period -1 compares against the
			// whole-match total.
			CachedMatch cm = match.getCachedMatch();
			int result = 0;
			if (period == -1)
				result = cm.getResult(actor);
			else
				result = cm.getResult(actor, period);

			// Nothing changes and nothing is notified when the total already matches.
			if (result == goals)
				return null;

			// With no goal rows, a single goal carries the whole target. Period -1 is stored as
			// period 0 through Math.max.
			if (gs.size() == 0)
			{
				Goal goal = EntityFactory.construct(GoalImpl.class, actor, Math.max(0, period), match);
				goal.setValue(goals);
				MatchResultWrapper.initGoal(match, goal, Math.max(0, period));
				gs.add(goal);
			}
			else if (goals == 0)
			{
				for (Goal g : gs)
					g.remove();
			}
			else if (gs.size() == 1)
			{
				Goal g = gs.get(0);
				g.setValue(goals);
			}
			else
			{
				// Otherwise raising adds one-point goals, and lowering trims from the latest goal
				// backwards. Example: goals 2, 1, 3 (total 6) with target 2: the 3 is not above 4,
				// so it is removed, leaving 3. The 1 is not above 1, so it is removed too, leaving
				// 2.
				for (; result < goals; result++)
				{
					Goal goal = EntityFactory.construct(GoalImpl.class, actor, Math.max(0, period), match);
					goal.setValue(1);
					MatchResultWrapper.initGoal(match, goal, Math.max(0, period));
				}
				while (result > goals)
				{
					Goal g = gs.get(gs.size() - 1);
					if (g.getValue() > result - goals)
					{
						int change = Math.min(result - goals, g.getValue());
						g.setValue(g.getValue() - change);
						result -= change;
					}
					else
					{
						result -= g.getValue();
						g.remove();
						gs.remove(g);
					}
				}
			}
			MatchResultWrapper.notifyMatchResult(match);
			return null;
		}
	}

	public MatchResultWrapper(Match match)
	{
		this.match = match;
		this.matchId = match.getId();
	}

	public MatchResultWrapper(int matchId)
	{
		this.matchId = matchId;
	}

	/**
	 * Lazily loads the match by id and keeps it for later calls.
	 */
	private Match getMatch()
	{
		if (match == null)
			match = (Match) MatchImpl.SQL.getEntity(matchId);
		return match;
	}

	/**
	 * A finished match reads its stored total; an unfinished one sums live goals.
	 */
	public int getResult(Actor actor)
	{
		if (isFinished())
			return getResultFromCache.getIntValue(matchId, actor);
		else
			return getResultForReal.getIntValue(actor, matchId);
	}

	public int getResult(String actor)
	{
		return getResult(Actor.valueOf(actor));
	}

	public int getResult(Actor actor, int period)
	{
		if (isFinished())
			return getPeriodResultFromCache.getIntValue(matchId, actor, period);
		else
			return getPeriodResultForReal.getIntValue(matchId, actor, period);
	}

	/**
	 * Returns null for a draw and for any unfinished match, whatever the current score.
	 */
	public Actor getWinner()
	{
		int home = getResult(Actor.home);
		int away = getResult(Actor.away);

		if (home == away || !isFinished())
			return null;

		if (home > away)
			return Actor.home;
		else
			return Actor.away;
	}

	public boolean isFinished()
	{
		return getMatch().isFinished();
	}

	/**
	 * A match is simple when its rule template does not track individual goals.
	 */
	public boolean isSimple()
	{
		RuleTemplate rt = getMatch().getRound().getDivision().getLocalCategory().getRuleTemplate();
		if (!rt.getIndividualGoals())
			return true;
		return false;
	}

	public List<Goal> getGoals(final Actor actor)
	{
		return getGoals.getEntities(Goal.class, matchId, actor);
	}

	/**
	 * The converter returns null for goals from other periods so that filterList leaves them out.
	 */
	public List<Goal> getGoals(Actor actor, final int period)
	{
		return Util.filterList(getGoals.getEntities(Goal.class, matchId, actor), new Converter<Goal, Goal>()
		{
			@Override
			public Goal convert(Goal s)
			{
				if (s.getPeriod() == period)
					return s;
				return null;
			}
		});
	}

	public int getPeriodsWon(Actor actor)
	{
		return getPeriodsWon.getIntValue(matchId, actor);
	}

	/**
	 * Ready only when both sides are Team instances.
	 */
	public boolean isReady()
	{
		return (getMatch().getAwayTeam() instanceof Team) && (getMatch().getHomeTeam() instanceof Team);
	}

	/**
	 * Runs GetScorersTask. When allPlayers is set, it then adds a zero-point entry for every
	 * listed player of each side who is not already present, matched by id.
	 */
	public Map<Actor, List<PlayerStatistic>> getScorers(int period, boolean allPlayers)
	{
		MapResult<Actor, List<PlayerStatistic>> result =
				(MapResult<Actor, List<PlayerStatistic>>) TaskManager.me().run(new GetScorersTask(match, period, allPlayers));
		if (allPlayers)
		{
			List<Player> players = PlayerImpl.getPlayers(match, Actor.home);
			Map<Actor, List<PlayerStatistic>> map = result.getMap();
			List<PlayerStatistic> homestats = map.get(Actor.home);
			for (Player p : players)
			{
				boolean contains = false;
				for (PlayerStatistic ps : homestats)
					if (ps.player.getId() == p.getId())
						contains = true;
				if (!contains)
					homestats.add(new PlayerStatistic(p, 0, 0));
			}
			players = PlayerImpl.getPlayers(match, Actor.away);
			List<PlayerStatistic> awaystat = map.get(Actor.away);
			for (Player p : players)
			{
				boolean contains = false;
				for (PlayerStatistic ps : awaystat)
					if (ps.player.getId() == p.getId())
						contains = true;
				if (!contains)
					awaystat.add(new PlayerStatistic(p, 0, 0));
			}
		}
		return result.getMap();
	}

	/**
	 * Builds the per-side scorer lists for one period from the grouped goal query, optionally
	 * merged with StatisticsTool's player list for the match.
	 */
	@Local
	public static class GetScorersTask extends Task
	{
		private static final long serialVersionUID = 7469294508227956836L;

		private Match match;
		private int period;
		private boolean allPlayers;

		public GetScorersTask(Match match, int period, boolean allPlayers)
		{
			this.match = match;
			this.period = period;
			this.allPlayers = allPlayers;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception
		{
			DataSet ds = query_getPlayerGoals_byMatch.runQuery(match, period);

			StatisticsTool stat = new StatisticsTool(match.getEdition(), match.getSubcup());

			HashListMap<Actor, PlayerStatistic> players = new HashListMap<Actor, PlayerStatistic>();
			HashListMap<Actor, PlayerStatistic> all = new HashListMap<Actor, PlayerStatistic>();

			if (allPlayers)
			{
				// StatisticsTool keys its lists by the strings "home" and "away"; a missing side
				// becomes an empty list.
				Map<String, List<PlayerStatistic>> map = stat.getPlayerGoalsForMatch(match.getId());
				all.addAll(Actor.home, Util.coalesce(map.get("home"), new ArrayList<StatisticsTool.PlayerStatistic>()));
				all.addAll(Actor.away, Util.coalesce(map.get("away"), new ArrayList<StatisticsTool.PlayerStatistic>()));
			}

			while (ds.next())
			{
				Player player = (Player) ds.getEntity();
				int totalPoints = ds.getInt("totalPoints");

				PlayerStatistic playerstat = new PlayerStatistic(player, totalPoints, 0);
				playerstat.actor = ds.getString("actor");
				players.add(Actor.valueOf(playerstat.actor), playerstat);

				// Removing the scorer from all keeps a player from appearing twice; the match
				// depends on PlayerStatistic equality.
				all.remove(Actor.valueOf(playerstat.actor), playerstat);
			}
			// Players left in all are appended after the actual scorers.
			players.addAll(Actor.home, all.get(Actor.home));
			players.addAll(Actor.away, all.get(Actor.away));

			return new MapResult<Actor, List<PlayerStatistic>>(players);
		}
	}

	public void setScorers(int period, Map<Actor, List<PlayerStatistic>> scorers)
	{
		setScorers(period, Actor.home, scorers.get(Actor.home));
		setScorers(period, Actor.away, scorers.get(Actor.away));
	}

	/**
	 * scoreChanged is true only when the scorers needed more points than the unassigned goals
	 * could supply, so new goals raised the side's total. Only in that case is the finished state
	 * set again and pushed.
	 */
	public void setScorers(int period, Actor actor, List<PlayerStatistic> scorers)
	{
		BooleanResult scoreChanged =
				(BooleanResult) TaskManager.me().run(new SetScorersTask(match, actor, period, scorers));
		if (scoreChanged.getResult())
		{
			match.setFinished(false);
			match.setFinished(true);
			PusherManager.pushMatchFinishedChange(match.getId(), match.isFinished());
		}
	}

	/**
	 * Reassigns one side's goals in one period so each listed player ends up with exactly their
	 * total. Goals are split, unassigned or removed as needed.
	 */
	@LocalWhenDeveloping
	public static class SetScorersTask extends Task
	{
		private static final long serialVersionUID = 8798088580560742124L;

		private Match match;
		private Actor actor;
		private int period;
		private List<PlayerStatistic> scorers;

		public SetScorersTask(Match match, Actor actor, int period, List<PlayerStatistic> scorers)
		{
			this.match = match;
			this.actor = actor;
			this.period = period;
			this.scorers = scorers;
		}

		@Override
		public TaskResult run(TaskListener listener) throws Exception
		{
			List<Goal> goals = new MatchResultWrapper(match).getGoals(actor, period);
			boolean scoreChanged = false;

			Map<Player, Integer> map = new HashMap<Player, Integer>();
			Map<Player, PlayerStatistic> map2 = new HashMap<Player, PlayerStatistic>();
			// Only players with positive totals are kept. map holds the points still to assign and
			// map2 keeps the entry for its shirt number.
			for (PlayerStatistic scorer : scorers)
			{
				if (scorer.totalPoints > 0)
				{
					map.put(scorer.player, scorer.totalPoints);
					map2.put(scorer.player, scorer);
				}
			}

			// The loop walks a copy because split-off goals are appended to goals while iterating.
			for (Goal goal : new ArrayList<Goal>(goals))
			{
				Player scorer = goal.getScorer();
				// Goals without a scorer are left for the assignment pass below.
				if (scorer == null)
					;
				else if (!map.containsKey(scorer))
					goal.setScorer(null);
				else
				{ // It's in the list
					// A goal worth more than its player's target is cut to the target, and the
					// excess becomes a new unassigned goal. Example: target 2 with a goal worth 3
					// gives a goal of 2 plus a free goal of 1.
					int goalValue = goal.getValue();
					if (goalValue > map.get(scorer))
					{ // Goal value is too large!!
						int diff = goalValue - map.get(scorer);
						goal.setValue(map.get(scorer));
						Goal g = EntityFactory.construct(GoalImpl.class, actor, Math.max(0, period), match);
						g.setValue(diff);
						g.setRelativeTime(new Date(0));
						goals.add(g);
						map.remove(scorer);
					}
					else if (goalValue == map.get(scorer))
						map.remove(scorer);
					else
						map.put(scorer, map.get(scorer) - goalValue);
				}
			}

			// Sort goals by period
			Collections.sort(goals, new Comparator<Goal>()
			{
				@Override
				public int compare(Goal o1, Goal o2)
				{
					return o1.getPeriod() - o2.getPeriod();
				}
			});

			// One iterator is shared across all players, so each unassigned goal is consumed at
			// most once.
			Iterator<Goal> goalIterator = goals.iterator();
			Goal goal = null;

			// Each player's remaining points are taken from unassigned goals. A larger goal is
			// reduced; a smaller or equal one is removed and its whole value used. Example: 3
			// points against a free goal of 2 removes that goal, takes 2, and the last point has
			// no source, so scoreChanged is set.
			for (Player scorer : map.keySet())
			{
				int value = map.get(scorer);
				while (value > 0)
				{
					// Take the next goal without a scorer
					while (goal == null && goalIterator.hasNext())
					{
						Goal g = goalIterator.next();
						if (!g.hasScorer())
						{
							goal = g;
						}
					}

					int avaliable = 0;
					if (goal == null)
					{
						avaliable = value;
						scoreChanged = true;
						value = 0;
					}
					else
					{
						if (goal.getValue() > value)
						{
							goal.setValue(goal.getValue() - value);
							avaliable = value;
							value = 0;
						}
						else
						{
							avaliable = goal.getValue();
							goal.remove();
							goal = null;
							value = value - avaliable;
						}
					}
					// Every consumed point becomes a one-point goal with the scorer and shirt
					// number, at relative time zero.
					for (int i = 0; i < avaliable; i++)
					{
						Goal g = EntityFactory.construct(GoalImpl.class, actor, Math.max(0, period), match);
						g.setValue(1);
						g.setScorerNumber(map2.get(scorer).getShirtNbr());
						g.setScorer(scorer);
						g.setRelativeTime(new Date(0));
					}
				}
			}

			MatchResultWrapper.notifyMatchResult(match);

			return new BooleanResult(scoreChanged);
		}
	}

	public void setGoalCount(int goals, Actor actor, int period)
	{
		TaskManager.me().run(
				new SetGoalCountTask(match, actor, period, goals));
	}

	/**
	 * Only scheduled matches get a time: the start of the goal's period, or time zero when that
	 * period has no start.
	 */
	private static void initGoal(Match match, Goal goal, int period)
	{
		MatchTimeWrapper mtw = new MatchTimeWrapper(match);
		if (mtw.isScheduled())
		{
			Start start = mtw.getPeriodStart(period);
			if (start == null)
			{
				goal.setRelativeTime(new Date(0));
			}
			else
				goal.setRelativeTime(start.getRelativeTime());
		}
	}

	public List<ActorEvent> getEvents(Actor actor)
	{
		return null;
	}

	public boolean hasEvent(Actor actor, int shirtNbr, Class<? extends ActorEventImpl> eventClass)
	{
		return false;
	}

	/**
	 * Moves each side's goal rows to the given score in period 0. A side with no goals gets one
	 * goal holding the whole score, and a single goal is rewritten. With several goals, one-point
	 * goals are added up to the score. Each change is pushed as an event.
	 */
	private void setResult(int hs, int as, boolean shouldLowerScore)
	{
		int home = getResult(Actor.home), away = getResult(Actor.away);

		if (hs != home)
		{
			if (home == 0)
			{
				// if no goal exist - create goal
				Goal g = EntityFactory.construct(GoalImpl.class, "home", 0, match);
				g.setValue(hs);
				g.setRelativeTime(new Date(0));
				PusherManager.pushEvent(g);
			}
			else
			{
				List<Goal> goals = getGoals(Actor.home);
				if (goals.size() == 1)
				{
					// if only one goal exist - modify it
					goals.get(0).setValue(hs);
					home = hs;
					PusherManager.pushEvent(goals.get(0));
				}
				else
				{
					// if more exist - add single goals up to the new score
					for (int i = home; i < hs; ++i)
					{
						Goal g = EntityFactory.construct(GoalImpl.class, "home", 0, match);
						g.setValue(1);
						g.setRelativeTime(new Date(0));
						PusherManager.pushEvent(g);
					}

					home = Math.max(home, hs);
				}

				int i = hs;

				// Lowering trims from the largest goal, since getGoals orders by value. Example:
				// goals 1, 1, 3 (total 5) and hs 2: the 3 becomes max(0, 3 - 3) = 0 and i reaches
				// 5. A goal set to 0 stays stored but drops out of getGoals, which needs value
				// above 0.
				if (shouldLowerScore)
				{
					while (i < home)
					{
						Goal g;
						int oldValue, newValue;
						g = goals.get(goals.size() - 1);
						oldValue = g.getValue();
						newValue = Math.max(0, oldValue - (home - i));
						i += (oldValue - newValue);
						goals.remove(goals.size() - 1).setValue(newValue);
						PusherManager.pushEvent(g);
					}
				}
			}
		}

		// Same steps as the home side, applied to the away score.
		if (as != away)
		{
			if (away == 0)
			{
				// if no goal exist - create goal
				Goal g = EntityFactory.construct(GoalImpl.class, "away", 0, match);
				g.setValue(as);
				g.setRelativeTime(new Date(0));
				PusherManager.pushEvent(g);
			}
			else
			{
				List<Goal> goals = getGoals(Actor.away);
				if (goals.size() == 1)
				{
					// if only one goal exist - modify it
					goals.get(0).setValue(as);
					away = as;
					PusherManager.pushEvent(goals.get(0));
				}
				else
				{
					// if more exist - add single goals up to the new score
					for (int i = away; i < as; ++i)
					{
						Goal g = EntityFactory.construct(GoalImpl.class, "away", 0, match);
						g.setValue(1);
						g.setRelativeTime(new Date(0));
						PusherManager.pushEvent(g);
					}

					away = Math.max(away, as);
				}

				int i = as;

				if (shouldLowerScore)
				{
					while (i < away)
					{
						Goal g;
						int oldValue, newValue;
						g = goals.get(goals.size() - 1);
						oldValue = g.getValue();
						newValue = Math.max(0, oldValue - (away - i));
						i += (oldValue - newValue);
						goals.remove(goals.size() - 1).setValue(newValue);
						PusherManager.pushEvent(g);
					}
				}
			}
		}
	}

	public void finishMatch(int hs, int as, Boolean walkover)
	{
		// Treats the match as already finished, so scores may be lowered.
		finishMatch(hs, as, walkover, true);
	}

	public void finishMatch(int hs, int as, Boolean walkover, boolean wasFinished)
	{
		Cup cup = match.getEdition().getCup();

		// Lowering is allowed when the match was finished or the sport is not basket. Otherwise
		// setResult can only raise scores.
		boolean shouldLowerScore = wasFinished || !match.getSubcup().getSport().isBasket();
		setResult(hs, as, shouldLowerScore);

		if (walkover != null)
			match.setWalkover(walkover);

		match.setFinished(true);

		// Clearing the cup's results cache and this match's cache comes before notifyMatchResult,
		// whose getResult calls go through the results-tainted queries.
		CacheManager.me().broadcastClear(new CacheKey(cup.getId(), Taints.results));
		CacheManager.me().broadcastClear(new CacheKey(cup.getId(), Taints.match_id, match.getId()));

		notifyMatchResult(match);
	}

	/**
	 * Finishes the match without touching its goals.
	 */
	public void finishMatch(Boolean walkover)
	{
		Cup cup = match.getEdition().getCup();
		if (walkover != null)
			match.setWalkover(walkover);
		match.setFinished(true);

		CacheManager.me().broadcastClear(new CacheKey(cup.getId(), Taints.results));
		CacheManager.me().broadcastClear(new CacheKey(cup.getId(), Taints.match_id, match.getId()));

		notifyMatchResult(match);
	}

	/**
	 * Reads both totals through a new wrapper, then notifies.
	 */
	private static void notifyMatchResult(Match match)
	{
		MatchResultWrapper mrw = new MatchResultWrapper(match);
		notifyMatchResult(match, mrw.getResult(Actor.home), mrw.getResult(Actor.away));
	}

	private static void notifyMatchResult(Match match, int hs, int as)
	{
		// Always pushes finished as true, whatever the match's flag holds, then sends the score to
		// both result queues.
		PusherManager.pushMatchFinishedChange(match.getId(), true);
		SolidTangoQueue.result(match.getEdition().getCup(), match, hs, as);
		StreamifyQueue.result(match.getEdition().getCup(), match, hs, as);
	}
}
