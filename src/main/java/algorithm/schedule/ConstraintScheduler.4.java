package algorithm.schedule;

import algorithm.jacop.core.Domain;
import algorithm.jacop.core.Interval;
import algorithm.jacop.core.IntervalDomain;
import algorithm.jacop.core.IntervalEnumeration;
import algorithm.jacop.core.Store;
import algorithm.jacop.core.Variable;
import algorithm.jacop.cupman.ScheduleVariables;
import com.google.maps.model.TravelMode;
import common.HashListMap;
import common.HashMatrix;
import common.ProgressListener;
import common.Tuple;
import common.Util;
import common.cache.Cached;
import common.cache.Taints;
import common.context.Context;
import common.geocode.Directions;
import common.log.Logga;
import common.task.TaskManager;

import db.DataSet;
import db.Query;
import db.QueryFilter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import modules.EntityFactory;
import modules.common.iface.Capability;
import modules.common.iface.Location;
import modules.common.impl.LocationImpl;
import modules.cup.iface.Edition;
import modules.cup.iface.EditionDay;
import modules.cup.iface.SubCup;
import modules.cup.impl.RoundImpl;
import modules.regman.impl.forms.club.StandardFormImpl;
import modules.regman.impl.forms.team.TeamArrivalSubFormImpl;
import modules.schedule.iface.Arena;
import modules.schedule.iface.OpeningHours;
import modules.schedule.iface.ScheduleItem;
import modules.schedule.iface.Size;
import modules.schedule.impl.ArenaImpl;

import renterio.schedulenew.bundle.cupmanager.ScheduleChanges;

public class ConstraintScheduler {

	/**
	 * Cached results are invalidated by schedule and general changes.
	 */
	@Cached({Taints.schedule, Taints.general})
	private static final Query getScheduleItems = new Query(ConstraintScheduler.class, 123509,
			"SELECT * FROM sched.scheduleItems WHERE editionId = %d AND subcupId = %d");

	private Store store;
	
	private Map<Location, Domain> locationDomains;
	private Map<Location, Domain> areaDomains;
	private Map<EditionDay, Domain> dayDomains;

	private HashListMap<Location, Location> differentSizeBlockers;
	private HashMatrix<Location, EditionDay, List<ScheduleVariables>> differentSizeBlocks;
	private Map<Size, HashMatrix<Location, EditionDay, Domain>> differentSizeDomains;
	private HashMatrix<Arena, EditionDay, ScheduleVariables> openingHourBlocks;
	private HashMatrix<Arena, EditionDay, Tuple<Variable,Integer>> closingHourBlocks;
	private HashMatrix<Arena, EditionDay, ScheduleVariables> closingHourVariables;
	private HashMatrix<Arena, EditionDay, List<ScheduleVariables>> scheduleItemBlocks;
	private Map<Integer,Arena> arenas = new HashMap<Integer,Arena>(); 

	private Edition edition;
	private SubCup subcup;
	private StandardFormImpl form;
	private TeamArrivalSubFormImpl arrivalForm;
	private boolean arrivalPerTeam;

	private GetRoundRankTask.GetRoundRankResult roundRanks;

	private ScheduleChanges changes;

	private HashListMap<Location, Arena> locationArenas;
	private IntervalDomain taboo;
	private List<EditionDay> days;
	private int dayLocationDomainSize;
	private int arenaCount;
	private Size size;

