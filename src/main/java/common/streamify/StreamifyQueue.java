/*
 * Wraps Streamify broadcast calls (start, stop and scoreboard update) in Runnables. It guards each
 * one with eligibility checks and runs it through run. Run executes the task at once on the
 * caller's thread, so a caller such as an arena worker waits until the broadcast call returns.
 * Every path catches exceptions and logs them with Logga.Crash, so none reach the caller.
 */
package common.streamify;

import common.Util;
import common.log.Logga;
import common.name.Format;

import modules.cup.iface.Cup;
import modules.cup.iface.Match;
import modules.cup.impl.LastEvent;
import modules.cup.results.iface.Goal;
import modules.cup.wrap.MatchTimeWrapper;
import modules.schedule.iface.Arena;
import modules.web.website.iface.Video;
import modules.web.website.impl.StreamifyStreamImpl;

public class StreamifyQueue
{
	private static class StartRecording implements Runnable
	{
		private Cup cup;
		
		private Match match;
		
		public StartRecording(Cup cup, Match match)
		{
			this.cup = cup;
			this.match = match;
		}
		
		@Override
		public void run()
		{
			try
			{
				System.err.println("START RECORDING " + match.getMatchNumber().getMatchNr());
				Streamify.startBroadcast(cup, match);				
			}
			catch (Exception e)
			{
				Logga.Crash(e);
			}		
		}
	}
	
	private static class StopRecording implements Runnable
	{
		private Cup cup;
		
		private Match match;
		
		public StopRecording(Cup cup, Match match)
		{
			this.cup = cup;
			this.match = match;
		}
		
		@Override
		public void run()
		{
			try
			{
				System.err.println("STOP RECORDING " + match.getMatchNumber().getMatchNr());
				Streamify.finishBroadcast(cup, match);
			}
			catch (Exception e)
			{
				Logga.Crash(e);
			}
		}
	}
	
	public static void queueStartRecording(Cup cup, Match match)
	{
		try
		{
			// If the match location is not an Arena, the cast throws, and the catch below logs it
			// without queuing anything.
			Arena arena = (Arena) new MatchTimeWrapper(match).getLocation();
			
			// Acts only when Streamify is active for the edition and the arena has a stream for
			// that edition.
			if (Streamify.isActiveFor(match.getEdition()) && StreamifyStreamImpl.hasStream(arena, match.getEdition().getId()))
				run(cup, arena, new StartRecording(cup, match));				
		}
		catch (Exception e)
		{
			Logga.Crash(e);
		}		
	}
	
	public static void queueStopRecording(Cup cup, Match match)
	{
		try
		{
			Arena arena = (Arena) new MatchTimeWrapper(match).getLocation();
			
			// Same guard as for starting, so a stream removed mid-match does not get a stop call
			// here.
			if (Streamify.isActiveFor(match.getEdition()) && StreamifyStreamImpl.hasStream(arena, match.getEdition().getId()))
				run(cup, arena, new StopRecording(cup, match));
		}
		catch (Exception e)
		{
			Logga.Crash(e);
		}		
	}
		
	private static class SetScoreboard implements Runnable
	{
		private Cup cup;
		
		private Match match;
		
		private int homeScore;
		
		private int awayScore;
		
		public SetScoreboard(Cup cup, Match match, int homeScore, int awayScore)
		{
			this.cup = cup;
			this.match = match;
			this.homeScore = homeScore;
			this.awayScore = awayScore;
		}
		
		@Override
		public void run()
		{
			try
			{
				// set the match result onto the scoreboard on streamify
				Format formats = cup.getFormats();
				// Team names come from the home and away sources in the cup's 'matchActor_simple'
				// format and are then passed through Util.scoreboard_name3.
				String home_name = Util.scoreboard_name3(match.getName().format(formats.format("<*format='source(home)' 'matchActor_simple'*>")));
				String away_name = Util.scoreboard_name3(match.getName().format(formats.format("<*format='source(away)' 'matchActor_simple'*>")));
				int home_score = homeScore;
				int away_score = awayScore;
				Integer period = null;
				
				// Period stays null when the match has no last event.
				LastEvent le = LastEvent.getLastEvent(match.getId());
				 
				if (le != null)
					period = le.getPeriod();

				String sport = match.getSubcup().getSport().getAlphaName();
				
				Streamify.StreamifyBroadcastResponse s = Streamify.setBroadcastScorebar(cup, match, home_name, away_name, home_score, away_score, period, sport);
				
				// Prints the scores echoed back in the response metadata.
				System.err.println(s.metadata.sport.home_team_score + " - " + s.metadata.sport.away_team_score);
			}
			catch (Exception e)
			{
				Logga.Crash(e);
			}		
		}
	}
	
	public static void queueScoreboard(Cup cup, Match match, int homeScore, int awayScore)
	{
		try
		{
			Arena arena = (Arena) new MatchTimeWrapper(match).getLocation();
			
			Video video = Streamify.getLivestreamVideo(match);
			
			boolean usesLive = cup.uses(Cup.Modules.live);
			
			// Scoreboard updates need the cup's live module and an existing livestream video, but
			// they do not check the arena's stream.
			if (Streamify.isActiveFor(match.getEdition()) && usesLive && video != null)
				run(cup, arena, new SetScoreboard(cup, match, homeScore, awayScore));
		}
		catch (Exception e)
		{
			Logga.Crash(e);
		}		
	}
	
	/**
	 * Forwards a result to queueScoreboard, with hs as the home score and as as the away score.
	 */
	public static void result(Cup cup, Match match, int hs, int as)
	{
		queueScoreboard(cup, match, hs, as);
	}
	
	public static void goalWasMade(Cup cup, Goal g, Match match)
	{
	}
	
	private static void run(final Cup cup, final Arena arena, final Runnable r)
	{
		r.run();
	}
}
