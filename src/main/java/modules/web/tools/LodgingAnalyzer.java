/*
 * Gathers lodging entities, either of one team or of every registration club of a name club in the
 * given edition and subcup that the session guard may edit, and answers questions about their
 * lodgings, restaurants, head counts and meal schedules. mapLodgings groups the entities by
 * lodging into a shared map; areAllLodgingsCoherent and isSameLodging build it on first use, but
 * getRandomLodgingSchedule, getLodgings and getPersonsAt only read it, so mapLodgings or one of
 * those two must run first. getMealSchedules chooses how to group schedules, and
 * getLodgingAssignments relies on the team that only the team constructor sets.
 */
package modules.web.tools;

import common.CountMap;
import common.HashListMap;
import common.Tuple;
import common.Util;
import common.session.SessionGuard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.NameClub;
import modules.cup.iface.RegistrationClub;
import modules.cup.iface.SubCup;
import modules.cup.iface.Team;
import modules.lodging.iface.Dorms;
import modules.lodging.iface.Lodging;
import modules.lodging.iface.LodgingEntity;
import modules.lodging.iface.Meal;
import modules.lodging.iface.Mealtime;
import modules.lodging.iface.Restaurant;
import modules.lodging.iface.TeamLodger;
import modules.lodging.impl.LodgingEntityImpl;
import modules.lodging.impl.LodgingRegClubImpl;
import modules.regman.iface.LodgingAlternative;

@SuppressWarnings("unchecked")
public class LodgingAnalyzer
{
  private Edition edition;
  private List<LodgingEntity> lodgingEntities;
  /**
   * Entities grouped by lodging; null until mapLodgings runs.
   */
  private Map<Lodging, Set<LodgingEntity>> lodgingLodgingEntities;
  private SubCup subCup;
  private SessionGuard sessionGuard;
  private Team team;
  
  /**
   * View over a list of mealtimes that derives the meals, days and restaurants it covers.
   */
  public static class MealSchedule
  {
    private List<Mealtime> mealtimes;
    
    public MealSchedule(List<Mealtime> mealtimes)
    {
      this.mealtimes = mealtimes;
    }
    
    /**
     * Distinct meals in Meal's natural order; duplicates are removed with contains, a linear scan
     * per mealtime.
     */
    public List<Meal> getMeals()
    {
      List<Meal> meals = new ArrayList<Meal>();
      for (Mealtime mt : mealtimes)
      {
        if (!meals.contains(mt.getMeal()))
        {
          meals.add(mt.getMeal());
        }
      }
      Collections.sort(meals);
      return meals;
    }
    
    public List<EditionDay> getDays()
    {
      List<EditionDay> days = new ArrayList<EditionDay>();
      for (Mealtime mt : mealtimes)
      {
        if (!days.contains(mt.getDay()))
        {
          days.add(mt.getDay());
        }
      }
      
      Collections.sort(days);
      return days;
    }
    
    /**
     * First mealtime for that meal and day, or null when none matches.
     */
    public Mealtime getMealtime(Meal meal, EditionDay day)
    {
      for (Mealtime mt : mealtimes)
      {
        if (mt.getMeal().equals(meal) && mt.getDay().equals(day))
        {
          return mt;
        }
      }
      return null;
    }
    
    /**
     * True when every mealtime for the meal uses the same restaurant, and also when the meal has
     * no mealtimes.
     */
    public boolean isSameRestaurantFor(Meal meal)
    {
      Restaurant rest = null;
      for (Mealtime mt : mealtimes)
      {
        if (mt.getMeal().equals(meal))
        {
          if (rest != null && !rest.equals(mt.getRestaurant()))
          {
            return false;
          }
          rest = mt.getRestaurant();
        }
      } 
      return true;
    }
    
    public boolean isSameRestaurant()
    {
      Restaurant rest = null;
      for (Mealtime mt : mealtimes)
      {
        if (rest != null && !rest.equals(mt.getRestaurant()))
        {
          return false;
        }
        rest = mt.getRestaurant();
      } 
      return true;
    }
    
    public Restaurant getRestaurantFor(Meal meal)
    {
      for (Mealtime mt : mealtimes)
      {
        if (mt.getMeal().equals(meal))
        {
          return mt.getRestaurant();
        }
      } 
      return null;
    }
    