	/**
	 * Matches of size go on sub-arenas that fit it. A parent arena and its sub-arena are linked as
	 * blockers when only one of them fits size. Every arena with any supported size is also listed
	 * against itself.
	 */
	private void initLocationArenas(ProgressListener pl) {
		List<Location> _arenas = LocationImpl.getLocationsByEditionFeature(edition, Capability.Feature.Arena);

		locationArenas = new HashListMap<Location, Arena>();
		differentSizeBlockers = new HashListMap<Location, Location>();

		for (Location _arena : _arenas) {
			for (Arena main : _arena.getChildren(ArenaImpl.class, edition)) {
				List<Arena> children = new ArrayList<Arena>();
				boolean foundChild = false;
				for (Arena child : main.getChildren(ArenaImpl.class, edition)) {
					if (child.supports(size)) {
						children.add(child);
						locationArenas.add(_arena, child);
						if (!main.supports(size))
							differentSizeBlockers.add(child, main);
						foundChild = true;
					} 
					else {
						if (main.supports(size))
							differentSizeBlockers.add(main, child);
					}
					if (child.getSupportedSizes().size() > 0) {
						differentSizeBlockers.add(child, child);
					}
				}
				// When both a parent and a sub-arena fit size, only the sub-arenas are used and a
				// warning is shown. The parent is used only when no sub-arena fits.
				if (main.supports(size)) {
					if (foundChild) {					
						String format = Context.getContext().getCup().getFormats().format("<*'arena_simple'*>");		
						pl.message(common.T.T("Linjer på planerna"),ProgressListener.ProgressPriority.Warning,  
								common.T.T("Både X och en delplan till X har storleken Y. " +
										"Alla matcher kommer läggas på delplanerna med storlek Y.",main.getName().format(format),size.getName().get("name")),null);
					}
					else
						locationArenas.add(_arena, main);
				}
				if (main.getSupportedSizes().size() > 0) {
					differentSizeBlockers.add(main, main);
				}
			}
		}
	}

