package algorithm.schedule;

import algorithm.jacop.constraints.And;
import algorithm.jacop.constraints.AnySameDayLocation;
import algorithm.jacop.constraints.Distance;
import algorithm.jacop.constraints.DistanceGrid;
import algorithm.jacop.constraints.IfThen;
import algorithm.jacop.constraints.IfThenElse;
import algorithm.jacop.constraints.In;
import algorithm.jacop.constraints.Not;
import algorithm.jacop.constraints.Or;
import algorithm.jacop.constraints.PrimitiveConstraint;
import algorithm.jacop.constraints.XeqC;
import algorithm.jacop.constraints.XltY;
import algorithm.jacop.constraints.XplusClteqZ;
import algorithm.jacop.constraints.XplusYlteqZ;
import algorithm.jacop.core.Domain;
import algorithm.jacop.core.IntervalDomain;
import algorithm.jacop.core.Store;
import algorithm.jacop.core.Variable;
import algorithm.jacop.cupman.MatchVariables;
import algorithm.jacop.cupman.ScheduleVariables;
import algorithm.jacop.search.TravelDistanceOrder;
import common.HashListMap;
import common.HashMatrix;
import common.ProgressListener;
import common.Tuple;
import common.Util;
import common.log.Logga;
import common.name.Format;

import db.DataSet;
import db.Filter;
import db.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.EntityFactory;
import modules.common.iface.Location;
import modules.common.impl.LocationImpl;
import modules.common.impl.TravelPathImpl;
import modules.cup.iface.BaseTeam;
import modules.cup.iface.Category;
import modules.cup.iface.Conference;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.LinkTeam;
import modules.cup.iface.Match;
import modules.cup.iface.RuleTemplate;
import modules.cup.iface.SubCup;
import modules.schedule.iface.Arena;
import modules.schedule.iface.Size;

public class ConstraintScheduler {

  @Filter({ "vcmaMatchId=%d" })
  private static final Query getTeams = new Query(ConstraintScheduler.class,
      123561,
      "SELECT vcma.matchId AS vcmaMatchId, vct.*"
          + " , vcma.status, vcma.role "
          + " FROM cm.view_teams AS vct, cash.matchActors AS vcma "
          + "WHERE vct.id = vcma.entityId "
          + "\tAND vct.editionId = %d");

  private Store store;
  private Map<Location, Domain> locationDomains, areaDomains;
  private Map<EditionDay, Domain> dayDomains;
  private HashListMap<Category, Match> categoryMatches;
  private HashListMap<Match, Location> matchAreas;
  private HashListMap<Location, Location> differentSizeBlockers;
  private Map<Size, HashMatrix<Location, EditionDay, Domain>> differentSizeDomains;
  private HashMatrix<Arena, EditionDay, List<ScheduleVariables>> scheduleItemBlocks;
  private Set<Match> fixed;
  private Map<Integer, Arena> arenas = new HashMap<Integer, Arena>();
  private Edition edition;
  private SubCup subcup;
  private HashMap<Match, MatchVariables> matches;
  private HashListMap<Location, Arena> locationArenas;
  private IntervalDomain taboo;
  private List<EditionDay> days;
  private Size size;
  private HashListMap<Variable, Tuple<PrimitiveConstraint, Variable>> jointMatches;
  private Map<Match, Domain> matchDayDomains;
  private Map<Variable, Variable> playoffMatchPairs;
  private Map<Tuple<Variable, Variable>, PrimitiveConstraint> playoffIsSameDay;
  private TravelDistanceOrder tdo;
  private boolean oneArenaForCategories;
  private HashMatrix<BaseTeam, Match, Boolean> hasImplicitRound;
  private int[][] distanceGrid;
  private HashMatrix<Match, Object, List<Match>> sameDayMatches;
  private ProgressListener pl;
  private Format formats;

