/*
 * Base for sending matches, teams, players and their removals to the Sportway REST service. Each
 * public method serializes its data to JSON and passes entities, URL, body and HTTP method to the
 * abstract send, whose subclasses either queue the request or run it as a task. The auth key and
 * base URL are read once from the sportway password entry when the class loads, and me() lazily
 * caches the manager chosen by the current context.
 */
package common.sportway;

import com.google.gson.Gson;

import common.Password;
import common.PasswordManager;
import common.cache.NoCache;
import common.cache.NoCup;
import common.context.Context;
import common.log.Logga;
import common.name.Format;

import db.Query;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import modules.common.iface.Entity;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.Match;
import modules.cup.iface.Player;
import modules.cup.iface.Team;
import modules.web.core.rest.SportwayResource;

public abstract class SportWayManager {

	/**
	 * Counts queue rows whose donetime is still null.
	 */
	@NoCup
	@NoCache
	private static final Query query_queueSize = new Query(SportWayManager.class, 0,
	      "SELECT count(*) FROM web.externalsportwayqueue  WHERE donetime IS NULL ");
	
	private static SportWayManager me;

	private static String authKey;
	private static String baseUrl;

	static {
		// Without a sportway password both values stay null, and the URLs built below then begin
		// with the text "null".
		Password pwd = PasswordManager.get(PasswordManager.PasswordDomain.sportway); 
				
		if(pwd!=null) {
			authKey = pwd.getPassword();
			baseUrl = pwd.getData("baseUrl");
		}
	}

	/**
	 * Synchronized so that concurrent first calls resolve the manager once; later changes to the
	 * context are not seen.
	 */
	public synchronized static SportWayManager me() {
		if (me == null) {
			me = Context.getContext().getSportWayManager();
		}

		return me;
	}
	
	public static String getAuthKey() {
		return authKey;
	}
	
	public static String getBaseUrl() {
		return baseUrl;
	}

	/**
	 * The remove methods send nothing when this returns null.
	 */
	public static String getSportwaySystemId(Edition ed) {
		return ed.getSetting("SportwaySystemID").get();
	}

	public static void setSportwaySystemId(Edition ed, String id) {
		ed.getSetting("SportwaySystemID").set(id);
	}

	/**
	 * Entities are the objects the request concerns; the remove methods pass an empty collection
	 * and put only an id in the body.
	 */
	protected abstract void send(Collection<? extends Entity> entities, String url, String body, String method);

	public void sendMatch(Match match) {
		@SuppressWarnings("deprecation")
		Format formats = match.getEdition().getCup().getFormats();

		send(Collections.singletonList(match), baseUrl + "/rest/savematch", SportwayResource.serializeMatch(match,
				formats), "POST");
	}

	public void sendMatches(List<Match> matches) {
		// An empty list sends nothing; the formats come from the first match's cup and are used
		// for every match.
		if (matches.size() > 0) {
			Cup cup = matches.get(0).getEdition().getCup();
			@SuppressWarnings("deprecation")
			Format formats = cup.getFormats();
			send(matches, baseUrl + "/rest/savematch", SportwayResource.serializeMatches(matches, formats), "POST");
		}
	}
	
	public void sendTeam(Team team) {
      send(Collections.singletonList(team), baseUrl + "/rest/saveteams",
              SportwayResource.serializeTeam(team), "POST");
	}
	
	public void sendTeams(List<Team> teams) {
      send(teams, baseUrl + "/rest/saveteams",
              SportwayResource.serializeTeams(teams), "POST");
	}
	
	public void sendPlayer(Player player) {
      send(Collections.singletonList(player), baseUrl + "/rest/saveteamplayers",
              SportwayResource.serializePlayer(player), "POST");
	}
	
	public void sendPlayers(List<Player> players) {
      send(players, baseUrl + "/rest/saveteamplayers",
              SportwayResource.serializePlayers(players), "POST");
	}

   /**
    * Gson turns the field names into JSON keys, so renaming one changes what the service receives.
    */
   public static class RemoveTeamPayload {
      public int teamID;
      public String systemId;
   }

   public static class RemoveMatchPayload {
      public int gameID;
      public String systemId;
   }

   public static class RemovePlayerPayload {
     public int playerID;
     public String systemId;
  }
	
	public void sendRemoveTeam(int teamId, Edition edition) {
	   Logga.Debug("Sportway", "Gonna remove team id " + teamId);
	   
      try {
         String systemId;
         systemId = getSportwaySystemId(edition);

         if (systemId != null) {
            RemoveTeamPayload rtp = new RemoveTeamPayload();
            rtp.teamID = teamId;
            rtp.systemId = systemId;

            Gson gson = new Gson();
            // Gson turns the singleton list into a JSON array holding one object with teamID and
            // systemId.
            String body = gson.toJson(Collections.singletonList(rtp));

            Collection<? extends Entity> entities = Collections.emptyList();

            send(entities, baseUrl + "/rest/removeteams", body, "POST");
         }
      } catch (Exception e) {
         // Any failure, including a null edition, is logged and swallowed, so callers such as the
         // cache listener carry on.
         Logga.Crash(e);
      }
	}
	
	public void sendRemoveMatch(int matchId, Edition edition) {
	   Logga.Debug("Sportway", "Gonna remove match id " + matchId);
	   
      try {
         String systemId = getSportwaySystemId(edition);

         if (systemId != null) {
            RemoveMatchPayload rmp = new RemoveMatchPayload();
            rmp.gameID = matchId;
            rmp.systemId = systemId;

            Gson gson = new Gson();
            String body = gson.toJson(Collections.singletonList(rmp));

            Collection<? extends Entity> entities = Collections.emptyList();

            // Same shape as the team removal, keyed by gameID and sent to removematch.
            send(entities, baseUrl + "/rest/removematch", body, "POST");
         }
      } catch (Exception e) {
         Logga.Crash(e);
      }
	}
	
   public void sendRemovePlayer(int playerId, Edition edition) {
      Logga.Debug("Sportway", "Gonna remove player id " + playerId);
      
      try {
         String systemId = getSportwaySystemId(edition);

         if (systemId != null) {
            RemovePlayerPayload rmp = new RemovePlayerPayload();
            rmp.playerID = playerId;
            rmp.systemId = systemId;

            Gson gson = new Gson();
            String body = gson.toJson(Collections.singletonList(rmp));

            Collection<? extends Entity> entities = Collections.emptyList();

            send(entities, baseUrl + "/rest/removeteamplayers", body, "POST");
         }
      } catch (Exception e) {
         Logga.Crash(e);
      }
   }
   
   public abstract void clearQueue();

   /**
    * Static, so it reads the shared queue table whichever manager is active.
    */
   public static int getQueueSize() {
      return query_queueSize.getIntValue();
   }
	
}
