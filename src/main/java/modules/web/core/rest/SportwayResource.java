/*
 * Turns cup teams, players and matches into flat transfer objects and serializes lists of them to
 * JSON with Gson. Each nested class copies what it needs from one entity in its constructor, and
 * the public fields become the JSON keys. The static serialize methods convert each entity, drop
 * any whose edition yields a blank Sportway system id, and return the JSON for the rest. Matches
 * must also report isReady to be included. Each single-entity method wraps its argument in a
 * one-element list and delegates, so its output has the same array form as the list method.
 */
package modules.web.core.rest;

import com.google.gson.Gson;
import com.sun.jersey.api.core.ResourceContext;

import common.Util;
import common.name.Format;
import common.sportway.SportWayManager;

import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.Context;

import modules.common.impl.EntityAddressWrapper;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.Match;
import modules.cup.iface.Player;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.Team;
import modules.web.core.WebRequest;

import org.apache.commons.lang.StringUtils;

public class SportwayResource
{
	@Context
	ResourceContext context;

	@Context
	WebRequest wr;

	private Cup cup;

	public void setCup(Cup cup)
	{
		this.cup = cup;
	}

	/**
	 * Club record nested inside each team record; the nation is written as the value stored under
	 * the "code3" key of the nation's name map.
	 */
	public static class ExternalSportwayClub
	{
		public int club_id;
		public String club_name;
		public String country;

		public String city;
		public String street_address;

		public String systemId;

		public ExternalSportwayClub(RegistrationClub club)
		{
			this.club_id = club.getId();
			// Concatenating with "" makes a null name come out as the text "null" rather than a
			// JSON null.
			this.club_name = ""+club.getNameString();
			this.country = ""+club.getNation().getName().get("code3");

			this.city = club.getAddress().getCity();
			this.street_address = club.getAddress().getStreet();

			this.systemId = SportWayManager.getSportwaySystemId(club.getEdition());
		}
	}

	/**
	 * Team record; the address fields come from the team's registration club, not from the team
	 * itself.
	 */
	public static class ExternalSportwayTeam
	{
		public int teamID;
		public ExternalSportwayClub club_obj;
		public int age;
		public String city;
		public String country;
		public String gender;
		public String name;
		public String street_address;
        public String zipcode;

		public String systemId;

		public String home_arena = "";

		public ExternalSportwayTeam(Team team)
		{
			this.club_obj = new ExternalSportwayClub(team.getRegClub());
			this.systemId = SportWayManager.getSportwaySystemId(team.getEdition());
			// The name is formatted with the cup's own "team_simple" format for the team's
			// edition.
			this.name = team.getName().format(team.getEdition().getCup().getFormats().format("<*'team_simple'*>"));
			// Age is the year of the team's category as localised for its sub-cup and edition.
			this.age = team.getCategory().getLocal(team.getSubCup(),team.getEdition()).getYear();

			EntityAddressWrapper eaw = team.getRegClub().getAddress();
			// Only men and women set a gender; any other value leaves gender null, and Gson omits
			// null fields by default.
			switch(team.getCategory().getGender())
			{
				case men:	this.gender = "male"; break;
				case women:	this.gender = "female"; break;
			}
			this.city = eaw.getCity();
			this.country = eaw.getNation().getName().get("code3");
			this.street_address = eaw.getStreet();

			this.zipcode = eaw.getPostal();

			this.teamID = team.getId();
		}

	}

	public static class ExternalSportwayPlayer
	{
		public int playerID;
		public int teamID;
		public String first_name;
		public String last_name;
		public String number;

		public String systemId;

		public ExternalSportwayPlayer(Player player)
		{
			this.first_name = player.getName().format("<'name' format='first'>");
			this.last_name = player.getName().format("<'name' format='last'>");
			this.number = player.getShirtNr()+"";

			this.playerID = player.getId();
			this.teamID = player.getTeam().getId();

			this.systemId = SportWayManager.getSportwaySystemId(player.getTeam().getEdition());
		}
	}

	public static class ExternalSportwayMatch
	{
		public int gameID;
		public String arena;
		public String name;
		public String matchNr;
		public String start_time;
		public int home_team_id;
		public int away_team_id;

		public String systemId;

		public int[] periodLengths;

