/*
 * Decides when each arena's live stream recording starts and stops. Creating an instance starts a
 * daemon thread that, every 60 seconds, loads today's arena/edition pairs for the configured cups.
 * It keeps the pairs that have a source and passes them to refreshWorkers. refreshWorkers keeps
 * one worker thread per pair in arenaPollers, guarded by synchronizing on that map. Each worker
 * calls check about once a second until it is inactivated. check reads and clears the current live
 * stream id on the arena's source and queues start and stop tasks.
 */
package common.solidtango;

import common.Util;
import common.cache.Cached;
import common.cache.Taints;
import common.log.Logga;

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

import modules.cup.iface.Cup;
import modules.cup.iface.Match;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchCache;
import modules.cup.wrap.MatchTimeWrapper;
import modules.schedule.iface.Arena;
import modules.web.website.iface.Video;
import modules.web.website.impl.SolidTangoSourceImpl;

import org.apache.commons.lang.StringUtils;

public class SolidTangoPoller {
	/**
	 * Takes year, 1-based month, day and the cup id list inserted as text. Returns one row per
	 * distinct arena/edition pair with a match today, read as an Arena entity plus its editionId
	 * column.
	 */
	@Cached({Taints.general, Taints.match})
	private static Query query_arenas = new Query(SolidTangoPoller.class, 0, 
			"WITH arenaIds AS (\r\n" + 
			"SELECT DISTINCT matches.arenaId, matches.editionId FROM cash.matches, cm.cups\r\n" + 
			"	WHERE (year,month,day) = (%d, %d, %d)\r\n" + 
			"	AND cupid=cups.id AND cups.id IN (%s)\r\n" + 
			")\r\n" + 
			"SELECT a.*, arenaIds.editionId FROM sched.entityview_arenas AS a, arenaIds  WHERE a.id = arenaIds.arenaId"
			); 
	
	/**
	 * Like the edition variant below but across all editions: finds the latest match today on an
	 * arena whose start time is before the given millisecond value.
	 */
	@Cached({Taints.match})
	private static Query query_findLatestMatchBefore = new Query(SolidTangoPoller.class, 1, 
			"SELECT * FROM cash.matches WHERE arenaId = %d AND (year,month,day) = (%d,%d,%d) AND startTime < %d ORDER BY startTime DESC LIMIT 1"
			); 	
	
	/**
	 * As query_findLatestMatchBefore, but only looks at matches of the given edition.
	 */
	@Cached({Taints.match})
	private static Query query_findLatestMatchBeforeInEdition = new Query(SolidTangoPoller.class, 2, 
			"SELECT * FROM cash.matches WHERE arenaId = %d AND editionId = %d AND (year,month,day) = (%d,%d,%d) AND startTime < %d ORDER BY startTime DESC LIMIT 1"
			); 	
	
	/**
	 * Worker key. equals and hashCode use both the arena and the edition id, so one arena used by
	 * two editions gets two separate workers.
	 */
	public static class ArenaEdition {
		Arena arena;
		int editionId;
		
		public ArenaEdition(Arena arena, int editionId) {
			super();
			this.arena = arena;
			this.editionId = editionId;
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((arena == null) ? 0 : arena.hashCode());
			result = prime * result + editionId;
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ArenaEdition other = (ArenaEdition) obj;
			if (arena == null) {
				if (other.arena != null)
					return false;
			} else if (!arena.equals(other.arena))
				return false;
			if (editionId != other.editionId)
				return false;
			return true;
		}
	}
	