    public Set<Restaurant> getRestaurants()
    {
      Set<Restaurant> restaurants = new HashSet<Restaurant>();
      for (Mealtime mt : mealtimes)
      {
        restaurants.add(mt.getRestaurant());
      }
      return restaurants;
    }
    
    /**
     * Returns the restaurant of the first mealtime, or null for an empty schedule.
     */
    public Restaurant getRandomRestaurant()
    {
      if (mealtimes.isEmpty())
      {
        return null;
      }
      return mealtimes.get(0).getRestaurant();
    }

    public boolean isEmpty()
    {
      return mealtimes.isEmpty();
    }

    /**
     * Appends to the list passed to the constructor.
     */
    public void addMealtimes(List<Mealtime> mealTimes)
    {
      mealtimes.addAll(mealTimes);
    }
  }
  
  /**
   * Per-lodging summary of a team's stay: how many persons sleep there each day and which dorm
   * slots (a Dorms with an index) are used on which days.
   */
  public static class LodgingAssignment
  {
    private Lodging lodging;
    private HashListMap<Tuple<Dorms, Integer>, EditionDay> lodgers = new HashListMap<Tuple<Dorms, Integer>, EditionDay>();
    private HashMap<EditionDay, Integer> persons = new HashMap<EditionDay, Integer>();
    
    public LodgingAssignment(Lodging lodging)
    {
      this.lodging = lodging;
    }
    
    public void add(int persons, LodgingAlternative la, HashListMap<Dorms, Integer> dorms)
    {     
      // Walks from start day to end day but skips the end day itself, so a stay from day 1 to day
      // 3 counts days 1 and 2; head counts add up across calls, e.g. 4 then 6 persons on one day
      // give 10.
      for (EditionDay day : la.getStartDay().to(la.getEndDay()))
      {      
        if (!Util.equals(day, la.getEndDay()))
        { 
          if (!this.persons.containsKey(day))
          {
            this.persons.put(day, persons);
          }
          else
          {
            this.persons.put(day, this.persons.get(day) + persons);
          }
          
          for (Dorms d : dorms.keySet())
          {
            for (int dorm : dorms.get(d))
            {
              lodgers.add(Tuple.create(d, dorm), day);
            }
          }
        }
      }
    }
    
    public List<EditionDay> getDays()
    {
      List<EditionDay> days = new ArrayList<EditionDay>(this.persons.keySet());
      Collections.sort(days);
      return days;
    }
    
    public List<Tuple<Dorms, Integer>> getDorms()
    {
      List<Tuple<Dorms, Integer>> dorms = new ArrayList<Tuple<Dorms, Integer>>(this.lodgers.keySet());
      
      // Dorm slots ordered by the label their Dorms gives for the slot index.
      Collections.sort(dorms, new Comparator<Tuple<Dorms, Integer>>()
      {
        @Override
        public int compare(Tuple<Dorms, Integer> o1, Tuple<Dorms, Integer> o2)
        {
          return o1.getFirst().getLabel(o1.getSecond()).compareTo(o2.getFirst().getLabel(o2.getSecond()));
        } 		
      });
      
      return dorms;
    }
    
    public int getPersons(EditionDay day)
    {
      // Only valid for days from getDays; an unknown day unboxes null and throws
      // NullPointerException.
      return persons.get(day);
    }
    
    public boolean hasDormOnDay(Tuple<Dorms, Integer> dorm, EditionDay day)
    {
      // Expects a slot returned by getDorms.
      return lodgers.get(dorm).contains(day);
    }
    
    public Lodging getLodging()
    {
      return lodging;
    }
    
  }
  
  public LodgingAnalyzer(NameClub nameClub, Edition edition, SubCup subCup, SessionGuard sessionGuard)
  {
    this.edition = edition;
    this.subCup = subCup;
    this.sessionGuard = sessionGuard;
    
    List<LodgingEntity> les = new ArrayList<LodgingEntity>();
        
    for (RegistrationClub rc : nameClub.getRegistrationClubs())
    {
      // Only registration clubs of this edition and subcup that the session guard allows to edit
      // contribute entities.
      if (rc.getEdition().equals(edition) && rc.getSubCup().equals(subCup) && sessionGuard.mayEdit(rc.getPostWrapped()))
      {
        les.addAll(LodgingEntityImpl.getLodgingEntities(rc));
      }
    }
    
    lodgingEntities = les;
  }
  
