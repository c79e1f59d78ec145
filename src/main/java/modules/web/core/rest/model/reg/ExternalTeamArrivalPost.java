/*
 * Turns a team's travel sub-post into a flat snapshot of public fields. It holds the ids of the
 * post and its two ancestor posts and the team name. It holds the arrival and departure method,
 * edition day, clock time, line, notes and travel center, plus the transport alternatives and
 * person counts. It also builds a comma-separated summary of where the team lodges. The
 * constructor reads everything from the wrapper once. Afterwards, getPost looks the wrapper up
 * again by the stored id.
 */
package modules.web.core.rest.model.reg;

import common.CountMap;
import common.Util;
import common.name.Format;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import modules.common.iface.Language;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Team;
import modules.lodging.iface.Lodging;
import modules.lodging.iface.LodgingEntity;
import modules.lodging.iface.LodgingRegClub;
import modules.lodging.iface.TeamLodger;
import modules.lodging.impl.LodgingEntityImpl;
import modules.regman.TravelCenter;
import modules.regman.iface.TransportAlternative;
import modules.regman.impl.ArrivalMethod;
import modules.regman.wrap.PostWrapper;
import modules.regman.wrap.team.TeamArrivalSubPostWrapper;
import modules.web.core.jangular.EditRegistrationController.ExternalDay;
import modules.web.core.rest.providers.ExternalPath;
import modules.web.core.rest.providers.ExternalPathReset;

/**
 * The team arrival post resource.
 */