		/**
		 * Match record; formats supplies the cup-specific templates used for the arena, round,
		 * category and division texts.
		 */
		public ExternalSportwayMatch(Match match, Format formats)
		{
			this.systemId = SportWayManager.getSportwaySystemId(match.getEdition());

			this.arena = match.getName().format(formats.format("<*'arena_simple' format='source(arena)'*>"));
			this.start_time = match.getName().format("<'date' format='date(yyyy-MM-dd HH:mm:ss)'>");
			this.name = match.getMatchNumber().getMatchNr()+" "+match.getName().format( formats.format("<*'round_simple' format='source(round)'*>"));
			// The final name is the category short name, division and round joined by single
			// spaces.
			this.name = match.getName().format(formats.format("<'category.shortName'>"))+" "+
				match.getName().format(formats.format("<*'division_simple' format='source(division)'*>"))+" "+
				match.getName().format(formats.format("<*'round_simple' format='source(round)'*>"));

			// Period lengths are looked up by the rank of the match's own stage. If that finds
			// nothing, the edition's initial stage is tried, and then a fixed 25+25 is used. For
			// example, a stage with no entry in a template that defines the initial stage as
			// [20,20] yields {20,20}.
			List<Integer> periods = match.getRuleTemplate().getPeriodLengths().getForStage(match.getRound().getDivision().getStage().getRank());
			if(periods==null)
			{
				Edition edition = match.getEdition();
				periods = match.getRuleTemplate().getPeriodLengths().getForStage(edition.getInitialStage().getRank());
			}
			if(periods==null)
				this.periodLengths = new int[]{25,25};
			else
			{
				// The boxed list is copied into a plain int array so Gson writes a simple number
				// array.
				this.periodLengths = new int[periods.size()];
				for(int i=0;i<periods.size();i++)
					this.periodLengths[i] = periods.get(i);
			}
			this.gameID = match.getId();
            this.matchNr = match.getMatchNumber().getMatchNr();
			this.home_team_id = match.getHomeTeam().getId();
			this.away_team_id = match.getAwayTeam().getId();

		}

	}

	public static String serializeTeam(Team team)
	{
		return serializeTeams(Collections.singletonList(team));
	}
	/**
	 * The converter returns null when the team's edition has no Sportway system id, and
	 * Util.notNull is applied to the converted list before serialization.
	 */
	public static String serializeTeams(List<Team> teams)
	{
		Gson g = new Gson();
		List<ExternalSportwayTeam> list = Util.notNull(Util.convertList(teams, new Util.Converter<Team,ExternalSportwayTeam>()
		{
			@Override
			public ExternalSportwayTeam convert(Team s)
			{
				ExternalSportwayTeam est = new ExternalSportwayTeam(s);
				if(StringUtils.isBlank(est.systemId))
					return null;
				return est;
			}
		}));
		return g.toJson(list);
	}
	public static String serializeMatch(Match match, Format formats)
	{
		return serializeMatches(Collections.singletonList(match), formats);
	}
	public static String serializeMatches(final List<Match> matches, final Format formats)
	{
		Gson g = new Gson();
		// Matches go through Util.filterList with a converter that returns null for matches that
		// are not ready or have a blank system id.
		List<ExternalSportwayMatch> list = Util.filterList(matches, new Util.Converter<Match,ExternalSportwayMatch>()
		{
			@Override
			public ExternalSportwayMatch convert(Match s)
			{
				if(s.isReady())
				{
					ExternalSportwayMatch esm = new ExternalSportwayMatch(s,formats);
					if(StringUtils.isBlank(esm.systemId))
						return null;
					return esm;
				}
				return null;
			}
		});
		return g.toJson(list);
	}

	public static String serializePlayer(Player player)
	{
		return serializePlayers(Collections.singletonList(player));
	}
	/**
	 * Players follow the same conversion and null-dropping path as teams, taking the system id
	 * from the player's team edition.
	 */
	public static String serializePlayers(List<Player> players)
	{
		Gson g = new Gson();
		List<ExternalSportwayPlayer> list = Util.notNull(Util.convertList(players, new Util.Converter<Player,ExternalSportwayPlayer>()
		{
			@Override
			public ExternalSportwayPlayer convert(Player s)
			{
				ExternalSportwayPlayer esp = new ExternalSportwayPlayer(s);
				if(StringUtils.isBlank(esp.systemId))
					return null;
				return esp;
			}
		}));
		return g.toJson(list);
	}

}