  private void addScheduleItemBlockers() {
    for (Map.Entry<Tuple<Arena, EditionDay>, List<ScheduleVariables>> e : scheduleItemBlocks
        .entrySet()) {
      if (differentSizeBlockers.containsKey(e.getKey().getFirst())) {
        for (ScheduleVariables sv : e.getValue()) {
          // The value goes through milliseconds and back, so it equals the latest start, e.g.
          // 10500 gives 500*60000 = 30,000,000 ms, then 30,000,000/60000 + 10000 = 10500.
          int time = (sv.timeVariable.domain.max() - 10000) * 60 * 1000;
          int variableTime = time / 60000 + 10000;
          int duration = sv.timeVariable.duration;
          if (!differentSizeDomains.containsKey(size)) {
            differentSizeDomains.put(size, new HashMatrix<Location, EditionDay, Domain>());
          }
          HashMatrix<Location, EditionDay, Domain> dfb = differentSizeDomains.get(size);
          for (Location l : differentSizeBlockers.get(e.getKey().getFirst())) {
            if (!dfb.containsKey(l, e.getKey().getSecond())) {
              dfb.put(l, e.getKey().getSecond(), new IntervalDomain());
            }
            // Every location blocked by this arena gets the slot from the item's latest start
            // through that start plus its duration, for the item's day. The domains are filed
            // under the current size field, not a per-item size.
            dfb.get(l, e.getKey().getSecond()).addDom(variableTime, variableTime + duration);
          }
        }
      }
    }
  }

  private void imposeCategoryRules() {
    for (Category c : categoryMatches.keySet()) {
      boolean oneArena = c.getLocal(subcup, edition).getRuleTemplate().getOneArenaForCategory();
      if (oneArena) {
        oneArenaForCategories = true;
        List<Match> matches = categoryMatches.get(c);
        imposeSameDayLocation(matches, null);
      }
    }
  }

  private void imposeImplicitSameDayRules() {
    for (Match m : sameDayMatches.columnKeySet()) {
      Map<Object, List<Match>> relatedMatches = sameDayMatches.columns(m);
      List<List<Match>> matchLists = new ArrayList<List<Match>>(relatedMatches.values());
      Variable locationm = matches.get(m).locationVariable;
      for (int i = 0; i < matchLists.size(); i++) {
        for (int j = i + 1; j < matchLists.size(); j++) {
          List<Match> listi = matchLists.get(i);
          List<Match> listj = matchLists.get(j);
          for (Match mi : listi) {
            for (Match mj : listj) {
              Variable locationi = matches.get(mi).locationVariable;
              Variable locationj = matches.get(mj).locationVariable;
              // If mi and mj share a day but not a location, m may not share a location with mi.
              // Only matches from two different causes' lists are paired, so every combination
              // across causes gets its own constraint.
              store.impose(new IfThen("SAME_NOT_SAME_LOCATION_NOT_SAME_DAY", new And(
                  isSameDay(locationi, locationj), new Not(isSameLocation(locationi, locationj))),
                  new Not(isSameLocation(locationm, locationi))));
            }
          }
        }
      }
    }
  }

  private PrimitiveConstraint isSameDay(List<Match> matches) {
    ArrayList<PrimitiveConstraint> ands = new ArrayList<PrimitiveConstraint>();
    // The list is copied so that removing fixed matches leaves the caller's list unchanged.
    matches = new ArrayList<Match>(matches);
    matches.removeAll(fixed);
    if (!matches.isEmpty()) {
      Domain check = Domain.of(this.matches.get(matches.get(0)).locationVariable.domain);
      for (int i = 0; i < matches.size(); i++) {
        check = check.intersect(this.matches.get(matches.get(i)).locationVariable.domain);
      }
      // A null return means the matches have no location value in common, so callers must handle
      // null.
      if (check.isEmpty()) {
        return null;
      }
      for (EditionDay day : dayDomains.keySet()) {
        Domain dd = dayDomains.get(day);
        List<In> ins = new ArrayList<In>();
        for (Match match : matches) {
          ins.add(new In(this.matches.get(match).locationVariable, dd));
        }
        ands.add(new And(ins.toArray(new PrimitiveConstraint[0])));
      }
      return new Or(ands);
    } else {
      // Every match is fixed, so an always-true constraint is returned: a variable whose only
      // value is 1, compared with 1.
      return new XeqC(new Variable(store, 1, 1), 1);
    }
  }