@ExternalPath("reg/{regClubPostId}/teams/{teamPostId}/arrivals/{id}")
public class ExternalTeamArrivalPost
  {
  public int regClubPostId;

  public int teamPostId;

  public int id;

  public String teamName;
  public String contactName;
  public String contactPhone;

  @ExternalPath
  public String url;


  public boolean arrivalActive;
  public ArrivalMethod arrivalMethod;
  public ExternalDay arrivalDay;
  public int arrivalHour;
  public int arrivalMinute;
  public long arrivalDate;
  public String arrivalLine;
  public String arrivalNotes;

  @ExternalPathReset
  public ExternalTravelCenter arrivalTravelCenter;


  public boolean departureActive;
  public ArrivalMethod departureMethod;
  public ExternalDay departureDay;
  public int departureHour;
  public int departureMinute;
  public long departureDate;
  public String departureLine;
  public String departureNotes;

  @ExternalPathReset
  public ExternalTravelCenter departureTravelCenter;


  public boolean transportActive;

  @ExternalPathReset
  public ExternalTransportAlternative arrivalTransportAlternative;

  public int arrivalPersons;

  @ExternalPathReset
  public ExternalTransportAlternative departureTransportAlternative;

  public int departurePersons;

  public String arrivalKey;
  public String departureKey;

  public String lodgingDescription;


  public ExternalTeamArrivalPost(TeamArrivalSubPostWrapper post, Language lang)
    {
    // The grandparent wrapper is the registration club post and the parent is the team post; the
    // same chain also leads to the form, edition and cup used below.
    regClubPostId = post.getParent().getParent().getPost().getId();
    teamPostId = post.getParent().getPost().getId();
    id = post.getPost().getId();

    arrivalActive = post.isArrivalActive();
    arrivalMethod = post.getArrivalMethod();
    Format formats = post.getParent().getParent().getForm().getEdition().getCup().getFormats();
    // The team name is rendered through a pattern looked up in the cup's format set, so its shape
    // depends on that cup's configuration.
    teamName = post.getParent().getName().format(formats.format("<*'tspw_shortcat'*>"));

    // getEditionDay returns null when the time matches no day of the edition; arrivalDay then
    // stays null while arrivalDate and the hour and minute are still filled.
    EditionDay day = post.getParent().getParent().getForm().getEdition().getEditionDay(new Date(post.getArrivalTime()));
    if (day != null)
      {
      arrivalDay = new ExternalDay(day, lang);
      }

    // Calendar.getInstance uses the JVM's default time zone, so the hour and minute are local to
    // the server; for example, a time at 14:30 local gives arrivalHour 14 and arrivalMinute 30.
    Calendar cal = Calendar.getInstance();
    arrivalDate = post.getArrivalTime();
    cal.setTimeInMillis(arrivalDate);
    arrivalHour = cal.get(Calendar.HOUR_OF_DAY);
    arrivalMinute = cal.get(Calendar.MINUTE);
    arrivalLine = post.getArrivalLine();
    arrivalNotes = post.getArrivalNotes();

    TravelCenter tc = post.getArrivalTravelCenter();
    if (tc != null)
      {
      arrivalTravelCenter = new ExternalTravelCenter(tc);
      }

    departureActive = post.isDepartureActive();
    departureMethod = post.getDepartureMethod();

    // The day variable is reused for the departure lookup, with the same null rule as for arrival.
    day = post.getParent().getParent().getForm().getEdition().getEditionDay(new Date(post.getDepartureTime()));
    if (day != null)
      {
      departureDay = new ExternalDay(day, lang);
      }

    // A fresh Calendar is taken for departure, so no field set for arrival carries over.
    cal = Calendar.getInstance();
    departureDate = post.getDepartureTime();
    cal.setTimeInMillis(departureDate);
    departureHour = cal.get(Calendar.HOUR_OF_DAY);
    departureMinute = cal.get(Calendar.MINUTE);
    departureLine = post.getDepartureLine();
    departureNotes = post.getDepartureNotes();

    tc = post.getDepartureTravelCenter();
    if (tc != null)
      {
      departureTravelCenter = new ExternalTravelCenter(tc);
      }

    // The two transport alternatives and the person counts are copied whether or not
    // transportActive is set.
    transportActive = post.isTransportActive();

    TransportAlternative ta = post.getArrivalTransportAlternative();
    if (ta != null)
      {
      arrivalTransportAlternative = new ExternalTransportAlternative(ta, lang);
      }
    arrivalPersons = post.getArrivalPersons();

    ta = post.getDepartureTransportAlternative();
    if (ta != null)
      {
      departureTransportAlternative = new ExternalTransportAlternative(ta, lang);
      }
    departurePersons = post.getDeparturePersons();

    // Sums booked persons per lodging for this team. Only entities that have a lodging and are
    // LodgingRegClub instances count, and the team's TeamLodger supplies the number. With no team
    // the map stays empty and lodgingDescription ends up empty.
    CountMap<Lodging> lodgingCounter = new CountMap<Lodging>();
    Team team = post.getParent().getTeam();
    if (team != null)
      {
      List<LodgingEntity> lodgingEntities = LodgingEntityImpl.getLodgingEntitiesByTeam(team);

      for (LodgingEntity le : lodgingEntities)
        {
        if (le.getLodging() != null && le instanceof LodgingRegClub)
          {
          LodgingRegClub lrc = (LodgingRegClub)le;
          TeamLodger tl = lrc.getTeamLodger(team);
          lodgingCounter.add(le.getLodging(), tl.getPersons());
          }
        }
      }

    // Orders lodgings by id, treating a null lodging as id 0. This makes the description list
    // lodgings in a stable order.
    Comparator<Lodging> comparator = new Comparator<Lodging>()
      {
      @Override
      public int compare(Lodging o1,
          Lodging o2)
        {
        return id(o1) - id(o2);
        }

      private int id(Lodging o1)
        {
        return o1 == null ? 0 : o1.getId();
        }
      };
    TreeMap<Lodging, Integer> sortedMap = new TreeMap<Lodging, Integer>(comparator);
    sortedMap.putAll(lodgingCounter);

    lodgingDescription = "";

    // Person counts are shown only when more than one lodging is involved. With lodgings A of 12
    // persons and B of 4 the text is "A (12), B (4)"; with A alone it is just "A".
    boolean withPersons = sortedMap.size() > 1;

    for (Lodging l : sortedMap.keySet())
      {
      lodgingDescription = lodgingDescription + l.getName().get("name");
      if (withPersons)
        {
        lodgingDescription = lodgingDescription + " (" + sortedMap.get(l) + ")";
        }
      lodgingDescription = lodgingDescription + ", ";
      }
    // Each entry is followed by ", ", so the last two characters are removed; an empty map leaves
    // the string empty and skips this.
    if (lodgingDescription.length() > 0)
      {
      lodgingDescription = lodgingDescription.substring(0, lodgingDescription.length() - 2); // chop off last two
      }

    // The key joins method, time, line, travel center name and lodging description with "|". Two
    // posts with equal values in these fields produce equal keys.
    arrivalKey = Util.join(new Object[] {post.getArrivalMethod(),
                                         post.getArrivalTime(),
                                         post.getArrivalLine(),
                                         nameTravelCenter(post.getArrivalTravelCenter()),
                                         lodgingDescription},
                           "|");

    departureKey = Util.join(new Object[] {post.getDepartureMethod(),
                                           post.getDepartureTime(),
                                           post.getDepartureLine(),
                                           nameTravelCenter(post.getDepartureTravelCenter()),
                                           lodgingDescription},
                             "|");
    }


  /**
   * Null-safe: a missing travel center yields null rather than failing.
   */
  private static String nameTravelCenter(TravelCenter tc)
    {
    if (tc == null)
      return null;
    return tc.getName().get("name");
    }


  /**
   * Looks the wrapper up again by the post id rather than holding it, and casts it to the arrival
   * wrapper type.
   */
  public TeamArrivalSubPostWrapper getPost()
    {
    return (TeamArrivalSubPostWrapper)PostWrapper.byId(id);
    }


  /**
   * Snapshot of a travel center: id, the arrival methods it supports and its name.
   */
  public static class ExternalTravelCenter
    {
    public int id;
    public Set<ArrivalMethod> arrivalMethods;
    public String name;


    public ExternalTravelCenter(TravelCenter travelCenter)
      {
      id = travelCenter.getId();
      arrivalMethods = travelCenter.getArrivalMethods();
      name = travelCenter.getName().get("name");
      }
    }

  /**
   * Snapshot of a transport alternative. It holds the id, name, allowed arrival and departure
   * days, travel centers, price flags and price amounts.
   */
  public static class ExternalTransportAlternative
    {
    public int id;
    public String name;

    public List<ExternalDay> arrivalDays = new ArrayList<ExternalDay>();
    public List<ExternalDay> departureDays = new ArrayList<ExternalDay>();
    public List<ExternalTravelCenter> travelCenters = new ArrayList<ExternalTravelCenter>();
    public boolean hasReturnJourneyPrice;
    public boolean hasSingleJourneyPrice;

    public double returnJourneyPrice;
    public double arrivalJourneyPrice;
    public double departureJourneyPrice;



    public ExternalTransportAlternative(TransportAlternative transportAlternative, Language lang)
      {
      id = transportAlternative.getId();
      name = transportAlternative.getName().get("name");
      // Days are rebuilt from their dates here, unlike the outer class, which passes the
      // EditionDay itself to ExternalDay.
      for (EditionDay day : transportAlternative.getArrivalEditionDays())
        {
        arrivalDays.add(new ExternalDay(day.getDate(), lang));
        }
      for (EditionDay day : transportAlternative.getDepartureEditionDays())
        {
        departureDays.add(new ExternalDay(day.getDate(), lang));
        }
      for (TravelCenter tc : transportAlternative.getTravelCenters())
        {
        travelCenters.add(new ExternalTravelCenter(tc));
        }
      hasReturnJourneyPrice = transportAlternative.hasReturnJourneyPrice();
      hasSingleJourneyPrice = transportAlternative.hasSingleJourneyPrice();
      // All three price objects are read without null checks, whatever the has-price flags say, so
      // each getter must return a non-null price here.
      returnJourneyPrice = transportAlternative.getReturnJourneyPrice().amount;
      arrivalJourneyPrice = transportAlternative.getArrivalJourneyPrice().amount;
      departureJourneyPrice = transportAlternative.getDepartureJourneyPrice().amount;
      }



    }
  }
