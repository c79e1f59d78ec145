/*
 * Assembles one team's schedule into a time-ordered list of events, then into consecutive stays at
 * places. build runs once from the constructor. It gathers overnight sleep and wake markers from
 * the team's lodging, an arrival event, mealtimes at restaurants, the team's matches at arenas,
 * and the custom events returned for the edition, then sorts them by start time. It then walks the
 * sorted list, opening a TimelinePlace whenever the location changes and often attaching a Travel
 * whose walking and driving directions are fetched at once. Both lists are computed only at
 * construction.
 */
package common;

import com.google.maps.model.TravelMode;

import common.geocode.Directions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import modules.EntityFactory;
import modules.common.iface.CustomLocationEvent;
import modules.common.iface.Location;
import modules.common.impl.CustomLocationEventImpl;
import modules.cup.iface.Conference;
import modules.cup.iface.Division;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.Team;
import modules.cup.wrap.CachedMatch;
import modules.cup.wrap.MatchCache;
import modules.lodging.iface.LodgingEntity;
import modules.lodging.iface.Mealtime;
import modules.lodging.impl.LodgingEntityImpl;
import modules.lodging.impl.MealImpl;
import modules.regman.wrap.team.TeamSubPostWrapper;
import modules.schedule.iface.Arena;
import modules.schedule.impl.ArenaImpl;

public class TeamTimeline {

  private Team team;
  private List<TimelineEvent> events;
  private List<TimelinePlace> groups;

  public TeamTimeline(Team team) {
    this.team = team;
    build();
  }

  private void build() {
    this.events = new ArrayList<>();
    Edition edition = team.getEdition();
    TeamSubPostWrapper tspw = team.getSubPostWrapper();
    long arrivalTime = tspw.getLastArrival();
    List<LodgingEntity> lodgingEntities = LodgingEntityImpl.getLodgingEntitiesByTeam(team);
    for (LodgingEntity le : lodgingEntities) {
      this.events.addAll(TimelineEvent.lodging(le));
    }
    // This first sort covers only the lodging events, so Util.first below yields the earliest
    // sleep marker and the arrival can borrow its lodging as location.
    Collections.sort(events, new Comparator<TimelineEvent>() {
      @Override
      public int compare(TimelineEvent o1, TimelineEvent o2) {
        return Long.compare(o1.startTime, o2.startTime);
      }
    });
    // An arrival time of zero or less adds no arrival event. With no lodging, the arrival gets a
    // null location.
    if (arrivalTime > 0) {
      TimelineEvent firstLodgingEvent = Util.first(this.events);
      if (firstLodgingEvent != null) {
        this.events.add(0,
          new TimelineEvent(TimelineEventType.arrival, firstLodgingEvent.location, arrivalTime, arrivalTime));
      } else {
        this.events.add(0,
          new TimelineEvent(TimelineEventType.arrival, null, arrivalTime, arrivalTime));
      }
    }
    MealImpl.getAll();
    for (LodgingEntity le : lodgingEntities) {
      List<Mealtime> mealtimes = le.getMealTimes();
      events.addAll(TimelineEvent.mealtimes(mealtimes));
    }
    List<CachedMatch> cms = MatchCache.me().getMatchesWithTeam(team.getId());
    for (CachedMatch cm : cms) {
      events.add(TimelineEvent.match(cm, team));
    }
    for (CustomLocationEvent cle : CustomLocationEventImpl.getByEdition(edition)) {
      events.add(TimelineEvent.custom(cle));
    }
    // Collections.sort is stable, so events with equal start times keep their insertion order:
    // arrival, lodging, meals, matches, then custom events.
    Collections.sort(events, new Comparator<TimelineEvent>() {
      @Override
      public int compare(TimelineEvent o1, TimelineEvent o2) {
        return Long.compare(o1.startTime, o2.startTime);
      }
    });
    this.groups = new ArrayList<>();
    Location lastLocation = null;
    TimelineEventType lastType = null;
    TimelineEvent lastEvent = null;
    TimelinePlace currentPlace = null;
    for (TimelineEvent e : events) {
      // A null location on either side always opens a new place. lastLocation then becomes null,
      // so the event after a location-less one also opens a new place.
      boolean newLocation = lastLocation == null || e.location == null
        || !Util.equals(lastLocation.getLocation(), e.location.getLocation());
      if (newLocation) {
        currentPlace = new TimelinePlace(e.location);
        // Travel is attached unless two consecutive events are both sleep or wake, or both meals
        // of the same type. For example, moving from one lodging's wake marker to another
        // lodging's sleep marker gets no Travel. isSameType is reached only when lastLocation is
        // set, which implies lastEvent is set too.
        if (lastLocation == null
          || (!(isSleepType(lastType) && isSleepType(e.type)) && !isSameType(lastEvent, e))
        )
          currentPlace.pre = new Travel(lastLocation, e.location);
        lastLocation = e.location;
        groups.add(currentPlace);
      }
      // An event that Util.equals judges equal to the previous one is not added again, but it
      // still becomes lastEvent and sets lastType.
      if (lastEvent == null || !Util.equals(e, lastEvent))
        currentPlace.addEvent(e);
      lastType = e.type;
      lastEvent = e;
    }
  }