  /**
   * A location value belongs to both a day domain and a location domain, so one location variable
   * carries both the day and the place.
   */
  private PrimitiveConstraint isSameLocation(Variable adam, Variable eve) {
    ArrayList<PrimitiveConstraint> ands = new ArrayList<PrimitiveConstraint>();
    for (Location location : locationArenas.keySet()) {
      Domain dd = locationDomains.get(location);
      ands.add(new And(new In(adam, dd), new In(eve, dd)));
    }
    return new Or(ands);
  }

  private void imposeNightRest(Match m1, Match m2, int wait) {
    if (fixed.contains(m1) && fixed.contains(m2)) {
      return;
    }
    if (matches.containsKey(m1) && matches.containsKey(m2)) {
      Variable time1 = matches.get(m1).timeVariable;
      Variable time2 = matches.get(m2).timeVariable;
      Variable location1 = matches.get(m1).locationVariable;
      Variable location2 = matches.get(m2).locationVariable;
      // Times are in minutes, so on the following day the rule is time1 + wait - 1440 <= time2.
      // For example, time1 at 1200 with wait 600 needs time2 >= 360. Any common offset on both
      // times cancels out.
      int midnight = 60 * 24;
      store.impose(new IfThen("IMPOSE_NIGHT_REST", isFollowingDays(location1, location2),
          new XplusClteqZ(time1, wait - midnight, time2)));
    }
  }

  private void imposeMatchOrder(Match m1, Match m2, int wait, String name, boolean require) {
    if (m1.equals(m2)) {
      throw new RuntimeException("Both matches were the same. " + name + ", m1 = "
          + matches.get(m1).name + "  m2 = " + matches.get(m2).name);
    }
    if (fixed.contains(m1) && fixed.contains(m2)) {
      return;
    }
    if (matches.containsKey(m1) && matches.containsKey(m2)) {
      Variable time1 = matches.get(m1).timeVariable;
      Variable time2 = matches.get(m2).timeVariable;
      Variable location1 = matches.get(m1).locationVariable;
      Variable location2 = matches.get(m2).locationVariable;
      PrimitiveConstraint isSameDay = isSameDay(location1, location2);
      // The wait can grow by up to 10000 above the minimum so that DistanceGrid can add the travel
      // between the two locations.
      Variable waitVariable = new Variable(store, wait, wait + 10000);
      store.impose(new DistanceGrid(waitVariable, location1, location2, wait, distanceGrid));
      XplusYlteqZ withinDay = new XplusYlteqZ(time1, waitVariable, time2);
      // Between days the order is set on the location values, which assumes those values rise with
      // the day.
      XltY betweenDays = new XltY(location1, location2);
      // Om man kan vända på tiden i matchormningen utan problem så gör man det
      // Annars vill vi inte fucka upp matchordningen
      if (fixed.contains(m1) && !require) {
        if (time1.min() + wait >= time2.max()) {
          withinDay = new XplusYlteqZ(time2, waitVariable, time1);
        }
        if (location1.min() >= location2.max()) {
          betweenDays = null;
        }
      }
      if (fixed.contains(m2) && !require) {
        if (time1.min() + wait >= time2.max()) {
          withinDay = new XplusYlteqZ(time2, waitVariable, time1);
        }
        if (location1.min() >= location2.max()) {
          betweenDays = null;
        }
      }
      if (betweenDays == null) {
        store.impose(new IfThen("MatchOrder[" + wait + "]_" + name, isSameDay, withinDay));
      } else {
        store.impose(new IfThenElse("MatchOrder[" + wait + "]_" + name, isSameDay, withinDay,
            betweenDays));
      }
      // This records that time2 depends on time1 whenever they share a day, and the search order
      // uses it.
      jointMatches.add(time2, Tuple.create(isSameDay, time1));
      tdo.addPreviousMatchData(location2, location1, isSameDay);
    }
  }

