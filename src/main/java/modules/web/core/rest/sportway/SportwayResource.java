/*
 * Receives a POST with a game_id and fetches that game's feed as JSON from the Sportway base URL,
 * sending the auth key header. It records the call in ExternalRequestsLog and then imports the
 * parsed feed. Network and parse errors leave the method as IOException, while import failures are
 * only printed and logged through Logga.Crash.
 */
package modules.web.core.rest.sportway;

import common.Util;
import common.log.Logga;
import common.sportway.NotRealTeamException;
import common.sportway.SportWayManager;
import common.sportway.SportwayGameFeed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

import modules.web.ExternalRequestsLog;

@Path("sportway")
public class SportwayResource
{
	/**
	 * Built once when the class loads, and the game id is appended as is, giving the base URL plus
	 * "/rest/getgamefeed/" plus the id.
	 */
	private static String feedUrl = SportWayManager.getBaseUrl() + "/rest/getgamefeed/";
	private static String auth = SportWayManager.getAuthKey();

	@POST
	@Path("gameUpdate")
	public void gameUpdate(@FormParam("game_id") String gameId) throws IOException
	{
		System.out.println( "game id: " + gameId );
		String u = feedUrl + gameId;
		URL url = new URL( u );
		long start = System.currentTimeMillis();

		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod( "GET" );
		connection.setConnectTimeout( 5000 );
		connection.setReadTimeout( 20000 );
		connection.setRequestProperty( "X-Sportway-Auth", auth );
		connection.setRequestProperty( "Accept", "application/json" );
		connection.setUseCaches( false );

		// For HTTP error statuses getInputStream throws IOException, so such calls end here and
		// are never logged.
		InputStream stream = connection.getInputStream();
		// The body is read into a String so the same text can be parsed and also stored in the
		// request log; getBytes below uses the platform default charset.
		String responseText = Util.readStream( stream );

		ByteArrayInputStream bais = new ByteArrayInputStream( responseText.getBytes() );

		SportwayGameFeed sgf = SportwayGameFeed.parse( bais );
		bais.close();
		long end = System.currentTimeMillis();


		// Runs after parsing, so an exception from parse leaves no log entry.
		ExternalRequestsLog.add( u, start, end, connection.getResponseCode(), responseText, "", "sportway", "" );
		try
		{
			SportwayGameFeed.importSportwayGameFeed( sgf );
		} catch ( NotRealTeamException e )
		{
			e.printStackTrace();
			Logga.Crash( e );
		} catch ( RuntimeException e )
		{
			e.printStackTrace();
			Logga.Crash( e );
		}
	}

	public static void main( String[] args ) throws IOException
	{
		new SportwayResource().gameUpdate( "5739c8c3bdc51f452f73eb87" );
	}
}