  public LodgingAnalyzer(Team team, Edition edition, SubCup subCup, SessionGuard sessionGuard)
  {
    this.edition = edition;
    this.subCup = subCup;
    this.sessionGuard = sessionGuard;
    this.team = team;
    this.lodgingEntities = LodgingEntityImpl.getLodgingEntitiesByTeam(team);
  }
  
  public void init(){}
  
  /**
   * Each entity's mealtime list is compared with the previous one; an empty list skips the
   * comparison but still becomes the previous list. So lists [A], [A], [] give true, while [A],
   * [], [A] give false because the third is compared with the empty one. An empty collection gives
   * true.
   */
  private boolean areLodgingEntitiesSame(Collection<LodgingEntity> entities)
  {
    boolean allSame = true;
    List<Mealtime> prevList = null;
    for (LodgingEntity le : entities)
    {
      List<Mealtime> list = le.getMealTimes();

      if (prevList != null && !list.isEmpty())
      {
        allSame = allSame && prevList.equals(list);
      }

      prevList = list;      
    }
    return allSame;
  }
  
  public boolean areAllLodgingEntitiesSame()
  {    
    return areLodgingEntitiesSame(lodgingEntities);
  }
  
  public void mapLodgings()
  {
    lodgingLodgingEntities = Util.map(lodgingEntities, new Util.Mapper<Lodging, LodgingEntity>()
    {
      @Override
      public Lodging map(LodgingEntity thing)
      {
        return thing.getLodging();
      }
    }, true);
    
  }
  
  /**
   * True when, within every lodging group, the entities' mealtime lists match per
   * areLodgingEntitiesSame.
   */
  public boolean areAllLodgingsCoherent()
  {    
    if (lodgingLodgingEntities == null)
    {
      mapLodgings();
    }
    
    boolean allCoherent = true;
    for (Lodging lodging : lodgingLodgingEntities.keySet())
    {
      Set<LodgingEntity> ents = lodgingLodgingEntities.get(lodging);
      
      allCoherent = allCoherent && areLodgingEntitiesSame(ents);
    }
    
    return allCoherent;
  }
  
  public boolean isSameLodging()
  {
    if (lodgingLodgingEntities == null)
    {
      mapLodgings();
    }
    
    // A null key, if present, is dropped so only real lodgings count; true for exactly one.
    Set<Lodging> set = new HashSet<Lodging>(lodgingLodgingEntities.keySet());
    set.remove(null);
    
    return set.size() == 1;
  }
  
  public MealSchedule getTotalSchedule()
  {
    // Starts from a new list so addMealtimes appends there rather than to an entity's list; the
    // result holds every mealtime of every entity, duplicates included.
    MealSchedule ms = new MealSchedule(new ArrayList<Mealtime>());
    
    for (LodgingEntity le : lodgingEntities)
    {
      ms.addMealtimes(le.getMealTimes());
    }
    
    return ms;
  }
  
  /**
   * Schedule of the first entity, or null when there are none.
   */
  public MealSchedule getRandomSchedule()
  {
    if (lodgingEntities.isEmpty())
    {
      return null;
    }
    return new MealSchedule(lodgingEntities.get(0).getMealTimes());
  }
  
  /**
   * Schedule of whichever entity the lodging's set yields first; a lodging without a group yields
   * an empty schedule, never null.
   */
  public MealSchedule getRandomLodgingSchedule(Lodging lodging)
  {
    if (!lodgingLodgingEntities.containsKey(lodging))
    {
      return new MealSchedule(new ArrayList<Mealtime>());
    }
    
    return new MealSchedule(lodgingLodgingEntities.get(lodging).iterator().next().getMealTimes());
  }
  
  public MealSchedule getLodgingEntitySchedule(LodgingEntity le)
  {
    return new MealSchedule(le.getMealTimes());
  }
  
