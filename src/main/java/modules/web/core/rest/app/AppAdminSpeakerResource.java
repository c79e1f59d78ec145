/*
 * Serves the REST endpoints of a speaker view for one edition. They list the day's match start
 * slots, list the matches of one slot in arena order, and return one match with both teams'
 * descriptions and public players. Every handler reads the edition, so setEdition must run before
 * any endpoint is called. Start times are sent shifted into the cup's time zone, and matches()
 * shifts a requested time back before querying, so clients can send back the values they received.
 */
package modules.web.core.rest.app;

import common.Util;
import common.cache.Cached;
import common.cache.Taints;
import common.text.TeamDescriber;

import db.DataSet;
import db.Query;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import modules.EntityFactory;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Match;
import modules.cup.iface.Player;
import modules.cup.iface.Team;
import modules.cup.impl.TeamImpl;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchCache;
import modules.schedule.iface.Arena;
import modules.web.core.WebRequest;
import modules.web.core.rest.app.AppMatchResource.ExternalAppMatch;
import modules.web.tools.WebTool;

public class AppAdminSpeakerResource {

	@Context
	WebRequest wr;
	
	/**
	 * Both queries carry the match taint for caching, and runQuery fills their %d placeholders in
	 * the order the arguments are given.
	 */
	@Cached( Taints.match )
	private static Query query_startTimes = new Query( AppAdminSpeakerResource.class, 0,  "SELECT DISTINCT startTime FROM cash.matches WHERE editionId = %d AND (year,month,day) = (%d,%d,%d) ORDER BY startTime" );

	@Cached( Taints.match )
	private static Query query_matches = new Query( AppAdminSpeakerResource.class, 1,  "SELECT * FROM cash.matches WHERE editionId = %d AND startTime = %d" );
	
	private Edition edition;
	
	public void setEdition( Edition edition)
	{
		this.edition = edition;
	}
	
	public static class StartTimesResponse
	{
		List< Long > startTimes = new ArrayList<>();
		/**
		 * A value of -1 means no slot is selected yet, and it stays -1 only when the list is
		 * empty.
		 */
		int currentIndex = -1;
		public String timeZone;
	}
	
	@GET
	@Path( "startTimes" )
	public StartTimesResponse getStartTimes()
	{
		Calendar c = Calendar.getInstance();
		
		// Calendar months are zero-based, hence the +1, and the date is today's date in the
		// server's default time zone.
		DataSet ds = query_startTimes.runQuery( edition, c.get( Calendar.YEAR ), c.get( Calendar.MONTH ) + 1, c.get( Calendar.DAY_OF_MONTH ) );
		// If today has no matches, the first play day of the edition is used instead.
		if ( ds.isEmpty() )
		{
			EditionDay day = edition.getPlayDays().get( 0 );
			
			ds = query_startTimes.runQuery( edition, day.getYear(), day.getMonth(), day.getDay() );
		}
		
		StartTimesResponse resp = new StartTimesResponse();
		
		while ( ds.next() )
		{
			long time = ds.getLong();
			
			resp.startTimes.add( Util.moveToCupTimeZone( time, edition.getCup() ) );
			resp.timeZone = edition.getCup().getTimeZone().getID();
			
			// This compares the stored time from before the zone shift with now, and since rows
			// are ordered by startTime, the index ends on the latest slot that has started. For
			// example, slots at 10:00, 11:00 and 12:00 checked at 11:30 give index 1.
			if ( System.currentTimeMillis() > time )
				resp.currentIndex = resp.startTimes.size() - 1;
		}
		
		// When no slot has started yet, the first slot is selected.
		if ( resp.currentIndex == -1 && resp.startTimes.size() > 0 )
			resp.currentIndex = 0;
		
		return resp;
	}
	
	@GET
	@Path( "time/{time}" )
	public List< ExternalAppMatch > matches( @PathParam("time") long time )
	{
		// This reverses the shift applied in getStartTimes, so the value equals the stored
		// startTime again.
		time = Util.moveFromTimeZone( time, edition.getCup().getTimeZone().getID() );
		
		DataSet ds = query_matches.runQuery( edition, time );
		
		List< CachedMatch > cms = MatchCache.me().readMatches( ds );
		
		List< ExternalAppMatch > ems = new ArrayList<>();
		
		for ( CachedMatch cm : cms )
			ems.add( new ExternalAppMatch( cm.getMatch(), cm, wr, edition, edition.getCup() ) );

		// Matches are ordered ascending by the getLft value of their arena, looked up through each
		// match's locationId.
		Collections.sort( ems, new Comparator< ExternalAppMatch > () {

			@Override
			public int compare( ExternalAppMatch o1, ExternalAppMatch o2 )
			{
				Arena arena1 = EntityFactory.get( o1.locationId );
				Arena arena2 = EntityFactory.get( o2.locationId );
				
				return arena1.getLft() - arena2.getLft();
			}
		});
		
		return ems;
	}
	
	public static class ExternalSpeakerPlayer
	{
		public String name;
		public Integer shirtNr;
		
		public ExternalSpeakerPlayer( Player player )
		{
			name = player.getNameString();
			shirtNr = player.getShirtNr();
		}
	}

	public static class SpeakerMatchResponse
	{
		public String homeDescription, awayDescription;
		public List< ExternalSpeakerPlayer > homePlayers = new ArrayList<>(), 
											 awayPlayers = new ArrayList<>();
		public ExternalAppMatch match;
	}
	
	@GET
	@Path( "match/{id}" )
	public SpeakerMatchResponse match( @PathParam( "id") int id )
	{
		CachedMatch cm = MatchCache.me().getMatch( id );
		
		if ( cm != null )
		{
			SpeakerMatchResponse resp = new SpeakerMatchResponse();
			
			Match match = cm.getMatch();
			
			// If a team cannot be loaded, its description stays null and its player list stays
			// empty.
			Team homeTeam = EntityFactory.get(cm.getHomeId(), TeamImpl.class );
			if ( homeTeam != null )
			{
				// The description is built with a 3000 argument, then stripped and rendered again
				// as wiki markup for the response.
				resp.homeDescription = new TeamDescriber(wr, homeTeam).describe( 3000 );
				resp.homeDescription = WebTool.renderWiki( WebTool.stripWiki( resp.homeDescription, true, false ), wr );
				
				for ( Player player : homeTeam.getPlayers() )
				{
					// Only players flagged as public are listed.
					if ( player.isPublic() )
						resp.homePlayers.add( new ExternalSpeakerPlayer( player ) );
				}
			}
			
			Team awayTeam = EntityFactory.get(cm.getAwayId(), TeamImpl.class );
			if ( awayTeam != null )
			{
				resp.awayDescription = new TeamDescriber(wr, awayTeam).describe( 3000 );
				resp.awayDescription = WebTool.renderWiki( WebTool.stripWiki( resp.awayDescription, true, false ), wr );
				
				for ( Player player : awayTeam.getPlayers() )
				{
					if ( player.isPublic() )
						resp.awayPlayers.add( new ExternalSpeakerPlayer( player ) );
				}
			}
			
			resp.match = new ExternalAppMatch( match, cm, wr, edition, edition.getCup() );
			
			return resp;
		}
		else
			throw new WebApplicationException( Response.Status.NOT_FOUND );
	}
}