  private boolean isSameType(TimelineEvent e1, TimelineEvent e2) {
    // True only when both events are food and their meal names match under Util.equals, which also
    // covers two null names.
    return e1.type == TimelineEventType.food && e2.type == TimelineEventType.food
      && Util.equals(e1.mealType, e2.mealType);
  }

  private boolean isSleepType(TimelineEventType type) {
    // Only sleep and wake count; sleeping does not.
    return type == TimelineEventType.sleep || type == TimelineEventType.wake;
  }

  public List<TimelineEvent> getEvents() {
    return events;
  }

  public List<TimelinePlace> getGroups() {
    return groups;
  }

  /**
   * Route between two consecutive places. Directions are requested eagerly in the constructor, and
   * two lookups, walking and driving, are made only when both ends are known.
   */
  public static class Travel {
    private Location from;
    private Location to;
    private Directions.DirectionsData walking;
    private Directions.DirectionsData driving;

    public Travel(Location from, Location to) {
      this.from = from;
      this.to = to;
      // The first place, or one following a location-less event, has from set to null; it gets no
      // directions, so hasTravelTimes is false.
      if (from != null && to != null) {
        this.walking = Directions.getDirections(from.getLocation(), to.getLocation(), TravelMode.WALKING);
        this.driving = Directions.getDirections(from.getLocation(), to.getLocation(), TravelMode.DRIVING);
      }
    }

    public Location getFrom() {
      return from;
    }

    public Location getTo() {
      return to;
    }

    public boolean hasTravelTimes() {
      return walking != null || driving != null;
    }

    // in minutes
    public int getWalkingTime() {
      if (walking == null)
        return 0;
      // Truncates the route duration divided by 60, so 599 gives 9; with no walking route, the
      // result is 0.
      return (int) (walking.duration / 60);
    }

    // in minutes
    public int getDrivingTime() {
      if (driving == null)
        return 0;
      return (int) (driving.duration / 60);
    }

    /**
     * Distance comes from the walking route only; a missing walking route gives 0 even if a
     * driving route exists.
     */
    public int getDistance() {
      if (walking == null)
        return 0;
      return (int) walking.distance;
    }

    /**
     * Under 1000 gives whole metres, e.g. 850 m. Under 10000 gives one decimal in kilometres, e.g.
     * 2500 gives 2.5 km, with the decimal mark from the JVM default locale. Larger values are
     * rounded to whole kilometres, e.g. 12500 gives 13 km. No walking route gives 0 m.
     */
    public String getDistanceString() {
      double dist = getDistance();
      if (dist < 1000)
        return "" + getDistance() + " m";
      if (dist < 10000)
        return String.format("%.1f", getDistance() / 1000.0) + " km";
      return "" + (int) (Math.round(dist / 1000)) + " km";
    }

  }

  /**
   * One stay at a single location, with the events that happened there in time order.
   */
  public static class TimelinePlace {

    /**
     * Holds the Travel leading into this place, or stays null when build attaches none.
     */
    public Object pre;
    private Location location;
    private List<TimelineEvent> events;

    public TimelinePlace(Location l) {
      this.events = new ArrayList<>();
      this.location = l;
    }

    public void addEvent(TimelineEvent e) {
      events.add(e);
    }

    public List<TimelineEvent> getEvents() {
      return events;
    }

    public Location getLocation() {
      return location;
    }

    public Object getPre() {
      return pre;
    }
  }

  /**
   * build produces arrival, the lodging code produces sleep and wake, and the factories produce
   * food, game and custom.
   */
  public static enum TimelineEventType {
    arrival, departure, food, game, custom, sleeping, sleep, wake
  }

  /**
   * One scheduled item with a start and end in epoch milliseconds. Only the fields relevant to its
   * type are set: the custom event, the match and conference position, or the meal name.
   */
  public static class TimelineEvent extends FieldObject {
    private CustomLocationEvent customEvent;
    private int matchIndexInConference;
    private int matchCountInConference;
    private boolean isLastConferenceMatch;
    private TimelineEventType type;
    private Location location;
    private long startTime;
    private long endTime;
    private String mealType;
    private CachedMatch cm;

    public static TimelineEvent custom(CustomLocationEvent event) {
      TimelineEvent te = new TimelineEvent(TimelineEventType.custom, event.getLocation(), event.getStartTime(),
        event.getEndTime());
      te.customEvent = event;
      return te;
    }

    public CustomLocationEvent getCustomEvent() {
      return customEvent;
    }

    public static TimelineEvent match(CachedMatch cm, Team team) {
      Arena arena = EntityFactory.get(cm.getArenaId(), ArenaImpl.class);
      // The match's arena serves as its location, so matches at the same arena group into one
      // place.
      TimelineEvent te = new TimelineEvent(TimelineEventType.game, arena, cm.getStartTime(), cm.getEndTime());
      te.matchDetails(cm, team);
      return te;
    }