  public Set<Restaurant> getRestaurants()
  {
    Set<Restaurant> restaurants = new HashSet<Restaurant>();
      
    for (LodgingEntity le : getLodgingEntities())
    {
      restaurants.addAll(le.getRestaurants());
    }
    
    return restaurants;
  }
  
  public Set<Lodging> getLodgings()
  {
    Set<Lodging> lodgings = new HashSet<Lodging>(lodgingLodgingEntities.keySet());
    
    lodgings.remove(null);
    
    return lodgings;
  }
  
  public List<LodgingEntity> getLodgingEntities()
  {
    return lodgingEntities;
  }
    
  /**
   * Each entity must be a LodgingRegClubImpl. Its total persons are added for every day from the
   * alternative's start day up to, not including, the entity's end day (or until next() returns
   * null); the result is the largest daily total. Example: 10 persons staying day 1 to 3 and 5
   * persons day 2 to 4 give 10, 15, 5 on days 1 to 3, so 15.
   */
  public int getPersonsAt(Lodging lodging)
  {
    Set<LodgingEntity> les = lodgingLodgingEntities.get(lodging);
    CountMap<EditionDay> dayPersons = new CountMap<EditionDay>();
    
    if (les != null)
    {
      for (LodgingEntity le : les)
      { 
        LodgingRegClubImpl lrc = (LodgingRegClubImpl) le;
        int persons = lrc.getTotalPersons();
        
        for (EditionDay day = le.getLodgingAlternative().getStartDay(); 
          day != null && !Util.equals(day, le.getEndDay()); day = day.next())
        {
          dayPersons.add(day, persons);
        }
      }
    }
    return dayPersons.max();
  }
  
  /**
   * Builds one LodgingAssignment per lodging from the team's entities, skipping entities without a
   * lodging; list order follows HashMap iteration.
   */
  public List<LodgingAssignment> getLodgingAssignments()
  {
    Map<Lodging, LodgingAssignment> map = new HashMap<Lodging, LodgingAssignment>();
    
    for (LodgingEntity<?> le : LodgingRegClubImpl.getLodgingEntitiesByTeam(team))
    {
      LodgingRegClubImpl club = (LodgingRegClubImpl)le;
      TeamLodger tl = club.getTeamLodger(team);
      int persons = tl.getPersons();
      Lodging l = club.getLodging();
      if (l != null)
      {
        if (!map.containsKey(l))
        {
          map.put(l, new LodgingAssignment(l));
        }
        
        map.get(l).add(persons, club.getLodgingAlternative(), tl.getDorms());
      }      
    }
    
    return new ArrayList<LodgingAssignment>(map.values());
  }
  
  /**
   * Three groupings: if all entities share one mealtime list, a single non-empty schedule under
   * the empty key; else if each lodging is internally uniform, one schedule per lodging name plus,
   * under the empty key, the schedule of entities without a lodging (empty when there are none);
   * else one schedule per entity keyed by its alternative name and lodging name. Keys that
   * coincide overwrite earlier entries.
   */
  public Map<String, MealSchedule> getMealSchedules()
  {
    Map<String, MealSchedule> map = new HashMap<String, MealSchedule>();
    
    if (areAllLodgingEntitiesSame())
    {
      MealSchedule ms = getRandomSchedule();
      if (ms != null && !ms.isEmpty())
      {
        map.put("", getRandomSchedule());
      }
    }
    else if (areAllLodgingsCoherent())
    {
      // areAllLodgingsCoherent has built the lodging map that getLodgings and
      // getRandomLodgingSchedule read.
      for (Lodging l : getLodgings())
      {
        map.put(l.getName().get("name"), getRandomLodgingSchedule(l));
      }
      
      MealSchedule schedule = getRandomLodgingSchedule(null);
      if (schedule != null)
      {
        map.put("", schedule);
      }
    }
    else
    {
      for (LodgingEntity le : getLodgingEntities())
      {
        if (le.getLodging() != null)
        {
          map.put(le.getLodgingAlternative().getCompleteNameString() + " " + le.getLodging().getName().get("name"), getLodgingEntitySchedule(le));            
        }
        else
        {
          map.put(le.getLodgingAlternative().getCompleteNameString(), getLodgingEntitySchedule(le));
        }          
      }
    }
    return map;
  }
}
