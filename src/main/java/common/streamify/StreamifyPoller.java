/*
 * Keeps one worker thread per arena and edition that has a stream today, and has those workers
 * start or stop recordings as matches come and go. The constructor starts a daemon master thread;
 * every 60 seconds it queries today's arenas for the configured cups, keeps those with a stream,
 * and passes them to refreshWorkers. That method reconciles the arenaPollers map, which is guarded
 * by synchronizing on the map itself. Each worker runs check every 10 seconds, and check hands
 * start and stop requests to StreamifyQueue.
 */
package common.streamify;

import common.Util;
import common.cache.Cached;
import common.cache.Taints;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.EntityFactory;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;
import modules.cup.impl.EditionImpl;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchCache;
import modules.schedule.iface.Arena;
import modules.web.website.iface.Video;
import modules.web.website.impl.StreamifyStreamImpl;

import org.apache.commons.lang.StringUtils;

public class StreamifyPoller
{
	/**
	 * Takes year, month, day and the cup id list from Streamify.getCups(), and returns one arena
	 * row per distinct arena and edition pair playing today, with editionId attached.
	 */
	@Cached({Taints.general, Taints.match})
	private static Query query_arenas = new Query(StreamifyPoller.class, 0, "" +
			"WITH arenaIds AS (\r\n" +
			"SELECT DISTINCT matches.arenaId, matches.editionId FROM cash.matches, cm.cups\r\n" + 
			"	WHERE (year,month,day) = (%d, %d, %d)\r\n" + 
			"	AND cupid=cups.id AND cups.id IN (%s)\r\n)\r\n" +
			"SELECT a.*, arenaIds.editionId FROM sched.entityview_arenas AS a, arenaIds " +
			" WHERE a.id = arenaIds.arenaId");

	@Cached(Taints.match)
	private static Query query_findLatestMatchBefore = new Query(StreamifyPoller.class, 1,
			"SELECT * FROM cash.matches " +
			"WHERE arenaId = %d AND (year,month,day) = (%d,%d,%d) " +
			"AND startTime < %d " +
			"ORDER BY startTime DESC " +
			"LIMIT 1");
	
	/**
	 * Key of arenaPollers. Equality covers both the arena and the edition, so one arena used by
	 * two editions gets two workers. A freshly built instance from each poll also finds the worker
	 * already stored under an equal key.
	 */
	public static class ArenaEdition
	{
		Arena arena;
		
		int editionId;
		