  private void imposeMaxMatchWait(Match m1, Match m2, int wait, int duration, boolean relax) {
    if (m1.equals(m2)) {
      throw new RuntimeException("Both matches were the same");
    }
    if (fixed.contains(m1) && fixed.contains(m2)) {
      return;
    }
    if (matches.containsKey(m1) && matches.containsKey(m2)) {
      Variable time1 = matches.get(m1).timeVariable;
      Variable time2 = matches.get(m2).timeVariable;
      Variable location1 = matches.get(m1).locationVariable;
      Variable location2 = matches.get(m2).locationVariable;
      if (relax) {
        // The constraint is first tried on a separate level so it can be undone if it makes the
        // store inconsistent.
        store.setLevel(store.level + 1);
      }
      PrimitiveConstraint isSameDay = isSameDay(location1, location2);
      // On the same day, time2 <= time1 + wait + duration + 1. For example, wait 60 and duration
      // 30 give time2 <= time1 + 91. Otherwise m1's day must come first.
      IfThenElse constraint = new IfThenElse("MatchOrderMax", isSameDay, new XplusClteqZ(time2,
          -(wait + duration + 1), time1), new XltY(location1, location2));
      store.impose(constraint);
      if (relax) {
        if (store.consistency()) {
          // Removing the trial level also removes the constraint, so it is imposed again on the
          // base level.
          store.removeLevel(store.level);
          store.setLevel(store.level - 1);
          store.impose(constraint);
        } else {
          store.removeLevel(store.level);
          store.setLevel(store.level - 1);
          // For example, wait 60, duration 30, and minimums 100 and 150 give diff 50 <= 90, so
          // diff becomes 180 and the warning reports 150 min.
          int diff = time2.min() - time1.min();
          if (diff <= wait + duration) {
            diff = wait * 2 + duration * 2;
          }
          // Relax the max wait time instead of giving up, and add a warning
          Logga.Debug("JaCoP", "Misslyckades med längsta vilotid, dubblar!" + location1 + " "
              + location2);
          pl.message(
              common.T.T("Längst vila för kort"),
              ProgressListener.ProgressPriority.Warning,
              common.T.T("X min längsta vila mellan två matcher i Z var för kort, använder Y min istället",
                  wait,
                  diff - duration,
                  m1
                      .getName()
                      .format(
                          formats.format("<*'division_simple' format='source(division)'*> <'category.shortName'>"))),
              null);
          constraint = new IfThenElse("MatchOrderMax", isSameDay, new XplusClteqZ(time2,
              -(diff + 1), time1), new XltY(location1, location2));
          store.impose(constraint);
        }
      }
    }
  }

  private void imposeSameDayLocation(List<Match> matches, Object cause) {
    matches = new ArrayList<Match>(matches);
    // Only unfixed matches that have variables take part.
    matches.removeAll(fixed);
    matches.retainAll(this.matches.keySet());
    if (cause instanceof BaseTeam) {
      // A team cause also gets the global rule tying same-day matches to one location.
      store.impose(new AnySameDayLocation(dayDomains.values(), getLocationVariables(matches),
          arenas, locationDomains));
    }
    for (int i = 0; i < matches.size(); i++) {
      if (cause != null) {
        // Each match stores its cause and the whole list, and imposeImplicitSameDayRules reads
        // them, so this must run before that method.
        sameDayMatches.put(matches.get(i), cause, matches);
      }
      for (int j = 0; j < matches.size(); j++) {
        if (i != j) {
          Variable location1 = this.matches.get(matches.get(i)).locationVariable;
          Variable location2 = this.matches.get(matches.get(j)).locationVariable;
          store.impose(new IfThen("SAME_DAY_LOCATION", isSameDay(location1, location2),
              isSameLocation(location1, location2)));
        }
      }
    }
  }