	private void initDayLocationDomain() {
		dayLocationDomainSize = 0;
		arenaCount = 0;
		locationDomains = new HashMap<Location, Domain>();
		areaDomains = new HashMap<Location,Domain>();
		dayDomains = new LinkedHashMap<EditionDay,Domain>();
		taboo = new IntervalDomain();
		matchLengths = new HashSet<Integer>();
		domainValues = new HashMap<Integer,Integer>();

		differentSizeBlocks = new HashMatrix<Location, EditionDay, List<ScheduleVariables>>();
		scheduleItemBlocks = new HashMatrix<Arena, EditionDay, List<ScheduleVariables>>();
		floatingGroundVariables = new HashMap<Variable,Integer>();
		openingHourBlocks = new HashMatrix<Arena,EditionDay,ScheduleVariables>();
		closingHourVariables = new HashMatrix<Arena,EditionDay,ScheduleVariables>();
		closingHourBlocks = new HashMatrix<Arena,EditionDay,Tuple<Variable,Integer>>();

		// Each (day, arena) pair gets its own consecutive integer, day by day, so a single value
		// names both where and which day. With 2 days and 3 arenas, day one uses 0..2 and day two
		// uses 3..5.
		for (EditionDay day : days) {			
			// arenaCount is reset for each day, so after the loop it holds the number of arenas
			// scheduled per day.
			arenaCount = 0;
			int dayFrom = dayLocationDomainSize;
			for (Location location : locationArenas.keySet()) {
				int locationFrom = dayLocationDomainSize;
				for (Arena a : locationArenas.get( location) ) {

					int quality = a.getQuality() - 3;
					Logga.Debug("JaCoP","Placed " + a.getName().get("name") + ", day " + day.getDay() + " at " + dayLocationDomainSize+ " with quality " + quality);
					// An arena collects one value per day in its domain. Intersecting it with a
					// day's domain later yields exactly one value.
					if (locationDomains.containsKey( a))
						locationDomains.get( a).addDom(dayLocationDomainSize, dayLocationDomainSize);
					else locationDomains.put(a, new IntervalDomain(dayLocationDomainSize, dayLocationDomainSize));

					domainValues.put(dayLocationDomainSize,quality);
					arenas.put(dayLocationDomainSize, a);

					OpeningHours oo = a.getOpeningHours();

					long openingTime = oo.getOpeningTimeInMillis(day); 
					long closingTime = oo.getClosingTimeInMillis(day);

					if (oo.isClosed(day)) {
						Logga.Debug("JaCoP","Taboo: " + a.getName().get("name") + ", day " + day.getDay());
						taboo.addDom(dayLocationDomainSize, dayLocationDomainSize);
						// A closed day gets an opening time of a full day, so the opening block
						// below covers the whole day. The day's value is also marked taboo.
						openingTime = 24*60*60*1000;
					}

					// A closing time before the opening time means the arena closes after
					// midnight, so a day is added. For example, opening at 08:00 and closing at
					// 01:00 gives a closing time of 25:00.
					if (closingTime < openingTime)
						closingTime += 24 * 60 * 60 * 1000;

					ScheduleVariables ooVariables = new ScheduleVariables("");
					// Times in the store carry a 10000 offset, so this opening block starts at
					// minute 0 of the day.
					ooVariables.createFixedVariables(store, 10000, dayLocationDomainSize, arenas);

					// The block runs from midnight to opening, in minutes. Opening at 08:00 gives
					// 480.
					int ooduration =  (int) (openingTime/(60*1000));
					ooVariables.setDuration(ooduration);
					matchLengths.add(ooduration);

					openingHourBlocks.put(a, day, ooVariables);

					Variable colocation = new Variable(store, dayLocationDomainSize, dayLocationDomainSize);

					// These are the minutes from closing to midnight. Closing at 22:00 gives 120.
					int coduration = (int)(24*60*60*1000 - closingTime)/(60*1000);
					closingHourBlocks.put(a, day, Tuple.create(colocation, coduration));
					// floatingGroundVariables keeps the minute without the 10000 offset.
					floatingGroundVariables.put(colocation,(int)(closingTime/(60*1000)));

					if (oo.isClosingTimeFixed(day)) {
						ScheduleVariables coVariables = new ScheduleVariables("");
						coVariables.createFixedVariables(store, 10000 + (int)(closingTime/(60*1000)), dayLocationDomainSize, arenas);

						// The fixed closing block runs from closing to the end of the following
						// day. Closing at 22:00 starts it at 11320 with a duration of 1560
						// minutes.
						coVariables.setDuration(((int) (2*24*60*60*1000 - closingTime))/(60*1000));
												
						closingHourVariables.put(a, day, coVariables);
					}

					// Time this arena is already used by other sizes becomes fixed blocks, one for
					// each interval of that size's domain.
					for (Size s : differentSizeDomains.keySet()) { 					
						if (Util.equals(s,size)) {
							continue; 
							// We don't place blocks for the different size that we are actually scheduling for
						}
						
						HashMatrix<Location, EditionDay, Domain> dsd = differentSizeDomains.get(s);

						if (dsd == null  || !dsd.containsKey(a, day))
							continue;
						List<ScheduleVariables> blocks = new ArrayList<ScheduleVariables>();
						IntervalEnumeration ie = dsd.get(a, day).intervalEnumeration();

						Logga.Debug("JaCoP","Found different size block in "+ a.getName().format("<'name'> <'index1'> <'index2'>") + " in day " + day.getIndex());
						while (ie.hasMoreElements()) {
							ScheduleVariables variables = new ScheduleVariables("");
							Interval i = ie.nextElement();

							variables.createFixedVariables(store,i.min(), dayLocationDomainSize, arenas);
							variables.setDuration(i.max()-i.min());							
							blocks.add(variables);								
						}
						differentSizeBlocks.put(a, day, blocks);
					}

					dayLocationDomainSize++;
					arenaCount ++;
				}

				// A location's domain is the contiguous run of values given to its arenas this
				// day. It is extended once for each day.
				if (locationDomains.containsKey(location))
					locationDomains.get( location).addDom(locationFrom, dayLocationDomainSize-1);
				else
					locationDomains.put(location, new IntervalDomain(locationFrom, dayLocationDomainSize-1));
			}
			// The LinkedHashMap keeps the days in schedule order.
			dayDomains.put(day, new IntervalDomain(dayFrom, dayLocationDomainSize-1));
		}		

		// Rows and columns are indexed by domain value, not by arena.
		distanceGrid = new int[dayLocationDomainSize][dayLocationDomainSize];

		HashMatrix<Location, Location, Map<TravelMode,Directions.DirectionsData>> directions = Directions.getCupDirections(edition.getCup());

		for (int i = 0; i < dayLocationDomainSize; i++) {
			for (int j = 0; j < dayLocationDomainSize; j++) {					
				if (i != j) {
					Location location_i = arenas.get(i).getLocation();
					Location location_j = arenas.get(j).getLocation();
					Map<TravelMode, Directions.DirectionsData> d = directions.get(location_i,location_j);
					if (d != null)
						distanceGrid[i][j] = 0;
					// Fixed travel time to and from one specific location
			        if (location_i.getId() == 10376875 || location_j.getId() == 10376875)
			            distanceGrid[i][j] = 60;
				}
			}						
		}

		// Block the time of manually scheduled items
		List<ScheduleItem> scheduleItems = getScheduleItems.getEntities(ScheduleItem.class, edition, subcup);

		for (ScheduleItem item : scheduleItems) {
			Location l = changes.getItemLocation(item, edition);
			
			List<Location> locations = new ArrayList<Location>();

			// An item placed on a location outside the domains is moved to its parent arena, or
			// otherwise spread over all child arenas. A null location passes through and is
			// dropped by the null check below.
			if (l != null && locationDomains.containsKey(l) == false) {

			    if (l.getParent() instanceof Arena) {
			        locations.add(l.getParent());
			    }
			    else {
			        locations.addAll(l.getChildren(ArenaImpl.class,edition));
			    }
			} else {
			    locations.add(l);
			}
            for (Location location : locations) {
    
    			if (location != null && locationDomains.containsKey(location)) {
    
    				Date date = changes.getItemTime(item, edition);
    				EditionDay day = edition.getEditionDay(date);
    
    				if (day != null && dayDomains.containsKey(day)) {				
    
    					long _timeInMillis = date.getTime();
    					long duration = changes.getItemDuration(item,edition);
    
    					duration /= (1000 * 60);
    
    					OpeningHours oo = ((Arena)location).getOpeningHours();
    					long otime = oo.getOpeningTimeInMillis(day);
    
    					// With the opening time set to a full day, no item on a closed day passes
    					// the check below.
    					if (oo.isClosed(day))
    						otime = 24 * 60 * 60 * 1000; // Set to taboo region
    
    					// Only the time since the start of the item's day is compared. Items that
    					// start before opening are not blocked.
    					_timeInMillis -= day.getDate().getTime();
    					if (_timeInMillis >= otime) {
    
    						_timeInMillis /= (1000 * 60);
    						// This applies the same offset used for the opening and closing
    						// blocks.
    						_timeInMillis += 10000;
    
    						int _time = (int)_timeInMillis;					
    						// This is the single value for this arena on this day.
    						int _location = locationDomains.get(location).intersect(dayDomains.get(day)).min();
    
    						String name = "scheduleItem_time_" + item.getId();				
    						ScheduleVariables variables = new ScheduleVariables(name);
    
    						variables.createFixedVariables(store, _time, _location, arenas);
    						variables.setDuration((int)duration);
    
    						if (scheduleItemBlocks.containsKey((Arena)location,day) == false)
    							scheduleItemBlocks.put((Arena)location, day, new ArrayList<ScheduleVariables>());
    
    						floatingGroundVariables.put(variables.locationVariable,_time-10000);
    						scheduleItemBlocks.get((Arena)location, day).add(variables);
    					}
    				}
    			}
            }
		}		
	}  