		public ArenaEdition(Arena arena, int editionId)
		{
			this.arena = arena;
			this.editionId = editionId;
		}

		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + ((arena == null) ? 0 : arena.hashCode());
			result = prime * result + editionId;
			return result;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ArenaEdition other = (ArenaEdition) obj;
			if (arena == null)
			{
				if (other.arena != null)
					return false;
			}
			else if (!arena.equals(other.arena))
				return false;
			if (editionId != other.editionId)
				return false;
			return true;
		}
	}
	
	private static List<ArenaEdition> getArenas()
	{
		Calendar cal = Calendar.getInstance();
		
		// Calendar months are zero-based, so March reads as 2 and is passed to the query as 3.
		DataSet ds = query_arenas.runQuery(
			cal.get(Calendar.YEAR),
			cal.get(Calendar.MONTH) + 1,
			cal.get(Calendar.DAY_OF_MONTH),
			Streamify.getCups());
		
		List<ArenaEdition> arenaEditions = new ArrayList<ArenaEdition>();
		
		while (ds.next())
		{
			arenaEditions.add(new ArenaEdition(ds.<Arena>getEntity(), ds.getInt("editionId")));
		}
		
		return arenaEditions;
	}
	
	private class StreamifyPollerThread extends Thread
	{
		public StreamifyPollerThread()
		{
			super("StreamifyPollerThread");
			setDaemon(true);
		}
		
		@Override
		public void run()
		{
			while (true)
			{
				// The master loop never ends; as a daemon thread it does not keep the JVM alive.
				List<ArenaEdition> arenas = StreamifyPoller.getArenas();
				List<ArenaEdition> filtered = new ArrayList<ArenaEdition>();
				
				for (ArenaEdition a : arenas)
				{
					if (StreamifyStreamImpl.hasStream(a.arena, a.editionId))
						filtered.add(a);
					
				}
				
				refreshWorkers(filtered);
				
				try
				{
					Thread.sleep(60 * 1000);
				}
				catch (InterruptedException e)
				{
				}
			}
		}
	};
	
	private StreamifyPollerThread pollerThread = new StreamifyPollerThread();
	
	private Map<ArenaEdition, StreamifyArenaPollerThread> arenaPollers = new HashMap<ArenaEdition, StreamifyArenaPollerThread>();
	
	public StreamifyPoller()
	{
		pollerThread.start();
	}
	
	/**
	 * Starts with every existing key as a removal candidate and strikes each one still present.
	 * Example: workers for {A, B} and a new list {B, C} start C, inactivate A and leave B running.
	 * A duplicate in the list starts only one thread, because of the containsKey test.
	 */
	public void refreshWorkers(List<ArenaEdition> arenas)
	{
		synchronized(arenaPollers)
		{
			Set<ArenaEdition> toBeRemoved = new HashSet<ArenaEdition>(arenaPollers.keySet());
			
			for (ArenaEdition a : arenas)
			{
				toBeRemoved.remove(a);
	
				if (!arenaPollers.containsKey(a))
				{
					StreamifyArenaPollerThread t = new StreamifyArenaPollerThread(a);
					arenaPollers.put(a, t);
					t.start();
				}						
			}
	
			for (ArenaEdition a : toBeRemoved)
			{
				StreamifyArenaPollerThread t = arenaPollers.remove(a);
				// The worker is not interrupted; it stops the next time it tests its flag.
				t.inactivate();
			}
		}
	}
	
	private class StreamifyArenaPollerThread extends Thread
	{
		/**
		 * Read only between cycles, so an inactivated worker finishes its current check and sleep
		 * before exiting.
		 */
		private boolean active;
		
		private ArenaEdition arena;

		public StreamifyArenaPollerThread(ArenaEdition a)
		{
			// The thread name is the arena name rendered with the cup's 'arena_simple' format.
			super("StreamifyArenaPollerThread_"+a.arena.getName().format(a.arena.getCup().getFormats().format("<*'arena_simple'*>")));
			arena = a;
			active = true;
		}
		
		public void inactivate()
		{
			active = false;
		}
		
		@Override
		public void run()
		{
			while (active)
			{   
				try
				{
					check(arena);
					Thread.sleep(10 * 1000);
				} 
				catch (InterruptedException e)
				{
				}
			}
		}		
	}
	
	private static void check(ArenaEdition arena)
	{   	
		long now = System.currentTimeMillis();
		
		System.err.println("StreamifuyPoller.check");
		
		// Tests the stream again, because it may have been removed since the last master poll,
		// which is up to 60 seconds old.
		if (StreamifyStreamImpl.hasStream(arena.arena, arena.editionId))
		{
			Edition edition = EntityFactory.get(arena.editionId, EditionImpl.class);
			
			Cup cup = edition.getCup();
	
			EditionDay today = edition.getEditionDay(new Date());
			
			// With no edition day for today there are no matches to drive.
			if (today == null)
				return;
			
			List<Match> matches = arena.arena.getMatches(today);
						
			for (Match m : matches)
			{
				Video v = Streamify.getLivestreamVideo(m);
	
				if (v == null)
					continue;
	
				boolean videoHasContent = v.getSetting(Video.Settings.HAS_CONTENT).isTrue();
				boolean videoIsLive = v.getSetting(Video.Settings.IS_LIVE).isTrue();
	
				// Starts only a video that is neither live nor already has content, so a finished
				// recording is not restarted.
				if (shouldBeLive(m) && !videoIsLive && !videoHasContent)
					StreamifyQueue.queueStartRecording(cup, m);
	
				// Stops a still-live video once the match falls outside its live window.
				if (!shouldBeLive(m) && videoIsLive)
					StreamifyQueue.queueStopRecording(cup, m);
			}
		}
	}

	/**
	 * A match counts as live if it is running and unfinished, or if the clock lies in its padded
	 * window. Example: start 14:00, end 14:30, not running, duration 30 minutes. The window is
	 * then 13:58 to 15:10, that is 2 minutes before and 10 plus 30 minutes after. A match without
	 * cached data never counts as live.
	 */
	private static boolean shouldBeLive(Match m)
	{
		CachedMatch cm = m.getCachedMatch();

		if (cm == null)
			return false;

		boolean isLive = cm.isLive() && !cm.isFinished(); 
		boolean timeIsRight = (System.currentTimeMillis() > (cm.getStartTime() - prepadding())) && (System.currentTimeMillis() < (cm.getEndTime() + postpadding(cm))); 
		
		return isLive || timeIsRight;
	}
	
	private static long prepadding()
	{
		return 2 * 60 * 1000;
	}
	
	
	/**
	 * A running match gets 5 minutes after its end time. Otherwise the margin is 10 minutes plus
	 * the match duration.
	 */
	private static long postpadding(CachedMatch cm)
	{
		if (cm.isLive())
			return 5 * 60 * 1000; 
		else 
			return 10 * 60 * 1000 + cm.getDuration();
	}
	
	private static Match getMatchToStream(Arena arena, long padding)
	{
		long now = System.currentTimeMillis();
		
		Calendar cal = Calendar.getInstance();
		List<CachedMatch> matches = MatchCache.me().readMatches(query_findLatestMatchBefore.runQuery(arena, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), now + padding));

		CachedMatch cm = Util.first(matches);
		
		System.err.println("Is there match within padding? " + (cm != null));
		
		if (cm != null)
		{
			Match m = cm.getMatch();
			
			System.err.println(" -- isFinished=" + m.isFinished());
			
			if (!m.isFinished())
			{
				Cup cup = m.getEdition().getCup();
				
				Video video = Streamify.getLivestreamVideo(m);

				if (video != null)
				{ 
					String liveStreamId = video.getVideoId();
		
					if (!StringUtils.isBlank(liveStreamId)) 
					{
						return m;
					}
				}
			}
		}
		
		return null;
	}
}