    private void matchDetails(CachedMatch cm, Team team) {
      this.cm = cm;
      Division teamDiv = team.getDivision();
      Division matchDiv = (Division) EntityFactory.get(cm.getDivisionId());
      // When the team's division is not a Conference, the index, count and last-match flag keep
      // their defaults of 0, 0 and false.
      if (teamDiv instanceof Conference) {
        Conference conf = (Conference) teamDiv;
        List<CachedMatch> confmatches = conf.getCachedMatches(team);
        // indexOf gives -1 if the match is absent from the conference list.
        int idx = confmatches.indexOf(cm);
        matchIndexInConference = idx;
        matchCountInConference = confmatches.size();
        // With four conference matches, only index 3 is the last one.
        isLastConferenceMatch = matchIndexInConference == matchCountInConference - 1;
      }
    }

    public int getMatchIndexInConference() {
      return matchIndexInConference;
    }

    public int getMatchCountInConference() {
      return matchCountInConference;
    }

    public boolean isLastConferenceMatch() {
      return isLastConferenceMatch;
    }

    public static List<TimelineEvent> mealtimes(List<Mealtime> mealtimes) {
      List<TimelineEvent> list = new ArrayList<>();
      for (Mealtime mt : mealtimes) {
        // Start and end are the day's date in milliseconds plus the mealtime's offsets, so those
        // offsets are taken as milliseconds. The event's location is the restaurant.
        TimelineEvent te = new TimelineEvent(TimelineEventType.food, mt.getRestaurant(),
          mt.getDay().getDate().getTime() + mt.getDinnerTime(),
          mt.getDay().getDate().getTime() + mt.getDinnerEndTime());
        te.mealType = mt.getMeal().getNameString();
        list.add(te);
      }
      return list;
    }

    public static List<TimelineEvent> lodging(LodgingEntity le) {
      List<TimelineEvent> list = new ArrayList<>();
      // An entity without a lodging gives no events.
      if (le.getLodging() == null)
        return list;
      EditionDay startDay = le.getStartDay();
      EditionDay endDay = le.getEndDay();
      EditionDay nextDay;
      // Covers each night from the start day up to, but not including, the end day. A
      // Friday-to-Sunday stay yields sleep and wake pairs for Friday and Saturday nights, four
      // events in all. Equal start and end days yield nothing, and the loop also stops if a day
      // has no next day.
      for (EditionDay currentDay = startDay; currentDay != null && !currentDay.equals(endDay); currentDay = nextDay) {
        nextDay = currentDay.next();
        if (nextDay == null)
          break;
        Calendar sleepCal = currentDay.getBeginningOfDay();
        // The sleep marker is a zero-length event at 23:59 on the current day.
        sleepCal.set(Calendar.HOUR_OF_DAY, 23);
        sleepCal.set(Calendar.MINUTE, 59);
        Calendar wakeCal = nextDay.getBeginningOfDay();
        // The wake marker is a zero-length event at hour 1 of the next day's calendar, keeping
        // whatever minutes getBeginningOfDay set.
        wakeCal.set(Calendar.HOUR_OF_DAY, 1);
        TimelineEvent e = new TimelineEvent(TimelineEventType.sleep, le.getLodging(), sleepCal.getTime(),
          sleepCal.getTime());
        list.add(e);
        e = new TimelineEvent(TimelineEventType.wake, le.getLodging(), wakeCal.getTime()
          , wakeCal.getTime());
        list.add(e);
      }
      return list;
    }

    public TimelineEvent(TimelineEventType type, Location location, long startTime, long endTime) {
      super();
      this.type = type;
      this.location = location;
      this.startTime = startTime;
      this.endTime = endTime;
    }

    public TimelineEvent(TimelineEventType type, Location location, Date start, Date end) {
      this(type, location, start.getTime(), end.getTime());
    }

    public TimelineEventType getType() {
      return type;
    }

    public Location getLocation() {
      return location;
    }

    public long getStartTime() {
      return startTime;
    }

    public long getEndTime() {
      return endTime;
    }

    public String getMealType() {
      return mealType;
    }

    /**
     * Compares day of year and year through Util.getCalendar, so 22:00 on 31 December to 01:00 on
     * 1 January counts as two days.
     */
    public boolean isSameDay() {
      Calendar startCal = Util.getCalendar(new Date(startTime));
      Calendar endCal = Util.getCalendar(new Date(endTime));
      return startCal.get(Calendar.DAY_OF_YEAR) == endCal.get(Calendar.DAY_OF_YEAR)
        && startCal.get(Calendar.YEAR) == endCal.get(Calendar.YEAR);
    }

    public boolean overnight() {
      return !isSameDay();
    }

    public CachedMatch getCachedMatch() {
      return cm;
    }

  }

}