	private static List<ArenaEdition> getArenas() {
		Calendar cal = Calendar.getInstance();
		// Calendar months are 0-based, hence the +1: March gives 2 + 1 = 3.
		DataSet ds = query_arenas.runQuery(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), SolidTango.getCups());
		List<ArenaEdition> arenaEditions = new ArrayList<>();
		while (ds.next()) {
			arenaEditions.add(new ArenaEdition((Arena)ds.getEntity(), ds.getInt("editionId")));
		}
		return arenaEditions;
	}
	
	/**
	 * Loops forever. An interrupt during the sleep only starts the next round early. Because it is
	 * a daemon, it does not keep the JVM alive.
	 */
	private class SolidTangoPollerThread extends Thread {
		
		public SolidTangoPollerThread() {
			super("SolidTangoPollerThread");
			setDaemon(true);
		}
		
		public void run() {
			
			while (true) {
				List<ArenaEdition> arenas = getArenas();
				List<ArenaEdition> filtered = new ArrayList<>();
				for (ArenaEdition a : arenas) {
					// Pairs without a source are left out, so refreshWorkers inactivates any
					// worker already running for them.
					if (SolidTangoSourceImpl.hasSource(a.arena, a.editionId)) {
						filtered.add(a);
					}
				}
				refreshWorkers(filtered);
				try {
					Thread.sleep(60000);
				} catch (InterruptedException e) {
				}
			}
		}
	}
	
	/**
	 * Created with the instance and started by the constructor, so each instance has its own
	 * poller thread and worker map.
	 */
	private SolidTangoPollerThread pollerThread = new SolidTangoPollerThread();
	private Map<ArenaEdition, SolidTangoArenaPollerThread> arenaPollers = new HashMap<>();
	
	public SolidTangoPoller() {
		pollerThread.start();
	}
	
	/**
	 * Reconciles workers with the given list. Example: with workers for A and B and a list of B
	 * and C, it starts C, keeps B and inactivates A. A duplicate entry in the list starts only one
	 * thread because of the containsKey check.
	 */
	public void refreshWorkers(List<ArenaEdition> arenas) {
		synchronized(arenaPollers) {
			Set<ArenaEdition> toBeRemoved = new HashSet<>(arenaPollers.keySet());
			
			for (ArenaEdition a : arenas) {
				toBeRemoved.remove(a);
				if (!arenaPollers.containsKey(a)) {
					SolidTangoArenaPollerThread t = new SolidTangoArenaPollerThread(a);
					arenaPollers.put(a, t);
					t.start();
				}
			}
			for (ArenaEdition a : toBeRemoved) {
				SolidTangoArenaPollerThread t = arenaPollers.remove(a);
				// Only clears the flag. The worker ends after its current check and sleep, not at
				// once.
				t.inactivate();
			}
		}
	}
	
	private class SolidTangoArenaPollerThread extends Thread {
		private boolean active;
		private ArenaEdition arena;
		
		public SolidTangoArenaPollerThread(ArenaEdition a) {
			// The thread name uses the arena name formatted with its cup's arena format.
			super("SolidTangoArenaPollerThread_" + a.arena.getName().format(a.arena.getCup().getFormats().format("<*'arena_simple'*>")));
			this.arena = a;
			this.active = true; 
		}
		
		public void inactivate() {
			active = false;
		}
		
		public void run() {
			while (active) {
				try {
					check(arena);
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
		}
	}
	
	/**
	 * Runs in a fixed order, so one call can both stop the old stream and start the next. It
	 * clears an id that matches no match, then may stop the current stream. If no id is set, it
	 * starts the due match. Last, it flags the due match as needing a live source. Does nothing
	 * for arenas without a real source.
	 */
	private static void check(ArenaEdition arena) {
		long now = System.currentTimeMillis();
		if (SolidTangoSourceImpl.hasRealSource(arena.arena, arena.editionId)) {
	
			SolidTangoSourceImpl source = SolidTangoSourceImpl.getSource(arena.arena, arena.editionId);
			Logga.Debug("SolidTangoPoller", "Current Live Stream ID: " + source.getCurrentLiveStreamId());
			
			// Drop a live stream id that no longer belongs to any match
			if (source.hasCurrentLiveStream()) {
				Match match = SolidTango.findMatchWithLiveStreamId(source.getCurrentLiveStreamId());
				if (match == null) {
					Logga.Debug("SolidTangoPoller", "SAFEGAURD");
					source.setCurrentLiveStreamId(null);
				}
			}
			
			if (source.hasCurrentLiveStream()) {
				Match match = SolidTango.findMatchWithLiveStreamId(source.getCurrentLiveStreamId());
				Cup cup = match.getEdition().getCup();
				
				Logga.Debug("SolidTangoPoller", "Current stream is for match " + match.getMatchNumber().getMatchNr() + " it is finished? " + match.isFinished());
				
				// A finished match stops at once if another match is due within the padding.
				// Otherwise it stops only once the padding has passed since its real end. Example:
				// with 300 s padding and an end at 10:00, it is still kept at 10:03 (180 s) and
				// stopped at 10:06 (360 s).
				if (match.isFinished()) {
					Match m = getMatchToStream(arena.arena, arena.editionId, SolidTango.padding());
					if (m != null) {
						
						System.out.println("stoprecording");
						SolidTangoQueue.queueStopRecording(cup, match);
						source.setCurrentLiveStreamId(null);
					} else {
						long endTime = new MatchTimeWrapper(match).getRealEndDate().getTime();
						Logga.Debug("SolidTangoPoller", "The match's endTime was " + ((now - endTime) / 1000) + " seconds ago. Padding is " + (SolidTango.padding() / 1000) + "sec");
						if (now - endTime > SolidTango.padding()) {
							SolidTangoQueue.queueStopRecording(cup, match);
							source.setCurrentLiveStreamId(null);
						}
					}
				} else {
					// An unfinished match whose slot is no longer scheduled, or that starts more
					// than ten paddings from now (over 50 minutes with 5-minute padding), has its
					// live source disconnected and its stream stopped by source rather than by
					// match.
					MatchTimeWrapper mtw = new MatchTimeWrapper(match);
					if (!mtw.isMatchScheduled()) {
						SolidTango.disconnectLiveSourceFromLiveStream(cup, match, true);
						SolidTangoQueue.queueStopRecording(cup, source);
						source.setCurrentLiveStreamId(null);
					}
					if (mtw.getDate().getTime().after(new Date(System.currentTimeMillis() + (SolidTango.padding() * 10)))) {
						SolidTango.disconnectLiveSourceFromLiveStream(cup, match, true); 
						SolidTangoQueue.queueStopRecording(cup, source);
						source.setCurrentLiveStreamId(null);
					}
				}
				
			} //end of the 'if we have the current live stream' 
			
			
			// Runs after the stop steps above, which may have just cleared the id, so the next
			// match can be queued for start in the same tick.
			if (!source.hasCurrentLiveStream()) {
				Match m = getMatchToStream(arena.arena, arena.editionId, SolidTango.padding());
				if (m != null) {
					Cup cup = m.getEdition().getCup();
					SolidTangoQueue.queueStartRecording(cup, m);
				}
			}
			
			Match m = getMatchToStream(arena.arena, arena.editionId, SolidTango.padding());
			// Sets the flag and updates the description only when the flag changes, so repeated
			// ticks do not resend the update.
			if (m != null && !m.getSetting(SolidTango.MatchSettings.SHOULD_HAVE_LIVESOURCE).isTrue()) {
				m.getSetting(SolidTango.MatchSettings.SHOULD_HAVE_LIVESOURCE).set(true);
				Cup cup = m.getEdition().getCup();
				SolidTango.updateLiveStreamDescription(cup, m, true);
			}
		}
	}
	
	/**
	 * Returns the edition's latest match today on the arena starting within padding from now, e.g.
	 * 10:00 at 09:56 with 5 min padding. It must be unfinished and have a visible livestream video
	 * with a non-blank id. If that latest match is finished, the result is null even when an
	 * earlier one is not.
	 */
	private static Match getMatchToStream(Arena arena, int editionId, long padding) {
		long now = System.currentTimeMillis();
		Calendar cal = Calendar.getInstance();
		// The query is strictly before now + padding and limited to one row. So only the most
		// recent start counts, including matches that started earlier and are still running.
		List<CachedMatch> matches = MatchCache.me().readMatches(query_findLatestMatchBeforeInEdition.runQuery(
				arena, 
				editionId,
				cal.get(Calendar.YEAR), 
				(cal.get(Calendar.MONTH) + 1), 
				cal.get(Calendar.DAY_OF_MONTH),
				now + padding
				));
		CachedMatch cm = Util.first(matches);
		System.err.println("Is there match within padding? " + (cm != null));
		if (cm != null) {
			Match m = cm.getMatch();
			System.err.println(" -- isFinished=" + m.isFinished());
			if (!m.isFinished()) {
				m.getEdition().getCup();
				Video video = SolidTango.getVisibleLivestreamVideo(m);
				if (video != null) {
					String liveStreamId = video.getVideoId();
					if (!StringUtils.isBlank(liveStreamId)) {
						return m;
					}
				}
			}
		}
		return null;
	}
}