  private boolean isMissingRound(Match m1, Match m2, BaseTeam team, ProgressListener pl) {
    // Only team and m2 are consulted, and the initializer is called on every check.
    initConferenceMatchTeamShit(pl);
    return hasImplicitRound.containsKey(team, m2);
  }

  private void imposeSameDayMaxPlayTime(List<Match> matches,
      BaseTeam team,
      int time,
      int extraMatchTime,
      int expectedMatchCount) {
    matches = new ArrayList<Match>(matches);
    matches.removeAll(fixed);
    matches.retainAll(this.matches.keySet());
    for (int i = 0; i < matches.size(); i++) {
      for (int j = i + 1; j < matches.size(); j++) {
        if (i != j) {
          Variable location1 = this.matches.get(matches.get(i)).locationVariable;
          Variable location2 = this.matches.get(matches.get(j)).locationVariable;
          Variable time1 = this.matches.get(matches.get(i)).timeVariable;
          Variable time2 = this.matches.get(matches.get(j)).timeVariable;
          if (extraMatchTime > 0) {
            // j - i + 1 counts the matches from i to j in list order. For example, i=0 and j=2
            // with expectedMatchCount 2 gives 3 > 2.
            boolean hasExtraMatch = (j - i + 1) > expectedMatchCount;
            boolean hasMissingMatch = isMissingRound(matches.get(i), matches.get(j), team, pl);
            if (hasExtraMatch || hasMissingMatch) {
              // time is raised in place, so later pairs keep every earlier increase.
              time += extraMatchTime;
            }
          }
          // Distance bounds |time1 - time2| by time.
          store.impose(new IfThen("SAME_DAY_MAXPLAYTIME", isSameDay(location1, location2),
              new Distance(time1, time2, new Variable(store, 0, time))));
        }
      }
    }
  }

  private void imposePlayoffRules(Match match,
      List<Match> matchTeams,
      Map<Match, List<Match>> turnedMatchMatches) {
    // matchTeams needs at least two entries.
    Match match1 = matchTeams.get(0);
    Match match2 = matchTeams.get(1);
    if (matches.containsKey(match1) && matches.containsKey(match2) && matches.containsKey(match)) {
      Variable locationMatch = matches.get(match).locationVariable;
      Variable location1 = matches.get(matchTeams.get(0)).locationVariable;
      Variable location2 = matches.get(matchTeams.get(1)).locationVariable;
      Variable time1 = matches.get(matchTeams.get(0)).timeVariable;
      Variable time2 = matches.get(matchTeams.get(1)).timeVariable;
      int numberOfMatchesADay = 8;
      if (getSetting(match, RuleTemplate.Settings.oneArenaForTeams).isTrue()) {
      }
      if (fixed.contains(match1) && fixed.contains(match2)) {
        return;
      }
      store.impose(isSameDay(location1, location2));
      if (getSetting(match, RuleTemplate.Settings.playoffJitterEnabled).isTrue()) {
        int duration = getMatchLength(match)
            + getSetting(match, RuleTemplate.Settings.pauseLength)
                .getInt();
        int wait = getSetting(match, RuleTemplate.Settings.playoffJitter).getInt();
        // Values up to numberOfMatchesADay + 1 count match slots and are multiplied by duration.
        // For example, 3 slots with a 40 min match and a 10 min pause give 150. Larger values are
        // taken as they stand.
        if (wait <= numberOfMatchesADay + 1) { // Platsbelastning, alltså matcharena
          wait *= duration;
        }
        Variable distance = new Variable(store, 0, wait);
        // wait is reused, so the check below tests the same-day jitter, not playoffJitter.
        wait = getSetting(match, RuleTemplate.Settings.playoffJitterSameDay).getInt();
        if (wait <= numberOfMatchesADay + 1) { // Platsbelastning, alltså matcharena
          wait *= duration;
        }
        Variable distanceSameDay = new Variable(store, 0, wait);
        // The same-day test compares this match with the first feeding match, which chooses the
        // jitter that applies.
        PrimitiveConstraint isSameDay = isSameDay(locationMatch, location1);
        if (wait == 0) {
          playoffMatchPairs.put(time1, time2);
          playoffIsSameDay.put(Tuple.create(time1, time2), isSameDay);
        }
        store.impose(new IfThenElse("Playoff", isSameDay, new Distance(time1,
            time2, distanceSameDay), new Distance(time1, time2, distance)));
      }
    }
  }

