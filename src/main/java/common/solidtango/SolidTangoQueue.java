/*
 * Defines the tasks that start or stop a match's live stream and push scoreboard data. The public
 * queue methods check preconditions, such as an active edition and, for match-based calls, an
 * arena source. They then hand a Runnable to run, which executes it directly on the caller's
 * thread. Each task and each queue method catches every exception and logs it via Logga.Crash, so
 * a failed remote call never reaches the poller's worker loop.
 */
package common.solidtango;

import common.Util;
import common.log.Logga;
import common.name.Format;

import modules.cup.iface.Cup;
import modules.cup.iface.Match;
import modules.cup.impl.LastEvent;
import modules.cup.results.iface.Goal;
import modules.cup.wrap.MatchTimeWrapper;
import modules.schedule.iface.Arena;
import modules.web.website.iface.SolidTangoSource;
import modules.web.website.iface.Video;
import modules.web.website.impl.SolidTangoSourceImpl;

public class SolidTangoQueue {

	/**
	 * Sets the match flag and description, shows the scoreboard on the source, starts the
	 * livestream and only then stores the stream id on the source. If a call throws, the id stays
	 * unset, and the poller queues the start again on its next tick.
	 */
	private static class StartRecording implements Runnable {

		private Cup cup;
		private Match match;

		public StartRecording(Cup cup, Match match) {
			this.cup = cup;
			this.match = match;
		}
		
		@Override
		public void run() {
			try {
				System.err.println("START RECORDING " + match.getMatchNumber().getMatchNr());
				// The match's location is cast to Arena. This pair of arena and edition id picks
				// the same source that the poller tracks.
				Arena arena = (Arena)new MatchTimeWrapper(match).getLocation();
				SolidTangoSourceImpl source = SolidTangoSourceImpl.getSource(arena, match.getEdition().getId());
				
				Video v = SolidTango.getVisibleLivestreamVideo(match);
				if (v != null) {
					String streamId = v.getVideoId();
					match.getSetting(SolidTango.MatchSettings.SHOULD_HAVE_LIVESOURCE).set(true);
					SolidTango.updateLiveStreamDescription(cup, match, true);
					SolidTango.showScoreboard(cup, match, source.getSourceId());
					SolidTango.startLivestream(cup, match);
					source.setCurrentLiveStreamId(streamId);
				}
			} catch (Exception en) {
				Logga.Crash(en);
			}
		}
	}
 
	/**
	 * Finishes the livestream and hides the scoreboard. With a paywall it waits 2 s before
	 * disconnecting the live source. With a recording paywall it waits 2 s more and then updates
	 * the recording price. These sleeps run on the calling thread.
	 */
	private static class StopRecording implements Runnable {
 
		private Cup cup;
		private Match match;
 
		public StopRecording(Cup cup, Match match) {
			this.cup = cup;
			this.match = match;
		}
		
		@Override
		public void run() {
			try {
				System.err.println("STOP RECORDING " + match.getMatchNumber().getMatchNr());
				Arena arena = (Arena)new MatchTimeWrapper(match).getLocation();
				SolidTangoSourceImpl source = SolidTangoSourceImpl.getSource(arena, match.getEdition().getId());
				SolidTango.finishLivestream(cup, match);
				SolidTango.hideScoreboard(cup, source.getSourceId());
				System.err.println("StopRecording - disconnect livesource? " + SolidTango.hasPaywall(cup));
				if (SolidTango.hasPaywall(cup)) {
					Thread.sleep(2000);
				} 
				SolidTango.disconnectLiveSourceFromLiveStream(cup, match, false);
				if (SolidTango.hasPaywallForRecordings(cup)) {
					Thread.sleep(2000);
					SolidTango.updatePriceForRecording(cup, match, true);
				}
			} catch (Exception en) {
				Logga.Crash(en);
			}
		}
	}
 
	/**
	 * Stops by source when the match no longer owns the slot. It neither disconnects nor touches
	 * pricing, because the poller disconnects the match itself just before queuing this.
	 */
	private static class StopRecordingSource implements Runnable {
 
		private Cup cup;
		private SolidTangoSource source;
 
		public StopRecordingSource(Cup cup, SolidTangoSource source) {
			this.cup = cup;
			this.source = source;
		}
		
		@Override
		public void run() {
			try {
				System.err.println("STOP RECORDING " + source.getSourceId());
				SolidTango.finishLivestream(cup, source);
				SolidTango.hideScoreboard(cup, source.getSourceId());
			} catch (Exception en) {
				Logga.Crash(en);
			}
		}
	}
	