	private HashSet<Integer> matchLengths;

	private HashMap<Integer,Integer> domainValues;

	private Map<Variable,Integer> floatingGroundVariables; 
	private int[][] distanceGrid;

	private DataSet roundRankDataSet;

	/**
	 * When round ranks are not kept, per-team arrival ranks are computed once and reused. Rounds
	 * missing from them fall back to the query.
	 */
	private int getRoundRank(int roundId, boolean maintainRoundRank) {
		if ( maintainRoundRank) {
			return EntityFactory.get( roundId, RoundImpl.class).rank();
		} else {
			if (arrivalPerTeam) {
				if (roundRanks == null)
					roundRanks = (GetRoundRankTask.GetRoundRankResult) TaskManager.me().run(new GetRoundRankTask(edition,subcup,arrivalForm));

				if (roundRanks.roundRanks.containsKey(roundId))
					return roundRanks.roundRanks.get(roundId);
				else 
					return getRoundRank(roundId);
			} else {
				return getRoundRank(roundId);
			}
		}
	}

	private int getRoundRank(int roundId) {

		// The rank data is loaded once and then filtered for each round.
		if ( roundRankDataSet == null) {
			roundRankDataSet = getRoundRanks.runQuery(form, edition, subcup,form);
		}

		roundRankDataSet.filter(new QueryFilter("rid", "" + roundId));

		roundRankDataSet.next();
		return roundRankDataSet.getInt();
	}

}