  /**
   * This recurses through turnedMatchMatches, so that map must not contain a cycle, and every
   * match reached needs variables.
   */
  private List<Variable> getBranchMatches(Match match, Map<Match, List<Match>> turnedMatchMatches) {
    List<Variable> branchMatches = new ArrayList<Variable>();
    branchMatches.add(matches.get(match).locationVariable);
    if (turnedMatchMatches.containsKey(match)) {
      List<Match> matches = turnedMatchMatches.get(match);
      for (Match m : matches) {
        branchMatches.addAll(getBranchMatches(m, turnedMatchMatches));
      }
    }
    return branchMatches;
  }

  private PrimitiveConstraint isSameDay(Variable adam, Variable eve) {
    ArrayList<PrimitiveConstraint> ands = new ArrayList<PrimitiveConstraint>();
    for (EditionDay day : dayDomains.keySet()) {
      Domain dd = dayDomains.get(day);
      // Only days that both variables can still reach are offered. If there are none, the Or is
      // empty.
      if (!dd.intersect(adam.domain).isEmpty() && !dd.intersect(eve.domain).isEmpty()) {
        ands.add(new And(new In(adam, dd), new In(eve, dd)));
      }
    }
    return new Or(ands);
  }

  private PrimitiveConstraint isFollowingDays(Variable adam, Variable eve) {
    ArrayList<PrimitiveConstraint> ands = new ArrayList<PrimitiveConstraint>();
    for (EditionDay day : dayDomains.keySet()) {
      Domain dd = dayDomains.get(day);
      EditionDay next = day.next();
      // Only a following day that is a playday counts.
      if ((next != null) && next.isPlayday()) {
        Domain nd = dayDomains.get(next);
        if (!dd.intersect(adam.domain).isEmpty() && !nd.intersect(eve.domain).isEmpty()) {
          ands.add(new And(new In(adam, dd), new In(eve, nd)));
        }
      }
    }
    return new Or(ands);
  }

  private List<Location> getAreas(Match match) {
    Set<Location> locations = new HashSet<Location>(matchAreas.get(match));
    if (locations.isEmpty()) {
      return new ArrayList<Location>();
    }
    if (isClosed(locations, match)) {
      // The set is iterated through a copy because it grows inside the loop.
      for (Location area : new ArrayList<Location>(locations)) {
        locations.addAll(TravelPathImpl.getAllConnectedAreas(area));
      }
    }
    if (isClosed(locations, match)) {
      Logga.Debug(
          "WARNING",
          "No open areas found " + Util.join(matchAreas.get(match), "<'name'>", ", ", " and ")
              + " => " + Util.join(locations, "<'name'>", ", ", " and "));
      // An empty result means the match has no open area, even after adding connected areas.
      return new ArrayList<Location>();
    }
    if (locations.size() > 1) {
      // When other locations remain, this one location, loaded by id, is dropped.
      LocationImpl location = EntityFactory.get(16720475, LocationImpl.class);
      locations.remove(location);
    }
    return new ArrayList<Location>(locations);
  }