	/**
	 * Pushes names, scores, the period of the last event if one exists, and the cup's template id
	 * to the stream id of the match's visible livestream video. Without such a video, nothing is
	 * sent.
	 */
	private static class SetScoreboard implements Runnable {

		private Cup cup;
		private Match match;
		private int homeScore, awayScore;

		public SetScoreboard(Cup cup, Match match, int homeScore, int awayScore) {
			this.cup = cup;
			this.match = match;
			this.homeScore = homeScore;
			this.awayScore = awayScore;
		}
		
		@Override
		public void run() {
			try {
				Arena arena = (Arena)new MatchTimeWrapper(match).getLocation();
				SolidTango.SolidTangoScoreboardPayload payload = new SolidTango.SolidTangoScoreboardPayload();
				
				Video v = SolidTango.getVisibleLivestreamVideo(match);
				if (v != null) {
					String liveStreamId = v.getVideoId();
					Format formats = cup.getFormats();
					payload.home_name = Util.scoreboard_name3(match.getName().format(formats.format("<*format='source(home)' 'matchActor_simple'*>")));
					payload.away_name = Util.scoreboard_name3(match.getName().format(formats.format("<*format='source(away)' 'matchActor_simple'*>")));
					payload.home_score = homeScore;
					payload.away_score = awayScore;
					
					LastEvent le = LastEvent.getLastEvent(match.getId());
					if (le != null) {
						payload.period = le.getPeriod();
					}
					
					payload.visible = true;
					payload.template_id = SolidTango.SolidTangoScoreboardPayload.SolidTangoScoreboardTemplates.fromCup(cup).id;
					SolidTango.putScoreboard(cup, liveStreamId, payload);
				}
			} catch (Exception en) {
				Logga.Crash(en);
			}
		}

	}
	
	public static void queueStartRecording(Cup cup, Match match) {
		try {
			Arena arena = (Arena)new MatchTimeWrapper(match).getLocation();
			// Skips inactive editions and arenas without a source. The same guard applies to
			// stopping by match.
			if (SolidTango.isActiveFor(match.getEdition()) && SolidTangoSourceImpl.hasSource(arena, match.getEdition().getId())) {
				Logga.Debug("SolidTango", "Start recording of " + match.getMatchNumber());
				run(cup, arena, new StartRecording(cup, match));
			}
		} catch (Exception e) {
			Logga.Crash(e);
		}
	}

	public static void queueStopRecording(Cup cup, Match match) {
		try {
			Arena arena = (Arena)new MatchTimeWrapper(match).getLocation();
			if (SolidTango.isActiveFor(match.getEdition()) && SolidTangoSourceImpl.hasSource(arena, match.getEdition().getId())) {
				run(cup, arena, new StopRecording(cup, match));
			}
		} catch (Exception e) {
			Logga.Crash(e);
		}
	}

	public static void queueStopRecording(Cup cup, SolidTangoSource source) {
		try {
			// Has no active or source check, and takes the arena from the source instead of the
			// match.
			run(cup, source.getArena(), new StopRecordingSource(cup, source));
		} catch (Exception e) {
			Logga.Crash(e);
		}
	}

	public static void queueScoreboard(Cup cup, Match match, int homeScore, int awayScore) {
		try {
			Arena arena = (Arena)new MatchTimeWrapper(match).getLocation();
			Video video = SolidTango.getVisibleLivestreamVideo(match);
			boolean usesLive = cup.uses(Cup.Modules.live);
			// Needs an active edition, a cup that uses the live module and a visible livestream
			// video. Unlike start and stop, it does not require an arena source.
			if (SolidTango.isActiveFor(match.getEdition()) && usesLive && video != null) {
				run(cup, arena, new SetScoreboard(cup, match, homeScore, awayScore));
			}
		} catch (Exception e) {
			Logga.Crash(e);
		}
	}

	public static void result(Cup cup, Match match, int hs, int as) {
		queueScoreboard(cup, match, hs, as);
	}
	
	public static void goalWasMade(Cup cup, Goal g, Match match) {
		
	}
	
	/**
	 * Executes the task synchronously, so callers block for its full duration, including any 2 s
	 * waits.
	 */
	private static void run(Cup cup, Arena arena, Runnable r) {
		r.run();
	}
}
