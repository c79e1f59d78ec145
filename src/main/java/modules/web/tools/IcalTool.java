/*
 * Builds ical4j calendars of match events, either for one team's matches or for all matches of a
 * club, reading matches from the shared MatchCache. Both public calendar methods start from
 * createCalendar and add one VEvent per match through createMatchEvent, passing the team whose
 * view the event takes. The WebRequest given to the constructor supplies the language for every
 * localized summary, description and arena name.
 */
package modules.web.tools;

import common.Util;
import common.context.Context;
import common.name.composite.CompositeName;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.common.iface.Location;
import modules.common.iface.Text;
import modules.common.impl.EntityAddressWrapper;
import modules.cup.iface.Cup;
import modules.cup.iface.Edition;
import modules.cup.iface.NameClub;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.cup.results.iface.Goal;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchCache;
import modules.cup.wrap.MatchTimeWrapper;
import modules.schedule.iface.Arena;
import modules.schedule.impl.ArenaImpl;
import modules.web.core.WebRequest;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.CalScale;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.Geo;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.TzId;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.Version;

public class IcalTool
{

  WebRequest wr;

  public IcalTool(WebRequest r)
  {
    this.wr = r;
  }
  

  /**
   * The product id includes the cup's alpha name when a cup is in context, else a fixed product
   * string; version 2.0, Gregorian scale and a "+00" time zone id are always set.
   */
  private Calendar createCalendar()
  {
    Calendar calendar = new Calendar();
    Cup cup = Context.getContext().getCup();
    if (cup == null)
    {
      calendar.getProperties().add(new ProdId("-//Fixture Planner//Fixture Planner 1.0//EN"));
    }
    else
    {
      calendar.getProperties().add(new ProdId("-//" + cup.getAlphaName() + "//Fixture Planner//EN"));
    }
    calendar.getProperties().add(Version.VERSION_2_0);
    calendar.getProperties().add(CalScale.GREGORIAN);
    calendar.getProperties().add(new TzId("+00"));
    return calendar;
  }

  public Calendar getTeamCalendar(Team team)
  {
    Calendar calendar = createCalendar();
    
    List<CachedMatch> matches = MatchCache.me().getMatchesWithTeam(team.getId());
    
    for (CachedMatch match : matches)
    {
      calendar.getComponents().add(createMatchEvent(match, team));
    }
    
    return calendar;
  }
  
  public Calendar getClubCalendar(NameClub club, Edition edition, SubCup subcup)
  {
    Calendar calendar = createCalendar();
    
    List<Team> teams = club.getTeams();
    // Index of the club's teams by id, used to decide which side of each match belongs to the
    // club.
    Map<Integer, Team> teamIds = new HashMap<Integer, Team>();
    
    for (Team team : teams)
    {
      teamIds.put(team.getId(), team);
    }
    
    List<CachedMatch> matches = MatchCache.me().getNameClubMatches(club.getId(), 20000);
    
    for (CachedMatch match : matches)
    {
      // The home team is taken when it is a club team, otherwise the away team is assumed to be,
      // so a match between two club teams yields one event, seen from the home team.
      if (teamIds.containsKey(match.getHomeId()))
      {
        calendar.getComponents().add(createMatchEvent(match, teamIds.get(match.getHomeId())));
      }
      else
      {
        calendar.getComponents().add(createMatchEvent(match, teamIds.get(match.getAwayId())));
      }
    }
    
    return calendar;
  }  
  

  public VEvent createMatchEvent(CachedMatch match, Team team)
  {
    MatchTimeWrapper mtw = new MatchTimeWrapper(match.getMatch());
    long time = match.getStartTime();
    DateTime start = new DateTime(time);
    // The cached start is shifted with Util.moveToTimeZone using the cup's time zone id and then
    // flagged as UTC, in line with the "+00" zone on calendar and event; the end adds the match
    // length from MatchTimeWrapper to that shifted millisecond value.
    time = Util.moveToTimeZone(time, team.getEdition().getCup().getTimeZone().getID());
    start = new DateTime(time);
    start = new DateTime(time);
    start.setUtc(true);
    DateTime end = new DateTime(time+mtw.getLength());
    end.setUtc(true);
    
    // Opponent side relative to the given team: away when the team plays at home, home otherwise;
    // its enum name goes into the name under "other" for both formats.
    Goal.Actor other = null;
    if (match.getHomeId() == team.getId())
    {
      other = Goal.Actor.away;
    }
    else
    {
      other = Goal.Actor.home;
    }
    
    CompositeName name = new CompositeName(match.getName());
    name.add("other", ""+other);
    
    Text text = name.format("Web.iCalendar.MatchSummary", Context.getContext().getCup().getFormats(), true);

    // Joining match id and team id gives a match shown in two team calendars two distinct UIDs.
    Uid uid = new Uid(match.getMatchId() + "-" + team.getId() + "@fixtureplanner.example");        
    
    VEvent matchEvent = new VEvent(start, end, text.get(wr.getLanguage()));
    matchEvent.getProperties().add(new TzId("+00"));
    matchEvent.getProperties().add(uid );
    
    text = name.format("Web.iCalendar.MatchDescription", Context.getContext().getCup().getFormats(), true);
    
    matchEvent.getProperties().add(new Description(text.get(wr.getLanguage())));

    Arena arena = (Arena)ArenaImpl.SQL.getEntity(match.getArenaId());
    
    // Location is set only when the arena exists; a Geo pair, street, optional postal code and
    // city are added only when the address wrapper has an address, giving e.g. "Arena - Main St,
    // 12345, Town".
    if (arena != null)
    {
      Location location = arena.getLocation();
      String arenaName = 
        arena.getName().format("<*'arena_simple'*>", Context.getContext().getCup().getFormats(), false).get(wr.getLanguage());

      EntityAddressWrapper eaw = new EntityAddressWrapper(location);
      if (eaw.hasAddress())
      {
        matchEvent.getProperties().add(new Geo(new BigDecimal(eaw.getLatitude()), new BigDecimal(eaw.getLongitude())));
        arenaName += " - "+eaw.getStreet();
        if (eaw.getPostal() != null)
        {
          arenaName += ", "+eaw.getPostal();
        }
        arenaName += ", "+eaw.getCity();
      }
      
      matchEvent.getProperties().add(new net.fortuna.ical4j.model.property.Location(arenaName));
    }
    
    return matchEvent;
  }
    
}