  private boolean isClosed(Set<Location> areas, Match match) {
    Domain areaDomain = getAreaDomain(areas);
    areaDomain = areaDomain.intersect(matchDayDomains.get(match));
    if (areas.size() == 1) {
    }
    // An area set is closed when every value it allows on the match's days lies in taboo.
    return areaDomain.subtract(this.taboo).isEmpty();
  }

  private class VariableConverter implements Util.Converter<Integer, Variable> {

    @Override
    public Variable convert(Integer s) {
      // This gives a constant variable whose only value is s.
      return new Variable(store, s, s);
    }
  }

  private Domain getDomain(List<EditionDay> days) {
    Domain domain = new IntervalDomain();
    for (EditionDay day : days) {
      // Days that have no domain are skipped and do not count as empty.
      if (!dayDomains.containsKey(day)) {
        continue;
      }
      domain.addDom(dayDomains.get(day));
    }
    return domain;
  }

  private Domain getAreaDomain(Collection<Location> areas) {
    Domain domain = new IntervalDomain();
    for (Location area : areas) {
      if (!areaDomains.containsKey(area)) {
        Domain dom = new IntervalDomain();
        List<LocationImpl> locations = area.getChildren(LocationImpl.class, edition);
        for (Location location : locations) {
          if (locationDomains.containsKey(location)) {
            dom.addDom(locationDomains.get(location));
          }
        }
        // The union is cached per area, empty ones included, so later calls skip the child lookup.
        areaDomains.put(area, dom);
      }
      domain.addDom(areaDomains.get(area));
    }
    // It throws rather than return an empty domain, which would leave a match with nowhere to go.
    if (domain.isEmpty()) {
      throw new RuntimeException("There are no valid arenas in the designated areas: "
          + areas.toString());
    }
    return domain;
  }

  private Domain getAreaDomain(Location area) {
    Domain domain = new IntervalDomain();
    if (!areaDomains.containsKey(area)) {
      Domain dom = new IntervalDomain();
      List<LocationImpl> locations = area.getChildren(LocationImpl.class, edition);
      for (Location location : locations) {
        if (locationDomains.containsKey(location)) {
          dom.addDom(locationDomains.get(location));
        }
      }
      areaDomains.put(area, dom);
    }
    domain = areaDomains.get(area);
    if (domain.isEmpty()) {
      throw new RuntimeException("There are no valid arenas in the designated areas: "
          + area.toString());
    }
    return domain;
  }

  public List<BaseTeam> getTeams(Match match) {
    List<BaseTeam> teams = getTeamsInConference.getEntities(BaseTeam.class, match, edition);
    teams.addAll(getTeamsInPlayoff.getEntities(BaseTeam.class, match, edition));
    // With fewer than two real teams, one placeholder per stored position is added. This assumes
    // the round's division is a Conference.
    if (teams.size() < 2) {
      DataSet ds = getTeamsInConferenceWithNoTeam.runQuery(match, edition, edition);
      while (ds.next()) {
        teams.add(new ConferenceTeam((Conference) match.getRound().getDivision(), ds.getInt("pos")));
      }
    }
    teams = Util.filterList(teams, new Util.Converter<BaseTeam, BaseTeam>() {
      @Override
      public BaseTeam convert(BaseTeam s) {
        if (s instanceof LinkTeam) {
          LinkTeam lt = (LinkTeam) s;
          BaseTeam bt = lt.getLinkTeam();
          // A link whose team is not known yet becomes a placeholder for its linked division and
          // position.
          if (bt == null) {
            return new ConferenceTeam((Conference) lt.getLinkDivision(), lt.getLinkPosition());
          } else {
            return bt;
          }
        }
        return s;
      }
    });
    return teams;
  }

  public List<Match> getMatchTeams(Match match) {
    return getMatchInPlayoff.getEntities(Match.class, match, edition);
  }
}
